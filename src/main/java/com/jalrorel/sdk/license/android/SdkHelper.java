/*
 * Static helper hub for the SDK. runTimerCheck is called repeatedly: it drains queued callbacks,
 * ticks Scheduler, Logger and SyncTimer, walks the named counters in Stats and reseeds them when
 * one falls to the base counter, then submits at most one queued path. The blocking prompt helpers
 * (requestSucceeded, submitRequest, beginTask/releaseTask) raise lockDepth through adjustLock
 * while a request is pending, and canProceed and paintFrame read that depth. The rest are codecs
 * (readUTF-style length framing, xor hex, URL encoding), record-store persistence, HTTP that runs
 * on a worker thread in mode 1, and parsing of '%'/'|' config entries. lockDepth and counterDepth
 * are guarded by the random instance's monitor, while now, seed and threshold are shared static
 * state updated from several methods.
 */
package com.jalrorel.sdk.license.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

public class SdkHelper {

	/**
	 * Lookup string indexed by a nibble (0 to 15) in xorHexEncode and urlEncode; built once
	 * through decodeUtf in raw mode, and its monitor also serializes updateThreshold.
	 */
	private static final String hexChars =
			decodeUtf(new byte[] {}, true);

	/**
	 * Seeded from the clock; besides producing numbers for randomInRange it is the lock for
	 * lockDepth and counterDepth.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	/**
	 * Each key becomes a System property name through decodeUtf in raw mode: A to F are tried in
	 * order by getPlatformName, G and H back getPlatformPropertyA and getPlatformPropertyB.
	 */
	private static final byte[] propertyKeyA = new byte[] {},
			propertyKeyB = new byte[] {}, propertyKeyC = new byte[] {}, propertyKeyD =
			new byte[] {}, propertyKeyE = new byte[] {}, propertyKeyF = new byte[] {},
			propertyKeyG = new byte[] {}, propertyKeyH = new byte[] {};

	/**
	 * Timestamp of the current runTimerCheck pass; canProceed and flushPending compare against it,
	 * so an expired lock is only noticed after the next check refreshes it.
	 */
	private static long now;
	private static long lastCheckMillis = now = System.currentTimeMillis();

	/**
	 * Reentrancy guard: a runTimerCheck call made while another is in progress returns false at
	 * once.
	 */
	private static boolean checking = false;
	/**
	 * Reentrancy guard for paintFrame, cleared in its finally block.
	 */
	private static boolean rendering = false;

	/**
	 * Used by updateThreshold as a Stats key whose value is itself the key under which the counter
	 * key arrays are stored.
	 */
	final static Checksum keyStore =
			new Checksum();

	/**
	 * Level the per-name counters are compared against in runTimerCheck; resetState sets it to x &
	 * ~x, which is 0 for any x.
	 */
	private static final Counter baseCounter =
			new Counter((int) now);

	/**
	 * Current seed (starts at 123); runTimerCheck, resetState and paintFrame replace it, and new
	 * counters are created from it.
	 */
	private static int seed = 0x7B;
	static boolean paused = false;

	final static byte[] emptyPayload = new byte[] {};

	final static Counter counter = Counter.createPlain(seed);

	/**
	 * -1 means not yet computed; updateThreshold fills both fields on its first successful pass.
	 */
	private static long threshold = -1, thresholdSetAt = -1;

	static {
		baseCounter.get();
	}

	/**
	 * -1 is idle, 1 or more means a request holds the lock, and 0 means released less than 600 ms
	 * ago, during which canProceed still reports true.
	 */
	private static byte lockDepth = -1;
	private static long lockTime = 0;
	/**
	 * Same depth scheme as lockDepth but without a release timestamp, so it returns to 0 and never
	 * lapses back to -1 here.
	 */
	private static byte counterDepth = -1;

	/**
	 * FIFO of strings handed to Platform.submit one at a time by flushPending; queuePath can push
	 * to the head.
	 */
	private static final Vector pendingPaths = new Vector();
	private static long lastFlushMillis = 0;
	/**
	 * Holds the handle only while paintFrame runs and is nulled afterward.
	 */
	private static RequestHandle currentHandle = null;

	/**
	 * Reused for every frame; paintFrame swaps its target renderer before painting.
	 */
	private static final Painter painter = new Painter(null);

	/**
	 * Each element is an Object[] of {Callback, argument}, dispatched in arrival order.
	 */
	private static final Vector pendingCallbacks = new Vector();
	private static final String blankString = new String(new byte[] {});
	private static String cachedValue = null;
	private static final String rateKey = new String(new byte[] {});
	private static boolean ready = false;

	public static Callback callback = null;

	private SdkHelper() {
	}

	/**
	 * Requests a collection and then sleeps 5 ms to give the collector a moment before returning.
	 */
	public static final void collectMemory() {
		System.gc();
		sleepQuietly(5);
	}

	/**
	 * Increment clears lockTime and lifts the depth to at least 1, so from -1 or 0 it goes
	 * straight to 1; decrement stamps the release time and lowers the depth, and only reaching 0
	 * starts the 600 ms grace window seen in canProceed.
	 */
	static void adjustLock(final boolean increment) {
		synchronized (random) {
			if (increment) {
				lockTime = 0;
				lockDepth = (byte) Math.max(lockDepth + 1, 1);
			} else if (lockDepth > 0) {
				lockTime = System.currentTimeMillis();
				lockDepth--;
			}
		}
	}

	/**
	 * Mirrors adjustLock for counterDepth; decrements below 0 are ignored, so unmatched releases
	 * cannot drive it negative.
	 */
	static void adjustCounter(final boolean increment) {
		synchronized (random) {
			if (increment) {
				counterDepth = (byte) Math.max(counterDepth + 1, 1);
			} else if (counterDepth > 0) {
				System.currentTimeMillis();
				counterDepth--;
			}
		}
	}

