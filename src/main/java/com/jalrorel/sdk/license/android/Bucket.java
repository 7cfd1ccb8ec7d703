package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.databind.deser.SettableBeanProperty;

/**
 * One entry of a HashIndex chain: a property under its name.
 */
final class Bucket
{
    /**
     * Null ends the chain; all fields are final, so a chain never changes once built.
     */
    final Bucket next;
    final String key;
    final SettableBeanProperty value;

    Bucket(Bucket next, String key, SettableBeanProperty value)
    {
        this.next = next;
        this.key = key;
        this.value = value;
    }
}
