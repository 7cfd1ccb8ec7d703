package com.jalrorel.sdk.android;

import android.os.Bundle;

import com.jalrorel.game.ApplicationDemo;

import java.util.Hashtable;

/**
 * The listener every HCApplication registers first: it creates the activity's ApplicationDemo and
 * passes it the start, stop and act calls and the activity's start and stop.
 */
class DefaultActivityEventListener extends AbstractActivityEventListener {
    private ApplicationDemo demo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // demo exists only after onCreate; a start, stop, act, onStart or onStop call before it
        // throws NullPointerException.
        demo = new ApplicationDemo(HCApplication.getInstance());
        demo.init();
    }

    @Override
    public void onStart() {
        demo.onStart();
    }

    @Override
    public void onStop() {
        demo.onStop();
    }

    @Override
    public void start() {
        demo.start();
    }

    @Override
    public void stop() {
        demo.stop();
    }

    @Override
    public Object act(int code, Hashtable param) {
        // Whatever the demo answers decides the outcome; a null answer passes the code on to later
        // listeners.
        return demo.act(code, param);
    }
}
