package com.jalrorel.sdk.license.android;

/** The identity of an AppContext: it equals only its own key. */
final class InstanceKey {
}
