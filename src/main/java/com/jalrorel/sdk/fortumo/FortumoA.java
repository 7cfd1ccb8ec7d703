/*
 * Activity that runs a single payment for the Product passed in its launch intent, then closes
 * itself once an outcome arrives. onStart begins the payment the first time it runs and registers
 * the activity with FortumoBase, so events recorded there reach onProductEvent. The canceled,
 * failed, success and alternative-method callbacks, and a matching purchased event, all end in
 * finishOnce, which calls finish at most once.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

public class FortumoA extends PaymentActivity
{
    /**
     * Read from the "prdct" extra that FortumoBase.purchase puts on the intent; if the extra is
     * missing it stays null, and startPayment then closes the activity.
     */
    private FortumoBase.Product product = null;
    
    private boolean verbose = false;
    private boolean started = false;
    private boolean finished = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onCreate("+savedInstanceState+")");
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        product = intent.getParcelableExtra("prdct");
        verbose = intent.getBooleanExtra("vrbs", false);
    }

    @Override
    protected void onDestroy()
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onDestroy()");
        super.onDestroy();
        FortumoBase.setActivity(null);
    }

    @Override
    protected void onStart()
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onStart()");
        super.onStart();
        // onStart runs again each time the activity returns to the foreground, so this flag keeps
        // a second payment from starting in the same instance.
        if (!started)
        {
            started = true;
            startPayment();
        }
    }

    protected void onPaymentCanceled(PaymentResponse paymentResponse)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onPaymentCanceled("+paymentResponse+")");
        finishOnce();
    }

    protected void onPaymentFailed(PaymentResponse paymentResponse)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onPaymentFailed("+paymentResponse+")");
        finishOnce();
    }

    /**
     * A pending payment leaves the activity open; a later callback or recorded event closes it.
     */
    protected void onPaymentPending(PaymentResponse paymentResponse)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onPaymentPending("+paymentResponse+")");
    }

    protected void onPaymentSuccess(PaymentResponse paymentResponse)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onPaymentSuccess("+paymentResponse+")");
        finishOnce();
    }

    protected void onUseAlternativePaymentMethod(PaymentResponse paymentResponse)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onUseAlternativePaymentMethod("+paymentResponse+")");
        finishOnce();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onActivityResult("+requestCode+", "+responseCode+", "+data+")");
        super.onActivityResult(requestCode, responseCode, data);
    }
    
    /**
     * Called from FortumoBase.recordEvent for each recorded event, possibly from the background
     * restore thread; closes the activity only when the id matches this product and the status
     * equals STATUS_PURCHASED.
     */
    final void onProductEvent(String productId, int billingStatus)
    {
        if (verbose) Log.v("_fortumoA_", "FortumoA.onReceiverEvent("+productId+", "+billingStatus+")");
        if (product!=null && productId!=null && productId.equals(product.id) &&
            billingStatus==FortumoBase.STATUS_PURCHASED) finishOnce();
    }
    
    private final void startPayment()
    {
        try
        {
            if (product==null) throw new RuntimeException("FortumoA null product");
            
            // Registered before the payment starts so events recorded while it runs are forwarded
            // here; onDestroy clears it again.
            FortumoBase.setActivity(this);
            
            PaymentRequest.PaymentRequestBuilder requestBuilder = new PaymentRequest.PaymentRequestBuilder();
            
            requestBuilder.setService(product.id, product.secret);
            requestBuilder.setProductName(product.id);
            if (product.title!=null) requestBuilder.setDisplayString(product.title);
            // Consumable products request payment type 0, all others type 1.
            requestBuilder.setType(product.consumable ? 0 : 1);
            
            makePayment(requestBuilder.build());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            finishOnce();
        }
    }
    
    /**
     * Synchronized with the finished flag because a payment callback and an event from another
     * thread can both ask to close; finish runs once.
     */
    private final synchronized void finishOnce()
    {
        if (!finished)
        {
            finished = true;
            finish();
        }
    }
}