	/**
	 * Fast path reads lockDepth without the lock and rechecks it inside. Example: released at
	 * lockTime 10000, a check with now 10500 keeps depth 0 and returns true; with now 10700 it
	 * resets to -1 and returns false.
	 */
	static boolean canProceed() {
		if (lockDepth == 0)
			synchronized (random) {
				if (lockDepth == 0 && now - lockTime > 600)
					lockDepth = -1;
			}
		return lockDepth >= 0;
	}

	/**
	 * Returns false when the SDK is not running or a check is already in progress; otherwise
	 * returns canProceed after all steps.
	 */
	static final boolean runTimerCheck() {
		if (!Sdk.isRunning())
			return false;
		boolean ret = false;
		if (!checking)
			try {
				checking = true;
				now = System.currentTimeMillis();
				// Absolute elapsed time since the previous pass, so a clock moved backwards still
				// yields a positive decrement.
				long delta = Math.abs(now - lastCheckMillis);
				if (pendingCallbacks.size() > 0)
					dispatchCallbacks();
				Scheduler.tick();
				Logger.tick();
				SyncTimer.tick();
				final String[] arr = Stats.getCounterNames();
				// canProceed is re-evaluated on every iteration, so counters are consumed only
				// while no lock is held; the last name is excluded because it feeds the dispatcher
				// code below.
				for (int i = 0; !canProceed() && i < arr.length - 1; i++) {
					Counter c =
							(Counter) Stats.get(arr[i]);
					// A missing counter is created from the current seed and stored so later
					// passes find it.
					if (c == null)
						Stats.put(arr[i],
								c = Counter.createPlain(seed));
					if (c.get() > baseCounter.get()) {
						// The counter at index 4 is decremented only in mode 1 or when unlocked;
						// every other index is always decremented by delta.
						if (Sdk.getMode() == 1
								|| i != 4
								|| Sdk.isUnlocked())
							c.decrement((int) delta);
						// Once a counter drops to the base level, the status string is logged, the
						// seed is redrawn and all counters are rewritten.
						if (c.get() <= baseCounter.get()) {
							Platform
									.debugLog(String.valueOf(i)
											+ " / "
											+ buildStatusString());
							// The seed is floored at 137530 and then drawn from [seed, seed +
							// seed/6]; for example 123 becomes 137530 and the draw falls in
							// 137530..160451.
							seed = Math.max(seed - 1009, 137530);
							seed = randomInRange(seed, seed + seed / 6);
							// Counters other than the triggering one that are below the base
							// become -seed; all others, including the trigger, become seed + i.
							for (int j = 0; j < arr.length - 1; j++) {
								final Counter cc =
										(Counter) Stats
												.get(arr[j]);
								if (cc == null) {
									Counter.createPlain(seed + i);
									continue;
								}
								cc.set(cc.get() < baseCounter
										.get() && i != j ? -seed
										: seed + i);
							}
							// The dispatcher code is the last counter's value plus a fresh copy of
							// the base counter incremented once, truncated to a byte.
							Dispatcher.invoke((byte) (((Counter) Stats
									.get(arr[arr.length - 1])).get()
									+ new Counter(baseCounter.get()).increment(1)), null);
							// Only one counter can trigger a reseed per pass.
							break;
						}
					}
				}
				// Runs after the counter walk and before lastCheckMillis moves, so it still sees
				// this pass's now.
				flushPending();
				// The next pass measures its delta from here.
				lastCheckMillis = now;
				if (Sdk.getHandle().hasPending())
					Sdk.getHandle().refresh();
				ret = canProceed();
			} finally {
				// Cleared even when a step throws, otherwise every later check would return false.
				checking = false;
			}
		return ret;
	}

	/**
	 * Safe to call from any thread; the callback runs on the thread executing the next
	 * runTimerCheck.
	 */
	static final void enqueueCallback(final Callback callback,
			final Object arg) {
		synchronized (pendingCallbacks) {
			pendingCallbacks.addElement(new Object[] { callback, arg });
		}
	}

	/**
	 * Holds the queue monitor for the whole drain, so callbacks enqueued by other threads wait,
	 * while one enqueued by a callback on this thread joins the same drain loop.
	 */
	private static final void dispatchCallbacks() {
		synchronized (pendingCallbacks) {
			while (pendingCallbacks.size() > 0) {
				try {
					final Object[] entry =
							(Object[]) pendingCallbacks
									.elementAt(0);
					((Callback) entry[0])
							.dispatch(entry[1]);
				} catch (final Exception ex) {
					// A failing callback is only printed; the removal below still runs, so it
					// cannot block the queue.
					ex.printStackTrace();
				}
				pendingCallbacks.removeElementAt(0);
			}
		}
	}

	/**
	 * Returns locks, guards, threshold and base counter to their initial state, reinstalls the six
	 * counter keys from Sdk, rebuilds counter slot 1, and re-parses the server entry stored under
	 * the empty key; a parse failure leaves the stored value unchanged.
	 */
	static final void resetState() {
		lockDepth = -1;
		lockTime = 0;
		counterDepth = -1;
		checking = false;
		rendering = false;
		threshold = thresholdSetAt = -1;
		seed = Math.abs(Sdk.nextSeed());
		baseCounter.set(baseCounter.get()
				& ~baseCounter.get());
		Sdk.counterKeys[0] = Sdk.counterKeyOne;
		Sdk.counterKeys[1] = Sdk.counterKeyTwo;
		Sdk.counterKeys[2] = Sdk.counterKeyThree;
		Sdk.counterKeys[3] = Sdk.counterKeyFour;
		Sdk.counterKeys[4] = Sdk.counterKeyFive;
		Sdk.counterKeys[5] = Sdk.counterKeySix;
		// Only mode 1 registers the sixth key with Stats.
		if (Sdk.getMode() == 1)
			Stats.register(
					Sdk.getApp(),
					new String(Sdk.counterKeys[5]));
		getCounters()[1] = Sdk.createCounter(Sdk.getIdentity(),
				((byte[][]) Stats.keys)[2]);
		try {
			Stats.put(
					"",
					SdkHelper.parseServerEntry(
							Stats.getValue(""),
							SdkHelper.getPlatformPropertyA()));
		} catch (final Exception ex) {
		}
	}

