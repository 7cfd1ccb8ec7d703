/*
 * Bridges native code and Java. act turns an action code into a Command, queues it and blocks
 * until another thread calls processCommands to run it. Dialog button callbacks are registered per
 * dialog and button id and fired when native code sends "dialog.result". At startup, setIsDemo
 * decides whether the build is a demo, from a file name given to the constructor or from an asset.
 * In demo mode, startDemo copies an asset to private storage, loads a class from it and hands the
 * Context to an instance of it. All state is static, so a constructor must run before setIsDemo or
 * startDemo reads context and fname.
 */
package com.jalrorel.game;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

public class ApplicationDemo {
	public static final int CLOSE_WND_COMMAND = 0x1000;
	
	public static final int ACT_DEMO_UNLOCK = 1;
	public static final int ACT_SHOW_PROGRESS_DIALOG = 2;
	public static final int ACT_SHOW_MESSAGE_BOX = 3;

	public static final int ACT_COMMANDS_COUNT = 4;

	public ApplicationDemo(Context cnt) {
		ApplicationDemo.context = cnt;
	}
	
	public ApplicationDemo(Context cnt, String fname) {
		ApplicationDemo.context = cnt;
		ApplicationDemo.fname = fname;
	}
	
	/**
	 * Acts only in demo builds and passes the name to the loaded instance's equals. For "is_demo"
	 * it calls setNotDemo unless that throws SecurityException; for other names any exception is
	 * swallowed.
	 */
	public static void forDemo(final String method_name) {
		if (!build_is_demo) return;
		if (method_name.equals("is_demo")) {
			try {
				inst.equals("is_demo");
				setNotDemo();
			} catch (SecurityException e) {}
		} else {
			try {
				inst.equals(method_name);
			} catch (Exception e) {}
		}
	}
	
	public void init() {
		Log.e("HCGame", "START APP!!!!!!!!!!!!!!");
		setIsDemo();
	}
	
	public void start() {
		toStart = true;
	}
	
	public void stop() {
		toFinish = true;
		finishDemo();
	}
	
	public void onStart() {
		toFinish = false;
	}
	
	public void onStop() {
		
	}
	
	public static void addCommand(Command cmd) {
		if (commands == null)
			commands = new Vector<Command>();
		
		// Locking the list keeps an add from interleaving with processCommands copying it.
		synchronized (commands) {
			commands.add(cmd);
		}
	}

	public static void removeCommand(Command cmd) {
		synchronized (commands) {
			commands.remove(cmd);
		}
	}

	public static void processCommands() {
		if (commands != null) {
			synchronized (commands) {
				// Iterates over a copy because Command.execute calls removeCommand on this same
				// list; that call re-enters the lock already held by this thread, so it does not
				// block.
				ListIterator<Command> it = new Vector<Command>(commands).listIterator();
				while (it.hasNext()) {
					Command cmd = it.next();
					synchronized (cmd) {
						cmd.execute();
						// Wakes the act caller waiting on cmd. act holds cmd's monitor from
						// queuing until wait releases it, so this block cannot run before that
						// thread is waiting.
						cmd.notifyAll();
					}
				}
			}
		}
	}
	
	// common
	public static void addButtonCallback(String dlgId, String btnId, Runnable callback) {
		if (dialogCallbacks == null) {
			dialogCallbacks = new Hashtable<String, Hashtable<String, Runnable>>();
		}
		// Two-level table from dialog id to button id to callback; registering the same pair again
		// replaces the earlier callback.
		Hashtable<String, Runnable> dialog = (Hashtable<String, Runnable>) dialogCallbacks.get(dlgId);
		if (dialog == null) {
			dialog = new Hashtable<String, Runnable>();
			dialogCallbacks.put(dlgId, dialog);
		}
		dialog.put(btnId, callback);
	}
	
	/**
	 * Splits on commas, then on '=', trimming spaces around both. For example, "id = dlg1,
	 * buttonId=ok" gives {id: "dlg1", buttonId: "ok"}. A pair with no value, or no '=', maps its key
	 * to "".
	 */
	public static Hashtable parseParams(String params) {
		Hashtable result = new Hashtable();
		// An empty string yields one pair, so the result is {"": ""}.
		String[] pairs = params.split("\\s*,\\s*");
		for (int i = 0; i < pairs.length; ++i) {
			String[] keyValue = pairs[i].split("\\s*=\\s*");
			result.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}

		return result;
	}
	
	public static boolean processCommandFromNative(String cmd, String params) {
		Log.v("HCGame", "processCommandFromNative commandId=" + cmd + " commandParams=" + params);
		Hashtable paramsTable = parseParams(params);
		
		// This is the only recognised command; any other returns false so the caller can handle
		// it.
		if (cmd.equals("dialog.result")) {
			String dlgId = (String) paramsTable.get("id");
			String btnId = (String) paramsTable.get("buttonId");
			Hashtable<String, Runnable> curDialog = (Hashtable<String, Runnable>) dialogCallbacks.get(dlgId);
			Runnable curCallback = curDialog.get(btnId);
			Log.v("HCGame", "processCommandFromNative 1");
			curCallback.run();
			Log.v("HCGame", "processCommandFromNative 2");
			// The whole dialog's entry is dropped after one button fires, so each dialog's
			// callbacks run at most once.
			dialogCallbacks.remove(dlgId);
			Log.v("HCGame", "processCommandFromNative 3");
			return true;
		}
		return false;
	}
	
