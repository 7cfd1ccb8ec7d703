package com.jalrorel.sdk.license.android;

/** The type of PlatformHelper.appState; nothing in the tree calls it. */
interface AppState {
}
