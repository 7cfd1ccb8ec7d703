/*
 * Defines the billing-type and purchase-state codes that the managers pass to
 * IPurchaseEventListener. It also provides a sleep helper that swallows exceptions and a loader
 * that reads id/string pairs from an app asset.
 */
package com.jalrorel.abilling;

import com.jalrorel.sdk.android.HCApplication;

import java.io.DataInputStream;
import java.util.Hashtable;

public class Const
{
	public static final int ABILLING_TYPE_UNKNOWN    = 0;
	public static final int ABILLING_TYPE_SMS        = 1;
	public static final int ABILLING_TYPE_SAMSUNG    = 2;
	public static final int ABILLING_TYPE_AMAZON     = 3;
	public static final int ABILLING_TYPE_GOOGLEPLAY = 4;
	public static final int ABILLING_TYPE_NOKIA      = 5;
	public static final int ABILLING_TYPE_OPENIAB    = 6;
	public static final int ABILLING_TYPE_BAZAAR     = 7;
	public static final int ABILLING_TYPE_FORTUMO    = 8;
    
	public static final int ABILLING_PURCHASE_STATE_PURSCHASING = 0;
	public static final int ABILLING_PURCHASE_STATE_PURCHASED   = 1;
	public static final int ABILLING_PURCHASE_STATE_FAILED      = 2;
	public static final int ABILLING_PURCHASE_STATE_RESTORED    = 3;
	public static final int ABILLING_PURCHASE_STATE_REFUNDED    = 4;
	public static final int ABILLING_PURCHASE_STATE_FAILED_VERIFY = 5;
	    
	/**
	 * An interruption or any other exception is swallowed, so the sleep can end early without
	 * notice.
	 */
	public static void sleep(long ms) {try {Thread.sleep(ms);} catch (Exception ex){} }
	
	/**
	 * Reads records written in DataOutputStream.writeUTF form until available() reports no bytes
	 * left; for example, with ':' the record "ID1: Hello" maps "ID1" to "Hello". A record with no
	 * separator throws. That exception, a missing asset, or any other exception ends reading
	 * silently and returns the pairs read so far. A later duplicate id overwrites the earlier one.
	 */
	public static Hashtable<String, String> loadStringManager( final String resName, final char valSeparator ) 
	{
		Hashtable<String, String> strings = new Hashtable<String, String>();					

		DataInputStream in = null;
		try{
			in = new DataInputStream( HCApplication.getInstance().getAssets().open( resName ));
			while( in.available() > 0 ) {
				String record = in.readUTF();
				int index = record.indexOf(valSeparator); // разделитель отделяет id сообщения от самой его строки
				strings.put(record.substring(0, index), record.substring(index+2, record.length())); // разделитель и следующий за ним символ пропускаются
			}							
		}
		catch(Exception e) {
		}
		finally
		{
			// Closes the stream on both the normal path and the failure path; a close failure is
			// ignored.
			if( in != null )
			{
				try{ in.close(); }catch (Exception e1) {}
			}
		}
		
		return strings;				
	}
}
