/*
 * Queues analytics reports in persistent storage and sends them through an EventTracker, which
 * init creates only when the app holds both the network-state and internet permissions. addReport
 * appends a ReportMap to the stored list under a shared lock. flush, when a tracker exists, sends
 * a first-start event once per install and one event per queued report. It then dispatches,
 * removes the sent reports, and restarts the tracker with a stored key or drops it. A null tracker
 * makes flush, trackScreen and shutdown do nothing.
 */
package com.jalrorel.sdk.license.android;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public final class Reporter {
	private static EventTracker tracker=null;

	private static byte installMarkState=0;// 0 - not read yet, 1 - marker set (started before), 2 - not set
	private static String installKey="GA_INST";

	private static String packageName=null;

	/**
	 * Serves as the monitor for all report storage access, and its bytes also build the storage
	 * record name.
	 */
	private static final byte[] lock = new byte[]{};

	public static final void init() {
		if (PlatformHelper.hasPermission("android.permission.ACCESS_NETWORK_STATE") &&
				PlatformHelper.hasPermission("android.permission.INTERNET")) {
			tracker =  EventTracker.getInstance();
		}
	}

	public static final void addReport(ReportMap map) {
		synchronized(lock) {
			// Load, append and save happen under one lock so concurrent adds don't lose entries;
			// each add rewrites the whole list.
			Vector vec=loadReports();

			vec.add(map);

			saveReports(vec);
		}
	}

	public static final void trackScreen(String screenName){
		EventTracker ta=getTracker();
		if (null != ta) {
			try{
				ta.trackScreen(screenName);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private static final void saveReports(Vector vec) {
		synchronized(lock) {
			// A null list deletes the stored record; otherwise the count is written, followed by
			// each map in order, which matches the order loadReports reads.
			if (vec == null) {
				SdkHelper.deleteRecord(new String(lock));
			} else {
				ByteArrayOutputStream bs = null;
				DataWriter dw = null;
				try {
					bs = new ByteArrayOutputStream();
					dw = new DataWriter(bs);

					int size = vec.size();
					dw.writeInt(size);

					for (int i = 0; i < size; i++) {
						ReportMap map = (ReportMap)vec.elementAt(i);

						map.write(dw);
					}

					SdkHelper.closeQuietly(dw);
					dw = null;

					SdkHelper.saveBytes(new String(lock), bs.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final void shutdown() {
		if (tracker != null) {
			try {
				// The tracker is cleared only if close succeeds.
				tracker.close();
				tracker = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void flush() {
		if (tracker != null) {
			try {
				boolean firstStart=false;

				// First start marker check and update
				if (installMarkState > 0) {
					firstStart=(installMarkState == 1);
				} else {
					SharedPreferences preferences = AppContext.activity.getPreferences(0);

					if (preferences != null) {
						if (preferences.getBoolean(installKey,false)) {
							installMarkState=1;
						} else {
							installMarkState=2;
						}
					}

					firstStart=(installMarkState == 1);
				}
				// After the negation, firstStart is true when the stored flag is absent or could
				// not be read.
				firstStart = !firstStart;

				Vector vec = loadReports();

				// The tracker is started only when there is something to send.
				if (firstStart || (vec.size() > 0)) {
					tracker.start(SdkHelper.decodeUtf(new byte[]{},true), AppContext.activity);

					String version=null;

					try{
						version=AppContext.activity.getPackageManager().getPackageInfo(AppContext.activity.getPackageName(), 0).versionName;
					}catch(Exception e){}

					if (firstStart) {
						tracker.sendEvent("AppFirstStart", getPackageName(), version, 0);
						markFirstStartDone();
					}

					if (vec.size() > 0) {
						for (int i = 0; i < vec.size(); i++) {
							ReportMap map = (ReportMap)vec.elementAt(i);
							String lbl="";
							if(map.size()>0){
								try {
									String[] keys = map.keySet().toArray(new String[0]);
									lbl = "";
									// Only the first five keys with non-null names and values
									// become custom dimensions 1 to 5, while every pair joins the
									// label as "name=value; ".
									for (int j = 0; j < keys.length; j++) {
										String name = keys[j];
										String value = map.get(name);
										if (name != null && value != null && j < 5)
											tracker.setCustomDimension(j + 1, name, value);
										lbl += name + "=" + value + "; ";
									}
								}catch(Throwable e){
									e.printStackTrace();
								}
							}
							// A map with no entries sends a null label.
							if(lbl.length() == 0)
								lbl = null;

							// The package name and version are joined with no separator; a missing
							// version appends "null".
							tracker.sendEvent(map.name+"", getPackageName()+""+version, lbl, 0);
						}

						// Reports added while these were sent stay stored
						synchronized(lock) {
							Vector rest = loadReports();
							// Only as many entries as were sent are removed from the front of the
							// freshly loaded list.
							rest.subList(0, Math.min(vec.size(), rest.size())).clear();
							saveReports(rest.isEmpty() ? null : rest);
						}
					}

					tracker.dispatch();
					// Blocks the calling thread for 700 ms between dispatch and close.
					SystemClock.sleep(700);
					tracker.close();
				}
			} catch (Exception e){
				e.printStackTrace();
			}

			// Runs even when nothing was sent or sending failed; a null or empty key drops the
			// tracker, which disables later tracking and flushing.
			try{
				String key=Stats.getValue("");
				if(key!=null&&key.length()>0)
					tracker.start(key, 20, AppContext.activity);
				else
					tracker=null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static final EventTracker getTracker() {
		return tracker;
	}

	public static final boolean isEnabled(){
		return getTracker()!=null;
	}

	public static final void markFirstStartDone() {
		SharedPreferences preferences = AppContext.activity.getPreferences(0);

		if (preferences != null) {
			SharedPreferences.Editor e=preferences.edit();

			e.putBoolean(installKey,true);
			e.commit();

			// Force the stored flag to be read again
			installMarkState=0;
		}
	}

	private static final String getPackageName(){
		if (packageName==null) {
			try {
				packageName=AppContext.activity.getPackageName();

				// A null or empty name becomes "unknown"; an exception leaves the field null, so
				// the lookup is tried again on the next call.
				if ((packageName==null)||(packageName.length()<=0)) {
					packageName="unknown";
				}
			} catch (Exception e) {
			}
		}

		return packageName;
	}

	private static final Vector loadReports() {
		synchronized(lock) {
			Vector vec = new Vector();

			// Any read failure, including a missing record, returns the maps read before the
			// failure.
			try {
				DataReader dr = SdkHelper.loadStream(new String(lock));
				int size = dr.readInt();
				for (int i = 0; i < size; i++) {
					ReportMap map = ReportMap.read(dr);
					vec.add(map);
				}

				SdkHelper.closeQuietly(dr);
			} catch (Exception e) {
			}

			return vec;
		}
	}
}
