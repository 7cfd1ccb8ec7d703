package com.jalrorel.sdk.license.android;

/** The type of PlatformHelper.activityHolder; nothing in the tree calls it. */
interface ActivityHolder {
}
