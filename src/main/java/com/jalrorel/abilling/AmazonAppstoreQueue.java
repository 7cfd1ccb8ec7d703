package com.jalrorel.abilling;

import android.content.Context;

import com.jalrorel.sdk.android.HCApplication;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Amazon results on their way to the callback: the sku of each pending purchase request, and the
 * product records (sku, status, transaction status) until invokeCallback hands them on. Records that
 * no callback took are saved per user and handed on after the next init for that user.
 */
public class AmazonAppstoreQueue
{
	public static class ProductInfo
	{
		public String sku, price, name, description;
	}

	/**
	 * Status 0 with transaction status 3 means purchased.
	 */
	public interface Callback
	{
		void onPurchaseResponse( String sku, int status, int transactionStatus );
		void onGotProductsDetails( ProductInfo[] productsInfo );
	}

	private static final String PREFS_NAME = "AmazonAppstoreQueue";

	/**
	 * Maps requestId to sku. Hashtable's own locking covers put and remove without the queue's
	 * lock.
	 */
	private final Hashtable<String, String> requests = new Hashtable<String, String>();
	/** Each record is "sku\tstatus\ttransactionStatus". */
	private final Vector<String> products = new Vector<String>();
	/**
	 * setCallback is unsynchronised, so volatile makes a newly set callback visible to the locked
	 * methods.
	 */
	private volatile Callback callback = null;
	private String userId = null;

	public void setCallback( Callback callback )
	{
		this.callback = callback;
	}

	public synchronized void init( String userId )
	{
		this.userId = userId;
		// One user's records are joined by newlines. A missing entry splits to a single empty
		// record, which is skipped. Records already queued stay.
		for( String record : HCApplication.getInstance().getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ).getString( userId, "" ).split( "\n" ) )
		{
			if( record.length() > 0 )
			{
				products.addElement( record );
			}
		}
	}

	public synchronized void save()
	{
		if( userId != null )
		{
			StringBuilder records = new StringBuilder();
			for( String record : products )
			{
				records.append( record ).append( '\n' );
			}
			// Stores the records not yet handed on, replacing the user's earlier list. Before init
			// no user is known and nothing is saved.
			HCApplication.getInstance().getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ).edit().putString( userId, records.toString() ).commit();
		}
	}

	public void addRequest( String requestId, String sku )
	{
		requests.put( requestId, sku );
	}

	/**
	 * A request is answered once, so its entry goes.
	 */
	public String lookupRequest( String requestId )
	{
		return requests.remove( requestId );
	}

	public synchronized void addProduct( String sku, int status, int transactionStatus )
	{
		// For example, sku "coins", status 0 and transaction status 3 give "coins\t0\t3".
		products.addElement( sku + "\t" + status + "\t" + transactionStatus );
	}

	public synchronized void invokeCallback()
	{
		// Without a callback the records stay queued for a later call or save.
		if( callback != null )
		{
			while( !products.isEmpty() )
			{
				// Each record is removed before its callback runs, so it is handed on at most
				// once.
				String[] fields = products.remove( 0 ).split( "\t" );
				callback.onPurchaseResponse( fields[0], Integer.parseInt( fields[1] ), Integer.parseInt( fields[2] ) );
			}
		}
	}

	public void invokeProductsInfoCallback( ProductInfo[] productsInfo )
	{
		if( callback != null )
		{
			callback.onGotProductsDetails( productsInfo );
		}
	}
}
