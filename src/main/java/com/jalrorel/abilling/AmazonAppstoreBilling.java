package com.jalrorel.abilling;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.jalrorel.sdk.android.HCApplication;

/**
 * Static facade over the one AmazonAppstoreObserver: onCreate starts an observer on the running
 * activity, getAmazonAppstoreBilling hands it the callback, onDestroy stops it. Result codes are 3
 * for success and 2 otherwise.
 */
public class AmazonAppstoreBilling
{
	static final int RESULT_SUCCESSFUL = 3;
	static final int RESULT_FAILED     = 2;

	private static final AmazonAppstoreBilling billing = new AmazonAppstoreBilling();
	private static AmazonAppstoreObserver observer = null;

	public static void onCreate( String[] productSKUs )
	{
		// Each call replaces the observer; the earlier one is not deinitialised here.
		observer = new AmazonAppstoreObserver( HCApplication.getInstance() );
		observer.init( productSKUs );
	}

	public static AmazonAppstoreBilling getAmazonAppstoreBilling( AmazonAppstoreQueue.Callback callback )
	{
		// Before onCreate, observer is null and this throws NullPointerException.
		observer.setCallback( callback );
		return billing;
	}

	public static void onDestroy()
	{
		// Without onCreate there is nothing to stop. The reference is kept, so isSupported stays
		// true.
		if( observer != null )
		{
			observer.deinit();
		}
	}

	/**
	 * True once onCreate has set up an observer; it stays true after onDestroy.
	 */
	public static boolean isSupported()
	{
		return observer != null;
	}

	/**
	 * Passes the purchase on while the observer is initialised; when the store took the request,
	 * the result arrives through the callback.
	 */
	public int purchase( String sku )
	{
		// Before onCreate this throws too. Success only means the request went out.
		if( !observer.isInit() || !observer.purchase( sku ) )
		{
			return RESULT_FAILED;
		}
		return RESULT_SUCCESSFUL;
	}

	/**
	 * All three overloads map only SUCCESSFUL to 3; every other status, null included, gives 2.
	 */
	public static int getResult( GetUserIdResponse.GetUserIdRequestStatus status )
	{
		return ( status == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL ) ? RESULT_SUCCESSFUL : RESULT_FAILED;
	}

	public static int getResult( PurchaseResponse.PurchaseRequestStatus status )
	{
		return ( status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL ) ? RESULT_SUCCESSFUL : RESULT_FAILED;
	}

	public static int getResult( PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status )
	{
		return ( status == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL ) ? RESULT_SUCCESSFUL : RESULT_FAILED;
	}
}
