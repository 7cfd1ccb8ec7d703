/*
 * Bridges the Amazon Appstore billing wrapper to the shared purchase interface. start splits a
 * comma-separated SKU list, passes it to AmazonAppstoreBilling.onCreate, then fetches the billing
 * instance with this object as its queue callback. That instance sits in a static field that stop
 * clears. addPurchase forwards a SKU to the instance, and the two callbacks turn purchase
 * responses and product details into IPurchaseEventListener calls, using the listener stored by
 * start.
 */
package com.jalrorel.abilling;

import android.util.Log;

class AmazonPurchaseManager implements AmazonAppstoreQueue.Callback, IPurchaseManager
{
	/**
	 * Static, so one billing instance is shared by every AmazonPurchaseManager; stop sets it back
	 * to null.
	 */
	private static AmazonAppstoreBilling amazonAppstoreBilling = null;
	/**
	 * Volatile, so the listener written in start is visible to callbacks that run on another
	 * thread.
	 */
	private volatile IPurchaseEventListener purchaseEventListener;

	@Override
	public boolean start( IPurchaseEventListener listener, String publicKey, String productList )
	{
		// A missing product list is only logged; start continues and passes a null SKU array to
		// onCreate.
		if( productList == null || productList.length() == 0 )
		{
			Log.e( this.getClass().getName(), "Possible error! need additionalParams!" );
		}
			
		if(listener == null)
		{
			Log.e( this.getClass().getName(), "Error! listener is null!" );
			return false;
		}
		
		String skulist[] = null;
		if( productList != null && productList.length() > 0 )
		{
			// Example: "gold,gems" becomes {"gold", "gems"}; nothing is trimmed, so spaces around
			// commas stay in the SKUs.
			skulist = productList.split(",");
		}
		
		purchaseEventListener = listener;
		AmazonAppstoreBilling.onCreate(skulist);
		amazonAppstoreBilling = AmazonAppstoreBilling.getAmazonAppstoreBilling( this );
		
		// The result comes from isSupported, not from whether getAmazonAppstoreBilling returned an
		// instance.
		return this.isStarted();
	}

	@Override
	public void stop()
	{
		Log.v( this.getClass().getName(), "stop" );
		AmazonAppstoreBilling.onDestroy();
		amazonAppstoreBilling = null;
	}

	@Override
	public boolean isStarted()
	{
		return AmazonAppstoreBilling.isSupported();
	}

	@Override
	public boolean addPurchase( String productId, int quantity, String developerPayload )
	{
		boolean started = false;
		if( productId == null )
		{
			Log.e( this.getClass().getName(), "addPurchase. The productId argument is null" );
		}
		else if( this.isStarted() )
		{
			if( amazonAppstoreBilling == null )
			{
				Log.e( this.getClass().getName(), "addPurchase. amazonAppstoreBilling is null" );
			}
			// quantity and developerPayload are not forwarded; only the SKU reaches purchase.
			final int result = ( amazonAppstoreBilling == null ) ? AmazonAppstoreBilling.RESULT_FAILED : amazonAppstoreBilling.purchase( productId );
			// Only RESULT_SUCCESSFUL counts as a started purchase; every other code returns
			// false.
			started = ( result == AmazonAppstoreBilling.RESULT_SUCCESSFUL );
		}
		else
		{
			Log.e( this.getClass().getName(), "Call addPurchase while purchase manager is not started" );
		}
		return started;
	}

	@Override
	public void finishTransaction( Object data )
	{
	}

	@Override
	public void onPurchaseResponse( final String sku, final int status, int transactionStatus) {
		Log.d( this.getClass().getName(), "onPurchaseResponse("+sku + ", " + status + ", " + transactionStatus +")");
		// Worked: status 0 with transactionStatus 3 reports PURCHASED. Status 0 with any other
		// transactionStatus reports FAILED, and so does any nonzero status. The count is always 1.
		if(status == 0){
			purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, sku, 1, transactionStatus == 3 ? Const.ABILLING_PURCHASE_STATE_PURCHASED : Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
		}else{
			purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
		}
	}

	@Override
	public void onGotProductsDetails(AmazonAppstoreQueue.ProductInfo[] productsInfo) {
		String skuDetailsString = "";

		Log.d( this.getClass().getName(), "onGotProductsDetails(" + productsInfo + ")");

		// Null entries are skipped, and a null array still delivers an empty string to the
		// listener.
		if( productsInfo != null )
		{
			AmazonAppstoreQueue.ProductInfo info;
			for( int i = 0; i < productsInfo.length; i++ )
			{
				info = productsInfo[i];
				if( info != null )
				{
					String tmp = "";
					// Each record is sku, price, name and description joined by FIELD_DELIM and
					// ended by REC_DELIM, with null fields turned into empty text; for example
					// "a", null, "N", null gives a, FD, FD, N, FD, RD.
					tmp += ( info.sku == null )?( "" ):( info.sku );	tmp += IPurchaseEventListener.FIELD_DELIM;
					tmp += ( info.price == null )?( "" ):( info.price );tmp += IPurchaseEventListener.FIELD_DELIM;
					tmp += ( info.name == null )?( "" ):( info.name );	tmp += IPurchaseEventListener.FIELD_DELIM;
					tmp += ( info.description == null )?( "" ):( info.description );
					tmp += IPurchaseEventListener.REC_DELIM;
					
					skuDetailsString += tmp;
				}
			}
		}
		
		Log.v( this.getClass().getName(), "  AmazonPurchaseManager.onGotProductsDetails, skuDetailsString='" + skuDetailsString + "'" );
		
		purchaseEventListener.handleSkuDetails( Const.ABILLING_TYPE_AMAZON, skuDetailsString );
	}
}
