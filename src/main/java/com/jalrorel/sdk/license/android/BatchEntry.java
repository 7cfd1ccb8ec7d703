package com.jalrorel.sdk.license.android;

/** An entry of a batch request; LoadingSpinner shows none, so it carries nothing. */
final class BatchEntry {
}