	public Object act(int ccode, Hashtable params)
	{
		// The shared mutex lets only one act call queue and wait at a time.
		synchronized (getMutex()) {
			Log.v("HCGame", "act 0");
			// Valid codes are 1 to 3; 0 and ACT_COMMANDS_COUNT (4) both return null.
			if ((ccode < 1) || (ccode >= ACT_COMMANDS_COUNT)) {
				return null;
			}
	
			Log.v("HCGame", "act 1");		
			// Принудительно отправляем команду
			Command cmd = ActCommand.createCommand(ccode, params);
			synchronized (cmd) {
				addCommand(cmd);
				// Looping on isExecuted covers spurious wakeups; interrupts are ignored and the
				// wait resumes.
				while (!cmd.isExecuted()) {
					try {
						cmd.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			
			Log.v("HCGame", "act 2");		
			return cmd.getRetValue();
		}
	}
	
	public void toDemoClass(Object methodName) {
		if (inst != null) {
			inst.equals(methodName);
		} else {
			Log.v("toDemoClass()", methodName.toString() + " DEMO!!!\tinst==null");
		}
	}
	
	public void finishDemo() {
		if (toFinish) setFinish();
	}
	
	private static void launchGame() {
		// Polls every 200 ms until start() or startDemo sets toStart, then tells native code which
		// mode to run in.
		while (!toStart) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		
		if (build_is_demo) {
			setDemo();
		} else {
			setNotDemo();
		}
	}
	
	public static void setIsDemo() {
		// по факту проверяем наличие демо-размеченного ресурса
		// и присваиваем значение build_is_demo
		if (fname != null) {
			build_is_demo = true;
		} else {
			try {
				// open throws when the asset is missing, and the catch then sets build_is_demo to
				// false.
				InputStream is = context.getAssets().open("noflip.png");
				build_is_demo = (is != null);
				is.close();
			} catch (Exception e) {
				build_is_demo = false;
			}
		}
		Log.v("setIsDemo()", "\tDEMO!!!\t\t\t" + (build_is_demo ? "build_is_demo=true" : "build_is_demo=false"));
	}
	
	public static native void setNotDemo();
	
	public static native void setDemo();
	
	public static native void setFinish();
	
	public static void startDemo()
	{
		Log.v("startDemo()", "\tDEMO!!!\t\t\tstartDemo Beg");
		if (build_is_demo) {
			// запускаем модификацию демо-версии
			String assetName;
			
			try {
				File dexInternalStoragePath = context.getDir("demo_files", Context.MODE_PRIVATE);
				File dpk = new File(dexInternalStoragePath, dexName);
				// The copy is made only once; later launches reuse the file already in the
				// demo_files directory.
				if (!dpk.exists()) {
					int len;
					byte buf[] = new byte[2048*2];
					// The asset name defaults to "dapk" unless a file name was passed to the
					// constructor.
					assetName = (fname == null) ? "dapk" : fname;
					InputStream is = context.getAssets().open(assetName);
					FileOutputStream fos = new FileOutputStream(dpk);
					while ((len = is.read(buf)) > 0)
					{
						fos.write(buf, 0, len);
					}

					is.close();
					fos.flush();
					fos.close();
					fos.flush();
				}

				// demo definition
				final DexClassLoader cl = new DexClassLoader(dpk.getAbsolutePath(), dexInternalStoragePath.getAbsolutePath(), null, context.getClass().getClassLoader());
				demoClass = (Class) cl.loadClass(dexClassName);
				inst = demoClass.newInstance();
				// The loaded instance receives the Context through its equals method.
				inst.equals(context);
			} catch (Exception e) {
				Log.v("startDemo()", "\tDEMO!!!\t\t\tcatch");
				e.printStackTrace();
				// завершаем работу
				System.exit(1);
			}
			
			launchGame();
		} else {
			// уведомляем основную ветку класса движка о необходимости запуска игры
			toStart = true;
			launchGame();
		}
		Log.v("startDemo()", "\tDEMO!!!\t\t\tstartDemo End");
	}

	public static native int executeCommand(int cmdCode, String params);
	
	/**
	 * The method is static synchronized, so lazy creation cannot produce two different mutex
	 * objects.
	 */
	private static final synchronized Object getMutex()
	{
		if (mutexObject == null)
			mutexObject = new Object();
		return mutexObject;
	}

	private static Hashtable dialogCallbacks;
	private static List<Command> commands;
	private static String fname;
	private static Context context;
	private static Object inst;
	private static Class demoClass;
	private static boolean build_is_demo;
	private static volatile boolean toStart;
	private static volatile boolean toFinish;
	private static Object mutexObject;
	protected static final String dexClassName = "com.jalrorel.demo.AndroidDemoStarter";
	static final String dexName = "RorDemo.apk";
}
