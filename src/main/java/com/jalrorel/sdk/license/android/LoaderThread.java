package com.jalrorel.sdk.license.android;

/** Loads the queued CachedResources one after another, and ends when none is left. */
final class LoaderThread extends Thread {
	@Override
	public void run() {
		while (true) {
			final CachedResource resource;
			// The empty check and clearLoaderThread share the queue's lock, so nothing is queued
			// between them.
			synchronized (CachedResource.pendingQueue) {
				if (CachedResource.pendingQueue.isEmpty()) {
					CachedResource.clearLoaderThread(this);
					return;
				}
				resource = (CachedResource) CachedResource.pendingQueue.elementAt(0);
				CachedResource.pendingQueue.removeElementAt(0);
			}
			// Loading runs outside the lock, so others can queue resources meanwhile.
			if (!resource.load())
				CachedResource.markFailed(resource, true);
		}
	}
}
