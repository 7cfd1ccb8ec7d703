package com.jalrorel.sdk.license.android;

/** What PlatformHelper.addListener keeps; nothing in the tree calls it. */
interface SdkListener {
}
