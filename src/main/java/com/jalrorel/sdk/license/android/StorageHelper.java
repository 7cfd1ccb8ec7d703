package com.jalrorel.sdk.license.android;

/** The type of PlatformHelper.storageHelper; nothing in the tree calls it. */
interface StorageHelper {
}