	/**
	 * The cast to Counter[] is attempted first; any Throwable, including a failed cast, falls back
	 * to the registry's array.
	 */
	static final Counter[] getCounters() {
		Counter[] c;
		try {
			c =
					(Counter[]) StateHolder.counters;
		} catch (final Throwable ex) {
			c = CounterRegistry.getInstance()
					.getCounters();
		}
		return c;
	}

	/**
	 * Submits at most one path per call, only when 3000 ms have passed since the last submission
	 * and no lock is held; on failure the path stays at the head and lastFlushMillis is unchanged,
	 * so it is retried on the next pass.
	 */
	private static void flushPending() {
		if (pendingPaths.size() > 0)
			synchronized (pendingPaths) {
				if (now - lastFlushMillis > 3000
						&& !canProceed())
					try {
						Platform
								.submit((String) pendingPaths.elementAt(0),
										true);
						lastFlushMillis = System
								.currentTimeMillis();
						pendingPaths.removeElementAt(0);
					} catch (final Exception ex) {
					}
			}
	}

	/**
	 * Takes the lock and waits 333 ms before returning; it must be paired with releaseTask, which
	 * lowers the depth only when given a non-null task.
	 */
	static Task beginTask() {
		final Task task =
				Sdk.getHandle().createIdleRequest(null, null);
		adjustLock(true);
		sleepQuietly(333);
		return task;
	}

	/**
	 * Waits 333 ms before releasing the lock, then finishes the task.
	 */
	static void releaseTask(final Task task) {
		if (task != null) {
			sleepQuietly(333);
			adjustLock(false);
			task.finish();
		}
	}

	/**
	 * Buttons are built from the non-null labels in order (ok, then cancel), and the last index is
	 * passed as the default, which is -1 when both are null. Returns true only when the result is
	 * Integer 0, the first button. Example: both labels give two params with default 1, and
	 * picking ok returns true.
	 */
	static boolean requestSucceeded(final String title,
			final String message, final String okLabel, final String cancelLabel) {
		boolean res = false;
		try {
			adjustLock(true);
			final Future f = new Future();
			final Vector labels = new Vector();
			if (okLabel != null)
				labels.addElement(okLabel);
			if (cancelLabel != null)
				labels.addElement(cancelLabel);
			Param[] pArr = null;
			if (labels.size() > 0) {
				pArr = new Param[labels.size()];
				for (int i = 0; i < pArr.length; i++)
					pArr[i] = new Param(
							(String) labels.elementAt(i),
							null, null, null);
			}
			Sdk.getHandle().queueChunkedRequest(
					new StringValue(title),
					new StringValue(message),
					pArr, labels.size() - 1, f);
			final Object result = awaitResult(f);
			if (result != null
					&& ((Integer) result).intValue() == 0)
				res = true;
		} finally {
			// Released in finally, so an exception from the handle still lowers the depth.
			adjustLock(false);
		}
		return res;
	}

	/**
	 * Wraps requestSucceeded in its own lock, so the depth goes 1, 2, 1, 0 across the call; the
	 * answer is discarded.
	 */
	static void sendAndWait(final String title, final String message,
			final String buttonLabel) {
		try {
			adjustLock(true);
			requestSucceeded(title, message,
					buttonLabel, null);
		} finally {
			adjustLock(false);
		}
	}

	/**
	 * Returns a value in [min, max] inclusive; when max < min the bound becomes min + 1, so the
	 * result is min. Example: (5, 3) gives 5 % ... + 5 with modulus 1, which is 5.
	 */
	public static int randomInRange(final int min, final int max) {
		final int op = min + 1;
		final int deltaBound = max + 1 <= min ? op : max + 1;
		return Math.abs(random.nextInt())
				% (deltaBound - min)
				+ min;
	}

	/**
	 * Returns the chosen index as reported by the future, or -1 when the future ends without a
	 * result; ok and cancel params are omitted when their labels are null.
	 */
	static int submitRequest(final String title,
			final String message, final String[] choices, final String okLabel,
			final String cancelLabel) {
		try {
			adjustLock(true);
			final Future f = new Future();
			Param[] pArr = null;
			if (choices != null) {
				pArr = new Param[choices.length];
				for (int i = 0; i < pArr.length; i++)
					pArr[i] = new Param(
							choices[i], null, null, null);
			}
			Sdk.getHandle().queueRequest(
					new StringValue(title),
					new StringValue(message),
					pArr, true,
					okLabel == null ? null : new Param(
							okLabel, null, null, null),
					cancelLabel == null ? null : new Param(
							cancelLabel, null, null, null),
					f);
			final Object result = awaitResult(f);

			return ((Integer) (result == null ? Integer
					.valueOf(-1) : result)).intValue();
		} finally {
			adjustLock(false);
		}
	}

	/**
	 * Does nothing when the stored rate message is null or empty. Choice 0 opens it as a URL and
	 * persists the disable flag, 2 persists the flag without opening, and 1 only logs.
	 */
	static final void handleRateChoice(final int choice) {
		final String rateMessage = Stats
				.getValue(rateKey);
		if (rateMessage != null && rateMessage.length() != 0)
			switch (choice) {
				case 0:
					logEvent("rate_rate", null);
					openUrl(rateMessage);
					Sdk.putSetting(
							"RATMEDSBL",
							"1");
					Sdk.saveSettings();
					break;
				case 1:
					logEvent("rate_later", null);
					break;
				case 2:
					logEvent("rate_never", null);
					Sdk.putSetting(
							"RATMEDSBL",
							"1");
					Sdk.saveSettings();
					break;
				default:
					break;
			}
	}

