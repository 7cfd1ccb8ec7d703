package com.jalrorel.sdk.license.android;

/**
 * A source of configured values, such as the products of a billing back-end.
 */
public interface ValueSource {

    boolean hasValues();

    boolean isSet(int index);

    boolean isMutable();
}
