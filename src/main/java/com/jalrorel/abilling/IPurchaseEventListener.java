package com.jalrorel.abilling;

public interface IPurchaseEventListener
{
	final static String TAG_TAG = "TAG";
	/**
	 * Both delimiters separate the fields and records of the sku details string, so sku data must
	 * not contain them.
	 */
	public final static String REC_DELIM = "__RECDLM2014__";
	public final static String FIELD_DELIM = "__FDLM2014__";
	
	/**
	 * All managers shown report count 1 whatever quantity was requested.
	 */
	public void handlePurchaseEvent( int purchaseType, String itemname , int count, int purchaseState, Object payloadData, String signature );
	public void handleSkuDetails( int purchaseType, String skuDetailsString ); // sku - название товара, price - цена, name - короткий текст, description - длинное описание 
}
