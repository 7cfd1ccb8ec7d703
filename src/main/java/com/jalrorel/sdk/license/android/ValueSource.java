package com.jalrorel.sdk.license.android;

/**
 * A source of configured values, such as the products of a billing back-end. A back-end has a
 * name, is set up and disposed of, loads its entries and may name its server; by default it does
 * none of these.
 */
public interface ValueSource {

    /** The setting that shows the loading spinner while a server verifies a product. */
    String key = "verify_progress";

    boolean hasValues();

    boolean isSet(int index);

    boolean isMutable();

    default String getName() {
        return null;
    }

    default void initialize() {
    }

    default void dispose() {
    }

    /**
     * By default this is the same as isSet.
     */
    default boolean hasValueAt(int index) {
        return isSet(index);
    }

    /**
     * These defaults do nothing, so a source needs only the three abstract methods.
     */
    default void loadConfig() {
    }

    default void onReset() {
    }

    default String getServerUrl() {
        return null;
    }
}
