package com.jalrorel.sdk.license.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CachedResource {

	private static boolean cacheLoaded = false;
	/**
	 * Maps a URL to {record key suffix, save time in milliseconds as text, cacheKey at save time}.
	 * The map also serves as the lock for every index read and write.
	 */
	private static final Hashtable cacheIndex = new Hashtable();
	static final Object lock = new Object();
	static final Vector pendingQueue = new Vector();
	static LoaderThread loaderThread = null;
	String url = null;
	private String secondaryUrl = null;
	private int width = 0, height = 0;
	private String cacheKey = null;
	private boolean dual = false;
	private Image image = null;
	private byte[][] parts = null;
	int index = 0;
	/**
	 * Stops queue() from enqueuing the same resource twice until cancel() clears it.
	 */
	private boolean queued = false;
	boolean failed = false;

	private CachedResource() {
	}

	public CachedResource(String url, int width, int height, String cacheKey) {
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("null url");
		}
		this.url = url;
		this.width = width;
		this.height = height;
		this.cacheKey = cacheKey;
		dual = false;
	}

	public CachedResource(String mainUrl, String additionalUrl, int imageWidth, int imageHeight, String cacheKey) {
		if (mainUrl == null ||mainUrl.length() == 0 || additionalUrl == null || additionalUrl.length() == 0) {
			throw new IllegalArgumentException("null url");
		}
		this.url = mainUrl;
		this.secondaryUrl = additionalUrl;
		this.width = imageWidth;
		this.height = imageHeight;
		this.cacheKey = cacheKey;
		dual = true;
	}

	// Clears the loader thread reference; the argument is ignored.
	static LoaderThread clearLoaderThread(LoaderThread thread) {
		loaderThread = null;
		return null;
	}
	
	/**
	 * An unknown or empty URL does nothing; otherwise the record is deleted and the shrunken index
	 * is written back at once.
	 */
	public final static void remove(String url) {
		synchronized (cacheIndex) {
			if (url != null && url.length() > 0) {
				loadIndex();
				final String[] info = (String[])cacheIndex.get(url);
				final String key = info != null ? info[0] : null;
				if (key != null) {
					SdkHelper.deleteRecord("AIRS9067" + key);
					cacheIndex.remove(url);
					saveIndex();
				}
			}
		}
	}

	// Marks the resource as failed; the flag argument is ignored.
	static boolean markFailed(CachedResource resource, boolean value) {
		resource.failed = true;
		return true;
	}

	/**
	 * Returns cached bytes only when the stored cacheKey equals the caller's, and evicts the entry
	 * on a mismatch. A record holds an int length followed by that many bytes. Any read error
	 * yields null, so the caller falls back to fetching.
	 */
	private final static byte[] loadCachedBytes(String url, String cacheKey) {
		synchronized (cacheIndex) {
			byte[] buffer = null;
			if (url != null && url.length() != 0 && cacheKey != null) {
				loadIndex();
				DataReader dataStream = null;
				try {
					String[] info = (String[])cacheIndex.get(url);
					if (info != null && info[0] != null) {
						if (!cacheKey.equals(info[2])) {
							// remove locks cacheIndex again, which works because Java monitors are
							// reentrant for the thread already holding them.
							remove(url);
						} else {
							dataStream = SdkHelper.loadStream("AIRS9067" + info[0]);
							buffer = new byte[dataStream.readInt()];
							dataStream.readFully(buffer);
						}
					}
				} catch (Exception e) {
					buffer = null;
				} finally {
					SdkHelper.closeQuietly(dataStream);
				}
			}
			return buffer;
		}
	}

	public final static CachedResource read(DataReader dis) throws IOException {
		CachedResource r = new CachedResource();
		r.readFrom(dis);
		return r;
	}

	/**
	 * Every failure, including an unknown scheme or a null URL (scheme -1), ends in a null result
	 * rather than an exception.
	 */
	private final static byte[] fetchBytes(String url) {
		byte[] bytes = null;
		DataReader dataStream = null;
		try {
			switch (schemeOf(url)) {
			case 0: // res
				InputStream inputStream = SdkHelper.openAssetStream(url.substring("res://".length()));
				dataStream = new DataReader(inputStream);
				bytes = dataStream.readAll();
				break;
			case 1: // rms
				dataStream = SdkHelper.loadStream(url.substring("rms://".length()));
				bytes = dataStream.readAll();
				break;
			case 2: // http
				bytes = SdkHelper.sendHttpRequest(url, "GET", null);
				break;
			default: // unknown
				break;
			}
		} catch (Exception e) {
		} finally {
			SdkHelper.closeQuietly(dataStream);
		}
		return bytes;
	}

	final static int schemeOf(String uri) {
		if (uri == null || uri.length() == 0) {
			return -1;
		}
		return uri.startsWith("res://")
				? 0
				: uri.startsWith("rms://")
						? 1
						: 2;
	}

	/**
	 * The thread is created under the pendingQueue lock, so no second thread is started while
	 * loaderThread is non-null. clearLoaderThread resets it to allow a new start.
	 */
	static final void enqueue(CachedResource rs) {
		synchronized (pendingQueue) {
			pendingQueue.addElement(rs);
			if (loaderThread == null) {
				loaderThread = new LoaderThread();
				loaderThread.start();
			}
		}
	}

	/**
	 * A failure on one record is ignored so the remaining records are still deleted. The index is
	 * then emptied and saved.
	 */
	public final static void clearCache() {
		synchronized (cacheIndex) {
			loadIndex();
			for(Enumeration keys = cacheIndex.keys(); keys.hasMoreElements();) {
				try {
					final String url = (String) keys.nextElement();
					SdkHelper.deleteRecord("AIRS9067" + ((String[])cacheIndex.get(url))[0]);
				} catch (Exception e) {
				}
			}
			cacheIndex.clear();
			saveIndex();
		}
	}

	/**
	 * Each URL is tried in the cache first and then fetched, and only non-empty HTTP results with
	 * a cacheKey are written back. Any empty part or exception returns false and leaves image and
	 * parts untouched.
	 */
	final boolean load() {
		try {
			byte[][] loadedData = new byte[isDual() ? 2 : 1][];
			final String[] resourceUrls = isDual()
					? new String[] { url, secondaryUrl }
					: new String[] { url };
			for (int i = 0; i < loadedData.length; ++i) {
				loadedData[i] = loadCachedBytes(resourceUrls[i], cacheKey);
				if (loadedData[i] == null || loadedData[i].length == 0) {
					loadedData[i] = fetchBytes(resourceUrls[i]);
					if (loadedData[i] != null && loadedData[i].length > 0 && cacheKey != null && schemeOf(resourceUrls[i]) == 2) {
						String url = resourceUrls[i];
						String key = cacheKey;
						byte[] data = loadedData[i];
						if (url != null && key != null && data != null) {
							synchronized (cacheIndex) {
								loadIndex();
								try {
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									DataWriter dos = new DataWriter(bos);
									dos.writeInt(data.length);
									dos.write(data);
									// The local key is replaced by a fresh record suffix, while
									// the resource's cacheKey is stored as the entry's third
									// element so later loads can validate it.
									key = newCacheKey();
									SdkHelper.closeQuietly(dos);
									SdkHelper.saveBytes("AIRS9067" + key, bos.toByteArray());
									cacheIndex.put(url, new String[] { key, "" + System.currentTimeMillis(), cacheKey });
									saveIndex();
								} catch (Exception e) {
								}
							}
						}
					}
				}
				if (loadedData[i] == null || loadedData[i].length == 0) {
					return false;
				}
			}
			if (isDual()) {
				parts = loadedData;
			} else {
				image = Image.createImage(loadedData[0], 0, loadedData[0].length);
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The index record holds an int count followed, for each entry, by the URL and three strings.
	 * Entries at least 14 days old, or whose time does not parse (then = 0), are dropped and their
	 * records deleted. If a read error occurs, the entries read so far remain and cacheLoaded is
	 * still set.
	 */
	private final static void loadIndex() {
		synchronized (cacheIndex) {
			if (!cacheLoaded) {
				cacheIndex.clear();
				try {
					final DataReader dataStream = SdkHelper.loadStream("AIRS9067");
					final long now = System.currentTimeMillis();
					for(int count = dataStream.readInt(), i = 0; i < count; ++i) {
						final String url = dataStream.readString();
						final String[] info = new String[3];
						for (int j = 0; j < info.length; ++j) {
							info[j] = dataStream.readString();
						}
						long then = 0;
						try {
							then = Long.parseLong(info[1]);
						} catch (Exception e) {
						}
						// 14*24*60*60*1000 = 1,209,600,000 ms, which still fits in an int.
						// Math.abs also expires entries stamped in the future by more than that.
						if (Math.abs(now - then) < 14 * 24 * 60 * 60 * 1000) {
							cacheIndex.put(url, info);
						} else {
							SdkHelper.deleteRecord("AIRS9067" + info[0]);
						}
					}
					SdkHelper.closeQuietly(dataStream);
				} catch (Exception e) {
				}
				cacheLoaded = true;
			}
		}
	}

	/**
	 * Writes the same layout that loadIndex reads; errors are ignored, so storage can lag behind
	 * the in-memory index.
	 */
	private final static void saveIndex() {
		synchronized (cacheIndex) {
			try {
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final DataWriter dos = new DataWriter(bos);
				dos.writeInt(cacheIndex.size());
				for (Enumeration keys = cacheIndex.keys(); keys.hasMoreElements();) {
					String url = (String) keys.nextElement();
					final String[] info = (String[])cacheIndex.get(url);
					dos.writeString(url);
					for (int i = 0; i < info.length; ++i) {
						dos.writeString(info[i]);
					}
				}
				SdkHelper.closeQuietly(dos);
				SdkHelper.saveBytes("AIRS9067", bos.toByteArray());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the smallest unused suffix from "0" to "99". When all 100 are taken, it clears the
	 * whole cache and returns "0".
	 */
	private final static String newCacheKey() {
		synchronized (cacheIndex) {
			loadIndex();
			for (int i = 0; i < 100; ++i) {
				boolean match = false;
				for(Enumeration keys = cacheIndex.keys(); !match && keys.hasMoreElements();) {
					final String[] info = (String[])cacheIndex.get(keys.nextElement());
					match = (("" + i).equals(info[0]));
				}
				if (!match) {
					return "" + i;
				}
			}
			clearCache();
		}
		return "0";
	}

	/**
	 * Resets failed on every fresh queue. A resource that is already loaded is only marked queued,
	 * not enqueued.
	 */
	public void queue() {
		synchronized (pendingQueue) {
			if (!queued) {
				failed = false;
				if (!isLoaded() && url != null && url.length() > 0) {
					enqueue(this);
				}
				queued = true;
			}
		}
	}

	/**
	 * The field order here must match readFrom exactly.
	 */
	public void writeTo(DataWriter dos) throws IOException {
		dos.writeBoolean(dual);
		dos.writeString(url);
		dos.writeString(secondaryUrl);
		dos.writeInt(width);
		dos.writeInt(height);
		dos.writeString(cacheKey);
	}

	public void readFrom(DataReader dis) throws IOException {
		dual = dis.readBoolean();
		url = dis.readString();
		secondaryUrl = dis.readString();
		width = dis.readInt();
		height = dis.readInt();
		cacheKey = dis.readString();
	}

	/**
	 * Discards loaded data, so the next queue() loads it again.
	 */
	public void cancel() {
		synchronized (pendingQueue) {
			if (url != null && url.length() > 0) {
				pendingQueue.removeElement(this);
				image = null;
				parts = null;
			}
			queued = false;
		}
	}

	public boolean isDual() {
		return dual;
	}

	public Image getImage() {
		return image;
	}

	public int getWidth() {
		// After a single resource has loaded, this reports the decoded image's size; otherwise it
		// reports the size given to the constructor.
		return (!isDual() && image != null) ? image.getWidth() : width;
	}

	public int getHeight() {
		return (!isDual() && image != null) ? image.getHeight() : height;
	}

	public boolean isLoaded() {
		return ((isDual() && parts != null) || (!isDual() && image != null));
	}

	public boolean hasFailed() {
		return failed;
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
