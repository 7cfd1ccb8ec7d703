package com.jalrorel.sdk.license.android;

/** The type of PlatformHelper.sdkManager; nothing in the tree calls it. */
interface SdkManager {
}
