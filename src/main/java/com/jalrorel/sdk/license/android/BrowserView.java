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

  public final boolean onKeyDown(int i, KeyEvent keyevent) {
    if (i == 4 || i == 84) {
      return true;
    } else {
      return super.onKeyDown(i, keyevent);
    }
  }

  public final boolean onKeyUp(int i, KeyEvent keyevent) {
    if (i == 4) {
      if (this.canGoBack()) {
        this.goBack();
      } else {
        host.close();
      }
    } else if (i != 84) {
      return super.onKeyUp(i, keyevent);
    }
    return true;
  }

  public final boolean onTouchEvent(MotionEvent motionevent) {
    switch (motionevent.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_UP:
        if (!this.hasFocus()) {
          this.requestFocus();
        }
        break;
    }
    return super.onTouchEvent(motionevent);
  }
}