	/**
	 * readUTF needs a two-byte big-endian length prefix. raw=true assumes data already starts with
	 * it; raw=false prepends it (3 bytes give 0x00 0x03), keeping only the low 16 bits of the
	 * length. Returns "" for null input and null when reading fails.
	 */
	public static String decodeUtf(final byte[] data, final boolean raw) {
		if (data == null)
			return "";
		byte[] deflated = data;
		if (!raw) {
			final byte[] tmp =
					new byte[data.length + 2];
			final int len = data.length;
			tmp[0] = (byte) (len >> 8);
			tmp[1] = (byte) (len);
			System.arraycopy(data, 0, tmp, 2, data.length);
			deflated = tmp;
		}
		String res = null;
		try {
			res =
					new DataInputStream(
							new ByteArrayInputStream(deflated))
							.readUTF();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Inverse of decodeUtf, with null treated as "". forDeflate=true keeps the writeUTF length
	 * prefix for use with decodeUtf raw; false strips it. Example: "ab" gives 00 02 61 62, trimmed
	 * to 61 62.
	 */
	public static byte[] encodeUtf(final String s,
			final boolean forDeflate) {
		final String val = s == null ? "" : s;
		byte[] res = null;
		try {
			final ByteArrayOutputStream baos =
					new ByteArrayOutputStream();
			final DataOutputStream dos =
					new DataOutputStream(baos);
			dos.writeUTF(val);
			res = baos.toByteArray();
			dos.close();
			baos.close();
		} catch (final IOException e) {
		}

		if (!forDeflate) {
			final byte[] trimmed =
					new byte[res.length - 2];
			System
					.arraycopy(res, 2, trimmed, 0, trimmed.length);
			res = trimmed;
		}

		return res;
	}

	/**
	 * On the first run, threshold becomes max(2 × the smallest non-negative counter value, 371295)
	 * ms; for example a minimum of 100000 gives 371295. Later calls compare elapsed time against
	 * it; when exceeded they extend it, reset StateHolder and post code 3. thresholdSetAt is not
	 * moved, so the extension is measured from the original time.
	 */
	static void updateThreshold() {
		synchronized (hexChars) {
			if (Sdk.isRunning())
				if (threshold == -1) {
					final byte[][] keys =
							(byte[][]) Stats
									.get(Stats.get(keyStore));
					// Stays -1 when every eligible counter is negative, leaving threshold unset so
					// the next call tries again.
					int minVal = -1;
					for (int i = 0; i < keys.length; i++)
						if (Sdk.getMode() == 1
								|| i != 4
								|| Sdk.isUnlocked()) {
							Counter c =
									(Counter) Stats
											.get(new String(keys[i]));
							// A missing counter is replaced by a temporary one for this
							// computation only and is not stored.
							if (c == null)
								c = new Counter(
										(Sdk.nextSeed() + i * 102));
							final int v = c.get();
							if (v >= 0)
								minVal =
										minVal == -1 ? v
												: Math.min(minVal, v);
						}
					if (minVal >= 0) {
						thresholdSetAt = System.currentTimeMillis();
						threshold = Math.max(
								minVal << 1, 371295);
					}
				} else {
					final long delta =
							Math.abs(System
									.currentTimeMillis()
									- thresholdSetAt);
					if (delta > threshold) {
						// The shift is done in int arithmetic before widening to long.
						threshold += (long) (Sdk.nextSeed() << 5);
						StateHolder.reset();
						Dispatcher
								.post((byte) 3,
										Sdk.getApp());
					}
				}
		}
	}

	/**
	 * Interruption is swallowed, so callers cannot tell an interrupted sleep from a full one.
	 */
	public static final void sleepQuietly(final long millis) {
		try {
			Thread.sleep(millis);
		} catch (final Exception ex) {
		}
	}

	// Waits for the result; on the main thread events keep being processed meanwhile.
	static final Object awaitResult(final Future future) {
		// On the main thread each loop pumps events and then sleeps 40 ms minus the pumping time,
		// at least 5 ms; pumping for 12 ms gives a 28 ms sleep. Other threads block in await with
		// -1.
		if (Sdk.mainThread == Thread.currentThread())
			for (long start = System.currentTimeMillis(); !future.isDone();) {
				Sdk.processEvents();
				Sdk.getApp().processPending();
				final long elapsed =
						System.currentTimeMillis()
								- start;
				final long delta = Math.max(40 - elapsed, 5);
				sleepQuietly(delta);
				start = System.currentTimeMillis();
			}
		else
			future.await(-1);
		return future.getResult();
	}

	/**
	 * Replacements are applied in order, so later symbols also match text inserted by earlier
	 * substitutions; substitutions needs at least as many entries as symbols.
	 */
	public static String replaceEach(
			String originalValue, final String[] symbols,
			final String[] substitutions) {
		for (int pos = 0; pos < symbols.length; pos++) {
			final String s = symbols[pos];
			final String rs = substitutions[pos];
			originalValue = replaceAll(originalValue,
					s, rs);
		}
		return originalValue;
	}

	/**
	 * Returns null for null input and the input unchanged for a null symbol; a null substitution
	 * deletes matches.
	 */
	public static String replaceAll(
			String originalValue, final String symbol,
			final String substitution) {
		if (originalValue == null)
			return null;
		if (symbol == null)
			return originalValue;
		final String nullSafeSubstringStr =
				substitution == null ? "" : substitution;
		int newPos = 0;
		try {
			while (newPos < originalValue.length()) {
				final int foundPos =
						originalValue.indexOf(symbol, newPos);
				if (foundPos < 0)
					break;
				originalValue =
						new StringBuffer()
								.append(
										originalValue
												.substring(0,
														foundPos))
								.append(
										nullSafeSubstringStr)
								.append(
										originalValue
												.substring(foundPos
														+ symbol
																.length()))
								.toString();
				// The search resumes after the inserted text, so a substitution containing the
				// symbol is not rescanned. Example: ("aaa", "a", "ba") gives "bababa".
				newPos =
						foundPos
								+ nullSafeSubstringStr
										.length();
			}
		} catch (final Exception ex) {
			return originalValue;
		}
		return originalValue;
	}

	/**
	 * Output has two characters per byte, high nibble first, after xoring each byte with the low 8
	 * bits of mask; null input gives null.
	 */
	static String xorHexEncode(final byte[] source, final int mask) {
		String res;
		if (source == null)
			res = null;
		else {
			final StringBuffer output =
					new StringBuffer(source.length << 1);
			for (int i = 0; i < source.length; i++) {
				final byte masked = (byte) (source[i] ^ mask);
				final int upper = (masked & 0xf0) >> 4;
				final int lower = (masked & 0xf);
				output.append(hexChars.charAt(upper))
						.append(hexChars.charAt(lower));
			}
			res = output.toString();
		}
		return res;
	}

	// Decodes hex pairs, xor-ing each byte with the key; optionally prefixes the
	// result with its length as two bytes (readUTF layout).
	static byte[] hexDecode(final String input,
			final int decodeKey,
			final boolean prependLengthAsTwoBytes) {
		int idx = 0;
		// One output byte per pair of characters.
		final int len = input.length() >> 1;
		int out = prependLengthAsTwoBytes ? 2 : 0;
		final byte[] bytes = new byte[len + out];
		if (prependLengthAsTwoBytes) {
			// Same big-endian two-byte length layout decodeUtf adds, so the result can go straight
			// to readUTF.
			bytes[0] = (byte) (len >> 8 & 0xff);
			bytes[1] = (byte) (len);
		}
		while (idx < input.length()) {
			// The key is xored in after assembling the byte, so it undoes the mask applied by
			// xorHexEncode.
			bytes[out] =
					(byte) ((hexDigitValue(input
							.charAt(idx)) << 4
							& 0xf0
							| hexDigitValue(input
									.charAt(idx + 1))
							& 0xf) ^ decodeKey);
			idx += 2;
			out++;
		}
		return bytes;
	}

	/**
	 * Digits map to 0 to 9 and letters in either case to 10 to 35; any other character yields 0.
	 * Values above 15 are cut off by the 0xf0 and 0xf masks in hexDecode.
	 */
	private static int hexDigitValue(final int ch) {
		int offset = -1;
		if (ch >= 48 && ch <= 48 + 9)
			offset = 48;
		else if (ch >= 65 && ch <= 65 + 25)
			offset =
					65 - 10;
		else if (ch >= 97 && ch <= 97 + 25)
			offset =
					97 - 10;
		return offset == -1 ? 0 : ch - offset;
	}

	// URL-encodes the string: spaces become '+', other characters are
	// percent-escaped as UTF-8
	public static final String urlEncode(final String s) {
		if (s == null) {
			return null;
		}
		// The 256-entry escape table is rebuilt on every call.
		final String[] values =
				new String[256];
		final StringBuffer utf8buf = new StringBuffer();
		for (int i = 0; i < values.length; ++i) {
			utf8buf.setLength(0);
			utf8buf.append('%');
			utf8buf.append(
					SdkHelper.hexChars.charAt((i & 0xF0) >> 4));
			utf8buf.append(
					SdkHelper.hexChars.charAt(i & 0x0F));
			values[i] = utf8buf.toString();
		}
		final StringBuffer sb = new StringBuffer();
		final int len = s.length();
		char c;
		for (int i = 0; i < len; ++i) {
			c = s.charAt(i);
			if ('A' <= c && c <= 'Z') {
				sb.append(c);
			} else if ('a' <= c && c <= 'z') {
				sb.append(c);
			} else if ('0' <= c && c <= '9') {
				sb.append(c);
			} else if (c == ' ') {
				sb.append('+');
			} else if (c == '-' || c == '_' || c == '.' ||
					c == '!' || c == '~' || c == '*' || c == '\'' ||
					c == '(' || c == ')') {
				sb.append(c);
			} else {
				// Characters up to U+FFFF are written as one to three UTF-8 bytes, each
				// percent-escaped; for example U+00E9 gives bytes C3 and A9. Surrogate halves are
				// each encoded on their own as three bytes.
				if (c <= 0x007F) {
					sb.append(values[c]);
				} else if (c <= 0x07FF) {
					sb.append(values[0xC0 | c >> 6]);
					sb.append(values[0x80 | c & 0x3F]);
				} else {
					sb.append(values[0xE0 | c >> 12]);
					sb.append(values[0x80 | c >> 6 & 0x3F]);
					sb.append(values[0x80 | c & 0x3F]);
				}
			}
		}
		return sb.toString();
	}

	public static final boolean isDigit(final char c) {
		return (c >= '0' && c <= '9');
	}

	public static final boolean isLowerCase(final char c) {
		return (c >= 'a' && c <= 'z');
	}

	public static final boolean isUpperCase(final char c) {
		return (c >= 'A' && c <= 'Z');
	}

	/**
	 * No-op when storage is disabled; failures such as a missing store are ignored.
	 */
	public static final void deleteRecord(final String rms) {
		if (Sdk.isStorageDisabled()) {
			return;
		}
		try {
			RecordStore.deleteRecordStore(rms);
		} catch (final Exception ex) {
			// ignore
		}
	}

	/**
	 * Reads only record 1. Returns null when storage is disabled or on any failure; the store is
	 * closed before returning, since the reader works on a copied array.
	 */
	public static final DataReader loadStream(final String recordId) {
		if (Sdk.isStorageDisabled()) {
			return null;
		}
		RecordStore rs = null;
		DataReader dis = null;
		try {
			rs = RecordStore.openRecordStore(recordId, false);
			final byte[] data = rs.getRecord(1);
			dis = new DataReader(
					new ByteArrayInputStream(data));
		} catch (final Exception ex) {
		}
		closeQuietly(rs);
		return dis;
	}

	/**
	 * Null data returns true without opening the store. Record 1 is overwritten when any record
	 * exists, otherwise a first record is added. Returns false when storage is disabled or a store
	 * call fails.
	 */
	public static final boolean saveBytes(final String recordId,
			final byte[] data) {
		if (Sdk.isStorageDisabled()) {
			return false;
		}
		boolean ok = true;
		if (data != null) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(recordId, true);
				if (0 < rs.getNumRecords()) {
					rs.setRecord(1, data, 0, data.length);
				} else {
					rs.addRecord(data, 0, data.length);
				}
			} catch (final Exception ex) {
				ok = false;
			}
			closeQuietly(rs);
		}
		return ok;
	}

