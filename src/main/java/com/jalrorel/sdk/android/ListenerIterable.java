package com.jalrorel.sdk.android;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterates a snapshot of HCApplication's listeners, taken under their lock, so a listener may add
 * or remove listeners while an event is being fanned out.
 */
class ListenerIterable implements Iterable<IActivityEventListener> {

    ListenerIterable(HCApplication application) {
    }

    /**
     * Each call copies afresh, so listeners added or removed during one fan-out count only from
     * the next.
     */
    public Iterator<IActivityEventListener> iterator() {
        synchronized(HCApplication.listeners) {
            // The lock is held only while copying, not while the listeners run.
            return new ArrayList<IActivityEventListener>(HCApplication.listeners).iterator();
        }
    }
}
