/*
 * WebView that shows the purchase page for a BillingManager, with JavaScript on and page events
 * sent to a PaymentWebViewClient; the back key walks back through page history and, with none
 * left, clears the manager's pending flag.
 */
package com.jalrorel.sdk.license.android;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

final class PurchaseBrowserView extends WebView {

  private BillingManager host;

  public PurchaseBrowserView(BillingManager ecapBilling) {
    super(AppContext.activity);
    host = ecapBilling;
    this.getSettings().setJavaScriptEnabled(true);
    this.setWebViewClient(new PaymentWebViewClient(ecapBilling));

    this.setFocusable(true);
    this.setFocusableInTouchMode(true);
  }

  /**
   * Reporting itself as a text editor lets the soft keyboard open for form fields on the page.
   */
  public final boolean onCheckIsTextEditor() {
    return true;
  }

  public final boolean onKeyUp(int keyCode, KeyEvent keyevent) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (this.canGoBack()) {
        this.goBack();
      } else {
        // Clearing pending ends the wait loop in BillingManager.purchase, which then treats the
        // purchase page as closed.
        host.pending = false;
      }
      return true;
    } else {
      return super.onKeyUp(keyCode, keyevent);
    }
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
