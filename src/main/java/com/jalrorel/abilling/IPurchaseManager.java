/*
 * Common contract for each store manager: start with listener, key and params, then purchase, then
 * stop.
 */
package com.jalrorel.abilling;

public interface IPurchaseManager
{
	boolean start( IPurchaseEventListener listener, String filenamePublicKey, String additionalParams );
	void stop();
	boolean isStarted();
	boolean addPurchase( String sku, int quantity, String developerPayload );
	void finishTransaction( Object data );
}
