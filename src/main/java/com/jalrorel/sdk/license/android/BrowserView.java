/*
 * WebView that hosts a BrowserDialog's page with JavaScript enabled and sends page events to a
 * BrowserClient for that dialog; the back key walks back through page history and closes the
 * dialog once no history is left, while the search key is swallowed.
 */
package com.jalrorel.sdk.license.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

final class BrowserView extends WebView {

  private BrowserDialog host;

  public BrowserView(BrowserDialog dialog) {
    super(AppContext.activity, null, android.R.attr.webViewStyle);
    this.host = dialog;
    this.getSettings().setJavaScriptEnabled(true);
    this.setWebViewClient(new BrowserClient(dialog));

    this.setFocusable(true);
    this.setFocusableInTouchMode(true);
  }

  public final boolean onKeyDown(int keyCode, KeyEvent keyevent) {
    // Key-down for back and search is consumed so the default WebView handling never runs; the
    // real back action happens in onKeyUp.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
      return true;
    } else {
      return super.onKeyDown(keyCode, keyevent);
    }
  }

  public final boolean onKeyUp(int keyCode, KeyEvent keyevent) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (this.canGoBack()) {
        this.goBack();
      } else {
        host.close();
      }
    } else if (keyCode != KeyEvent.KEYCODE_SEARCH) {
      return super.onKeyUp(keyCode, keyevent);
    }
    return true;
  }

  public final boolean onTouchEvent(MotionEvent motionevent) {
    switch (motionevent.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_UP:
        // A tap on an unfocused view asks for focus first, so later key input reaches this view.
        if (!this.hasFocus()) {
          this.requestFocus();
        }
        break;
    }
    return super.onTouchEvent(motionevent);
  }
}
