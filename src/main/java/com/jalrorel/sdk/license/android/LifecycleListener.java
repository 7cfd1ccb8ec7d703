package com.jalrorel.sdk.license.android;

/** What AppContext.addListener keeps; nothing in the tree calls it. */
interface LifecycleListener {
}