	/**
	 * The closeQuietly overloads ignore null and swallow close failures, so they can run
	 * unconditionally in cleanup paths.
	 */
	public static final void closeQuietly(final RecordStore rs) {
		if (null != rs) {
			try {
				rs.closeRecordStore();
			} catch (final Exception ex) {
			}
		}
	}

	public static final void closeQuietly(final Resource c) {
		if (null != c) {
			try {
				c.close();
			} catch (final Exception ex) {
				// ignore
			}
		}
	}

	public static final void closeQuietly(final InputStream c) {
		if (null != c) {
			try {
				c.close();
			} catch (final Exception ex) {
				// ignore
			}
		}
	}

	public static final void closeQuietly(final OutputStream os) {
		if (null != os) {
			try {
				os.close();
			} catch (final Exception ex) {
				// ignore
			}
		}
	}

	public final static void recordEvent(final String id) {
		logEvent(id, null);
	}

	/**
	 * Every element must be a String, or the cast throws.
	 */
	public static String[] vectorToArray(final Vector v) {
		final String[] s = new String[v.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = (String) v.elementAt(i);
		return s;
	}

	/**
	 * Null, empty or non-numeric input returns defaultValue.
	 */
	public final static int parseIntOrDefault(final String value,
			final int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(value);
		} catch (final Exception ex) {
			// ignore
		}
		return result;
	}

