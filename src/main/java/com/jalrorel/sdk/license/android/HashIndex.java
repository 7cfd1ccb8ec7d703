package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class HashIndex
{
    private final int mask;

    private int size;

    /**
     * Hash table of chained buckets
     */
    private final Bucket[] buckets;

    /**
     * @param all Properties to store in this collection
     */
    public HashIndex(Collection<SettableBeanProperty> all)
    {
        size = all.size();
        final int hsize = tableSizeFor(size);
        mask= hsize-1;
        final Bucket[] buckets = new Bucket[hsize];
        for (SettableBeanProperty prop : all) {
            final String key = prop.getName();
            int index = key.hashCode() & mask;
            buckets[index] = new Bucket(buckets[index], key, prop);
        }
        this.buckets = buckets;
    }

    private static final int tableSizeFor(final int expectedElements)
    {
        int minBuckets = expectedElements <= 32 ? expectedElements + expectedElements
            : expectedElements + (expectedElements >> 2);

        /* Smallest power of two, at least 2, not below the bucket estimate. */
        int result = 2;
        while (result < minBuckets) {
            result += result;
        }
        return result;
    }

    /*
    /**********************************************************
    /* Accessors
    /**********************************************************
     */

    public SettableBeanProperty get(String key)
    {
        // identity comparison first; equals() scan only as a fallback
        final int slot = key.hashCode() & this.mask;
        Bucket ref = buckets[slot];
        if (ref == null) {
            return null;
        }
        if (ref.key == key) {
            return ref.value;
        }
        do {
            ref = ref.next;
            if (ref == null) {
                return findEntry(key, slot);
            }
        } while (ref.key != key);
        return ref.value;
    }

    private SettableBeanProperty findEntry(String key, int slot)
    {
        Bucket ref = buckets[slot];
        while (ref != null) {
            if (key.equals(ref.key)) {
                return ref.value;
            }
            ref = ref.next;
        }
        return null;
    }

    public void assignIndexes()
    {
        int index = 0;
        for (Bucket bucket : buckets) {
            while (bucket != null) {
                bucket.value.assignIndex(index++);
                bucket = bucket.next;
            }
        }
    }
    
    /**
     * Replaces the entry with the same name as the given property, in place.
     * 
     * @throws NoSuchElementException if no entry has that name
     */
    public void replace(SettableBeanProperty prop)
    {
    	final String key = prop.getName();
        int slot = key.hashCode() & (buckets.length - 1);

        Bucket bucket = buckets[slot];
        boolean found = false;
        Bucket head = null;
        
        while (bucket != null) {
        	if (!found && bucket.key.equals(key)) {
        	    found = true;
            } else {
                head = new Bucket(head, bucket.key, bucket.value);
            }
            bucket = bucket.next;
        }
        if (!found) {
            throw new NoSuchElementException("No entry '"+prop+"' found, can't replace");
        }
        buckets[slot] = new Bucket(head, key, prop);
    }       

    /*
    /**********************************************************
    /* Public API
    /**********************************************************
     */

    public int size() { return size; }
    
    /**
     * Removes the entry with the same name as the given property, in place.
     * 
     * @throws NoSuchElementException if no entry has that name
     */
    public void remove(SettableBeanProperty prop)
    {
    	final String key = prop.getName();
        int slot = key.hashCode() & (buckets.length - 1);
        
        Bucket bucket = buckets[slot];
        boolean found = false;
        Bucket head = null;
        
        while (bucket != null) {
        	if (!found && bucket.key.equals(key)) {
        	    found = true;
            } else {
                head = new Bucket(head, bucket.key, bucket.value);
            }
            bucket = bucket.next;
        }
        if (!found) {
            throw new NoSuchElementException("No entry '"+prop+"' found, can't remove");
        }
        buckets[slot] = head;
        --size;
    }       

    /*
    /**********************************************************
    /* Iteration
    /**********************************************************
     */

    public Iterator iterator() {
        return new BucketIterator(buckets);
    }
}
