package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the properties of a HashIndex, slot by slot and down each chain.
 */
final class BucketIterator implements Iterator<SettableBeanProperty>
{
    private final Bucket[] buckets;
    private Bucket next;
    private int index;

    BucketIterator(Bucket[] buckets)
    {
        this.buckets = buckets;
        skipEmpty();
    }

    /**
     * Moves to the first non-empty slot at or after index. next stays null once the slots run out.
     */
    private void skipEmpty()
    {
        while (next == null && index < buckets.length) {
            next = buckets[index++];
        }
    }

    @Override
    public boolean hasNext()
    {
        return next != null;
    }

    @Override
    public SettableBeanProperty next()
    {
        Bucket current = next;
        if (current == null) {
            throw new NoSuchElementException();
        }
        // The chain is followed first; only at its end does the walk move to the next slot.
        next = current.next;
        skipEmpty();
        return current.value;
    }
}