	/**
	 * Counts separators, then peels fields off from the end, so empty fields are kept: "a|b|"
	 * gives ["a", "b", ""], and text without a separator gives a one-element array.
	 */
	public final static String[] splitString(String description,
			final char separator) {
		int count = 1;
		for (int pos = 0; pos < description.length(); pos++)
			if (description.charAt(pos) == separator)
				count++;
		final String[] result = new String[count];
		while (--count > 0) {
			result[count] = description
					.substring(description
							.lastIndexOf(separator) + 1);
			description =
					description.substring(0, description.lastIndexOf(separator));
		}
		result[0] = description;
		return result;
	}

	public static final String getIdentifier() {
		return Platform
				.getIdentifier();
	}

	public static final InputStream openAssetStream(
			final String url) {
		return Platform
				.openResource(url);
	}

	public static final byte[] sendHttpRequest(
			final String url, final String method, final byte[] contents) {
		return sendHttpRequest(url, method, contents,
				null);
	}

	/**
	 * In mode 1 the request runs on a new thread and its result array is {response, exception}; a
	 * null from await(25000) becomes an IOException "timeout". Other modes read inline. Every
	 * failure leaves through sneakyThrow without wrapping.
	 */
	public static final byte[] sendHttpRequest(
			final String url, final String method, final byte[] contents,
			final String[][] headers) {
		try {
			byte[] response = null;
			if (Sdk.getMode() == 1) {
				final Future future = new Future();
				new Thread(new RequestTask(url, method,
						contents, headers, future)).start();
				final Object anyObj = future.await(25000);
				if (anyObj == null)
					throw new IOException("timeout");
				final Object[] reqResult = (Object[]) anyObj;
				response = (byte[]) reqResult[0];
				Exception e = (Exception) reqResult[1];
				if (e != null)
					throw e;
			} else
				response =
						readResponse(url, method, contents,
								headers);
			return response;
		} catch (final Throwable t) {
			throw SdkHelper.<RuntimeException> sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			final Throwable t) throws T {
		// Generic erasure makes the cast unchecked, so checked exceptions propagate from a method
		// that does not declare them.
		throw (T) t;
	}

	/**
	 * Returns data only for status 200 and null for any other status. A negative length means
	 * unknown, so the body is read byte by byte until end of stream; otherwise exactly len bytes
	 * are read. Both the stream and the connection are closed in every case.
	 */
	static final byte[] readResponse(
			final String url, final String method, final byte[] contents,
			final String[][] headers)
			throws IOException {
		byte[] result = null;
		HttpConn c = null;
		DataInputStream dis = null;
		try {
			c = openConnection(url, method, contents, headers);
			int responseCode = c.getResponseCode();
			if (responseCode == 200) {
				int len = (int) c.getLength();
				dis = c.openDataInputStream();

				if (len < 0) {
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					final DataOutputStream dos = new DataOutputStream(baos);
					int data = -1;
					while ((data = dis.read()) >= 0)
						dos.write(data);
					result = baos.toByteArray();
				}

				if (len >= 0) {
					result = new byte[len];
					dis.readFully(result);
				}
			}
		} catch (final Exception e) {
			throw e;
		} finally {
			closeQuietly(dis);
			closeQuietly(c);
		}
		return result;
	}

	/**
	 * Opens with mode 3. POST gets a form content type, and each header pair of exactly two
	 * entries with a non-blank name is applied after it, so it can override it. The body is
	 * written before returning, and on failure the connection is closed before rethrowing.
	 */
	public static final HttpConn openConnection(final String url,
			final String method, final byte[] contents,
			final String[][] headers)
			throws IOException {
		HttpConn c = null;
		try {
			c = (HttpConn) openStream(url, 3);
			c.setRequestMethod(method);
			if ("POST".equals(method))
				c.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Connection", "close");
			if (headers != null && headers.length > 0)
				for (int i = 0; i < headers.length; i++) {
					final String[] header = headers[i];
					if (header != null && header.length == 2) {
						final String name = header[0];
						final String value = header[1];
						if (name != null) {
							if (name.trim().length() <= 0)
								continue;
							c.setRequestProperty(name, value);
						}
					}
				}
			if (contents != null) {
				final DataOutputStream dos = c.openDataOutputStream();
				dos.write(contents);
				dos.close();
			}
		} catch (final Exception ex) {
			closeQuietly(c);
			throw ex;
		}
		return c;
	}

	static final void paintFrame(final Renderer g) {
		// Skips when not running, when already rendering, or when there is no renderer and the
		// handle is suspended.
		if (Sdk.isRunning() && (g != null || !Sdk.getHandle().isSuspended())
				&& !rendering)
			try {
				rendering = true;
				if (g != null)
					g.setClip(0, 0, Sdk.screenWidth, Sdk.screenHeight);
				painter.setTarget(g);
				// Keeps the handle's active flag equal to canProceed, so it is shown while a
				// request holds the lock or within its grace window.
				if ((currentHandle = Sdk.getHandle()).isActive() != canProceed())
					currentHandle.setActive(canProceed());
				if (currentHandle.hasPending()
						|| currentHandle.isActive())
					currentHandle.paint(painter);
				currentHandle = null;
				seed = Math.abs(Sdk.nextSeed());
			} finally {
				rendering = false;
			}
	}

	/**
	 * Empty unless debug mode is on; errors leave it empty.
	 */
	static String getDebugString() {
		String log = "";
		if (Sdk.isDebug())
			try {
				log += buildStatusString();
			} catch (final Exception ex) {
			}
		return log;
	}

	/**
	 * One character per counter key: 0 when the counter is negative, 1 when it is non-negative or
	 * missing; six keys could give "101111".
	 */
	static String buildStatusString() {
		String log = "";
		if (Sdk.isDebug())
			try {
				for (int i = 0; i < Sdk.counterKeys.length; i++) {
					final String an = new String(Sdk.counterKeys[i]);
					final Counter c =
							(Counter) (Stats
									.get(an));
					final boolean b = c != null ? c.get() < 0 : false;
					log += (b ? 0 : 1);
				}
			} catch (final Exception ex) {
			}
		return log;
	}

	public static final Resource openStream(final String id,
			final int mode)
			throws IOException {
		return ConnFactory
				.open(id, mode);
	}

	/**
	 * value holds at least four '%' fields of equal-length '|' lists (tokens, host, hostEx,
	 * packId), plus an optional share text and an optional suffix list. A single entry is used for
	 * any id; otherwise the first token that prefixes id (minus a leading '+') is chosen, and the
	 * search stops there even if its fields are empty. Example: "a|b%h1|h2%x1|x2%p1|p2" with
	 * "+b12" gives [b, h2, x2, p2, null, null].
	 */
	static final String[] parseConfigEntry(
			final String value, final String id) {
		String[] result = null;
		String stripped = id;

		if (stripped != null && stripped.startsWith("+"))
			stripped = stripped.substring(1);
		if (value != null) {
			final String[] pair =
					SdkHelper.splitString(value, '%');
			if (pair != null && pair.length >= 4) {
				final String[] tokens =
						SdkHelper.splitString(pair[0], '|');
				final String[] host =
						SdkHelper.splitString(pair[1], '|');
				final String[] hostEx =
						SdkHelper.splitString(pair[2], '|');
				final String[] packId =
						SdkHelper.splitString(pair[3], '|');
				final String shareText =
						pair.length >= 5
								&& pair[4] != null
								&& pair[4].trim().length() > 0 ? pair[4]
								: null;
				final String[] titleSuffixArr =
						pair.length >= 6 ? SdkHelper
								.splitString(pair[5], '|')
								: null;
				final int interval = tokens.length;
				if (host.length == interval && hostEx.length == interval
						&& packId.length == interval) {
					if (tokens.length == 1) {
						if (host[0].length() > 0
								&& hostEx[0].length() > 0
								&& packId[0].length() > 0)
							result = new String[] {
									null,
									host[0],
									hostEx[0],
									packId[0],
									shareText,
									titleSuffixArr != null
											&& titleSuffixArr[0].length() > 0 ? titleSuffixArr[0]
											: null
							};
					} else if (stripped != null && stripped.length() > 0) {
						for (int i = 0; i < tokens.length; i++)
							if (stripped
									.startsWith(tokens[i])) {
								if (host[i].length() > 0
										&& hostEx[i].length() > 0
										&& packId[i].length() > 0)
									result = new String[] {
											tokens[i],
											host[i],
											hostEx[i],
											packId[i],
											shareText,
											titleSuffixArr != null
													&& titleSuffixArr.length > i ? titleSuffixArr[i]
													: null
									};
								break;
							}
					}
					// The HC-MP-suffix app property, when present, is appended to the hostEx slot.
					if (result != null)
						try {
							final String components =
									SdkHelper
											.getConfigValue("HC-MP-suffix");
							if (components != null
									&& components.length() > 0)
								result[2] += " "
										+ components;
						} catch (final Throwable t) {
							// ignore
						}
				}
			}
		}
		return result;
	}

	// Decodes a hex-encoded, '|'-separated entry; with ten fields the entry
	// is chosen by matching the given prefix list against the id.
	private static final String[] parseServerEntry(final String text,
			final String platform) {
		final String SEPARATOR = "|";
		final String STAT_ITEM_SEPARATOR = ";";
		DataInputStream in = null;
		ByteArrayInputStream bais = null;
		String value = null;
		String[] res = null;

		try {
			// Decoded with the length prefix so readUTF can read it; any decode or read failure
			// returns null.
			final byte[] data =
					hexDecode(text, Sdk.keySource.getKey(), true);
			bais = new ByteArrayInputStream(data);
			in = new DataInputStream(bais);
			value = in.readUTF();
		} catch (final Exception e) {
			return res;
		} finally {
			closeQuietly(in);
			closeQuietly(bais);
		}

		final String[] array = SdkHelper.splitString(value, SEPARATOR.charAt(0));
		// More than seven '|' fields are required, otherwise the result is null. Slots 0 and 1
		// come from fields 0 and 1; slot 4 takes field 7, or fields 5 and 6 go into slots 4 and 5
		// when details are shown.
		if (array.length > 7) {
			final String[] entry = new String[6];
			entry[0] = array[0];
			entry[1] = array[1];
			if (Sdk.showDetails) {
				entry[4] = array[5];
				entry[5] = array[6];
			} else {
				entry[4] = array[7];
			}
			// With exactly ten fields the entry is returned only when a priority prefix matches
			// the platform string; no match or a null platform gives null.
			if (array.length == 10) {
				if (platform != null) {
					String stripped = platform;
					if (stripped.startsWith("+")) {
						stripped = stripped.substring(1);
					}
					final String[] trialNames = SdkHelper
							.splitString(array[3], STAT_ITEM_SEPARATOR.charAt(0));
					final String[] months = SdkHelper
							.splitString(array[4], STAT_ITEM_SEPARATOR.charAt(0));
					final String[] priority = SdkHelper
							.splitString(array[8], STAT_ITEM_SEPARATOR.charAt(0));
					final String[] price = SdkHelper
							.splitString(array[9], STAT_ITEM_SEPARATOR.charAt(0));

					for (int i = 0; i < priority.length; i++) {
						if (stripped.startsWith(priority[i])) {
							entry[1] = entry[1]
									+ trialNames[i] + " (" + price[i] + ").";
							if (Sdk.showDetails) {
								entry[1] = entry[1]
										+ " " + array[2];
							}
							entry[2] = trialNames[i];
							entry[3] = months[i];
							return entry;
						}
					}
					return res;
				}
			} else {
				// With any other field count above seven the entry is returned; for example eight
				// fields without details give [f0, f1, null, null, f7, null].
				if (Sdk.showDetails) {
					entry[1] = entry[1] + " "
							+ array[2];
					entry[2] = array[3];
					entry[3] = array[4];
				}
				res = entry;
			}
		}
		return res;
	}

	/**
	 * first=true puts the path at the head, so flushPending submits it next.
	 */
	public final static void queuePath(final String path, final boolean first) {
		synchronized (pendingPaths) {
			if (first)
				pendingPaths.insertElementAt(path, 0);
			else
				pendingPaths.addElement(path);
		}
	}

	/**
	 * Returns false whether or not the URL was opened.
	 */
	public final static boolean openUrl(final String url) {
		if (Sdk.canOpenUrls())
			Platform.openUrl(url);
		return false;
	}

	/**
	 * data is split on commas into parameters; null data sends null parameters.
	 */
	public final static void logEvent(final String id, final String data) {
		String[] params = null;
		if (data != null)
			try {
				params = splitString(data, ',');
			} catch (final Exception ex) {
				// ignore
			}
		EventLogger.log(id, params);
	}

	/**
	 * Returns null when the app or the property is unavailable.
	 */
	public final static String getConfigValue(final String key) {
		String val = null;
		try {
			val =
					Sdk.getApp().getAppProperty(key);
		} catch (final Exception ex) {
		}
		return val;
	}

	/**
	 * Returns null when the property is absent or reading it throws.
	 */
	static final String getPlatformPropertyA() {
		String value = null;
		try {
			value = System
					.getProperty(decodeUtf(SdkHelper.propertyKeyG, true));
		} catch (final Throwable ex) {
		}
		return value;
	}

	static final String getPlatformPropertyB() {
		String value = null;
		try {
			value = System
					.getProperty(decodeUtf(SdkHelper.propertyKeyH, true));
		} catch (final Throwable ex) {
		}
		return value;
	}

	/**
	 * Asks the dispatcher with code 7 and the name and argument; the reply must be a Boolean.
	 */
	public static final boolean hasFeature(final String name, final String arg) {
		final Object ret =
				Dispatcher.invoke((byte) 7, new String[] {
						name, arg
				});
		return ((Boolean) ret).booleanValue();
	}

	/**
	 * Tries keys A to F in order and keeps the first value whose trimmed length is at least 2. An
	 * exception stops the chain at the last value read. The result is trimmed, and null when
	 * nothing qualifies.
	 */
	public static final String getPlatformName() {
		String name = null;
		try {
			name = System.getProperty(decodeUtf(SdkHelper.propertyKeyA, true));
			if (name == null
					|| name.trim().length() < 2)
				name =
						System
								.getProperty(decodeUtf(
										SdkHelper.propertyKeyB, true));

			if (name == null
					|| name.trim().length() < 2)
				name =
						System
								.getProperty(decodeUtf(propertyKeyC,
										true));

			if (name == null
					|| name.trim().length() < 2)
				name =
						System.getProperty(decodeUtf(SdkHelper.propertyKeyD, true));

			if (name == null
					|| name.trim().length() < 2)
				name =
						System
								.getProperty(decodeUtf(SdkHelper.propertyKeyE, true));

			if (name == null
					|| name.trim().length() < 2)
				name =
						System
								.getProperty(decodeUtf(SdkHelper.propertyKeyF,
										true));

		} catch (final Exception ex) {
			// ignore
		}
		if (name != null) {
			name = name.trim();
			if (name.length() < 2)
				name = null;
		}
		return name;
	}

	/**
	 * Base64-decodes, then xors each byte with the previous encoded byte, using 49 for the first.
	 * Example: encoded 0x31 0x33 gives 0x00 0x02.
	 */
	static final byte[] decodeXor(final String value) {
		final byte[] result = Base64Coder.decode(value);

		final byte[] output = new byte[result.length];
		byte key = 49;
		for (int i = 0; i < result.length; i++) {
			output[i] = (byte) (key ^ result[i]);
			key = result[i];
		}
		return output;
	}
}
