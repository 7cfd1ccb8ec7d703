/*
 * Connects the GooglePlayIAP singleton to the shared purchase interface. start reads the game id,
 * verification URL, online-verify error text and a SKU-to-consumable table from the tagged
 * additionalParams. It then initializes GooglePlayIAP with those values, the public key and this
 * object as state listener, and registers an activity-result forwarder with HCApplication; stop
 * deinitializes and unregisters. enabled is set true in start and then replaced by onInited, and
 * addPurchase proceeds only while it is true. Callbacks become IPurchaseEventListener events
 * tagged ABILLING_TYPE_GOOGLEPLAY.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.google.GooglePlayIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePlayPurchaseManager
        implements
        IPurchaseManager
        , GooglePlayIAP.StateListener
{
    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * Set to true by start and overwritten by onInited with the init outcome; isStarted and
     * addPurchase read it.
     */
    private boolean enabled = false;
    private static final boolean DEBUG = false;

    private static final byte[] obfuscatedKey = new byte[]
    {
            (byte) 'P', (byte) 'L', (byte)'A', (byte)'C', (byte)'E', (byte)'H', (byte)'O', (byte)'L'
            , (byte)'D', (byte)'E', (byte)'R',
    };

    @Override
    public boolean start(IPurchaseEventListener listener, String googlePlayPublicKey, String additionalParams)
    {
        // The public key and the listener are required. Missing additionalParams is only logged,
        // and parsing then yields null text values and an empty consumables table.
        if( googlePlayPublicKey == null || googlePlayPublicKey.length() == 0 )
        {
            Log.e( this.getClass().getName(), "Start failed. The billing key argument is EMPTY but GooglePlay requires it" );
            return false;
        }

        if( listener == null )
        {
            Log.e( this.getClass().getName(), "Start failed. listener == null" );
            return false;
        }

        if( additionalParams == null  || additionalParams.length() == 0 )
        {
            Log.e( this.getClass().getName(), "Possible error! need additionalParams!" );
        }

        // Set before init so isStarted is true at once; onInited replaces it with the real result.
        enabled = true;

        this.purchaseEventListener = listener;
        strOVError = parseOVErrorText(additionalParams);
        final String gameId = parseGameId(additionalParams);
        final String verifyUrl = parseVerifyUrl(additionalParams);
        final Hashtable<String, Boolean> prdcs = parseConsumables(additionalParams);

        GooglePlayIAP.getInstance().init(
            prdcs
            , HCApplication.getInstance()
            , googlePlayPublicKey
            , this
            , DEBUG
            , gameId
            , verifyUrl
        );

        // From here until stop, HCApplication's activity results reach GooglePlayIAP through
        // activityEventListener.
        HCApplication.addListener(activityEventListener);

        // start returns true regardless of whether the later init succeeds.
        SystemClock.sleep( 10L );

        return true;
    }

    @Override
    public void stop()
    {
        GooglePlayIAP.getInstance().deinit();
        HCApplication.removeListener( activityEventListener );
    }

    @Override
    public boolean isStarted()
    {
        return enabled;
    }

    @Override
    public boolean addPurchase( String itemname, int quantity, String extra )
    {
        boolean result = false;
        if( !enabled )
        {
            Log.e( "GooglePlayPurchaseManager", "addPurchase failed. not enabled!" );
        }
        else if( itemname != null && itemname.length() > 0 )
        {
            try
            {
                // extra is passed through as the developer payload, and quantity is ignored. A
                // non-success code is logged and an exception is printed, and both return false.
                final GooglePlayIAP.PurchaseResponseCode res = GooglePlayIAP.getInstance().purchase( itemname, extra );
                if( res.isSuccess() )
                {
                    result = true;
                }else{
                	Log.e( this.getClass().getName(), "GPPM error: " + res );
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void finishTransaction( Object data )
    {
    }

    @Override
    public void onInited(boolean success)
    {
        // A failed init sets enabled to false, so addPurchase refuses later calls.
        enabled = success;
	}

    @Override
    public void onPurchase(String productId, String payload)
    {
    	// The payload from GooglePlayIAP goes in the last argument, which IPurchaseEventListener
    	// names signature, while payloadData stays null.
    	purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_GOOGLEPLAY, productId, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, payload);
	}

    @Override
    public void onRefund(String productId)
    {
    	purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_GOOGLEPLAY, productId, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null );
	}

    @Override
    public void onError(String productId, GooglePlayIAP.Error error)
    {
    	// The state defaults to FAILED and becomes FAILED_VERIFY only when a non-null error
    	// reports that online verification failed.
    	int errCode = Const.ABILLING_PURCHASE_STATE_FAILED;
    	
    	if( error != null )
    	{
	    	if( error.isOnlineVerifyFailed() )
	    	{
	    		errCode = Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY;
	    	}
    	}
	    
    	purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_GOOGLEPLAY, productId, 1, errCode, null, null );
	}

    @Override
    public void onGotSkuDetails(GooglePlayIAP.ProductInfo[] productsInfo)
    {
        // Each record is sku, price, name and description joined by FIELD_DELIM and ended by
        // REC_DELIM. Null fields become empty and null entries are skipped; a null array still
        // delivers an empty string.
        String skuDetailsString = "";
        
        if( productsInfo != null )
		{
        	GooglePlayIAP.ProductInfo info;
			for( int i = 0; i < productsInfo.length; i++ )
			{
				info = productsInfo[i];
				if( info != null )
				{
					String tmp = "";
					tmp += ( info.sku == null )?( "" ):( info.sku );	tmp += IPurchaseEventListener.FIELD_DELIM;
					tmp += ( info.price == null )?( "" ):( info.price );tmp += IPurchaseEventListener.FIELD_DELIM;
					tmp += ( info.name == null )?( "" ):( info.name );	tmp += IPurchaseEventListener.FIELD_DELIM;
					tmp += ( info.description == null )?( "" ):( info.description );
					tmp += IPurchaseEventListener.REC_DELIM;
					skuDetailsString += tmp;
				}
			}
		}
		purchaseEventListener.handleSkuDetails( Const.ABILLING_TYPE_GOOGLEPLAY, skuDetailsString );
	}

    /**
     * Added in start and removed in stop; passes every activity result it receives to
     * GooglePlayIAP unchanged.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener()
    {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            GooglePlayIAP.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    };

    private String strOVError = null;
	
	/**
	 * Returns the text between "<name>--BEGIN" and "<name>--END", for example "42" from
	 * "GID--BEGIN42GID--END". The group is greedy within a single line, and the method returns
	 * null on empty arguments, no match or a regex error.
	 */
	private final String getParamValue(final String addParams, final String paramName) {
		String result = null;
		if(addParams != null && addParams.length() > 0 && paramName != null && paramName.length() > 0){
			try{
				final String strPattern = paramName + "--BEGIN(.*)" + paramName + "--END";
				Pattern pat = Pattern.compile(strPattern);
				Matcher m = pat.matcher(addParams);
		        if(m.find()) {
		        	result = m.group(1);
		        }
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

        return result;
	}
	
	private final String parseGameId(final String addParams){
		return getParamValue(addParams, "GID");
	}
	
	private final String parseVerifyUrl(final String addParams){
		return getParamValue(addParams, "VRFYURL");
	}
	
	private final String parseOVErrorText(final String addParams){
		return getParamValue(addParams, "ONLN_VRF_ER");
	}
	
	/**
	 * Example: "Prd1=1;Prd2=0" maps Prd1 to true and Prd2 to false. Entries that are not exactly
	 * SKU=flag with a non-empty SKU are skipped, and a repeated SKU keeps its last value.
	 */
	private final Hashtable<String, Boolean> parseConsumables(final String addParams) {
		String prdcs;
		Hashtable<String, Boolean> cons = new Hashtable<String, Boolean>(); 
		prdcs = getParamValue(addParams, "PRDCTS");
		if(prdcs != null && prdcs.length() > 0){
			try{
				String[] prdArr = null;
				prdArr = prdcs.split(";"); // Prd1=1;Prd2=0;Prd3=0;Prd4=1;
				
				for(String s : prdArr){
					String[] splt = s.split("=");
					if( splt != null && splt.length == 2 && splt[0] != null && splt[0].length() > 0 ){
						String sku = splt[0];
						boolean consumable = false;
						try {
							consumable = "1".equals(splt[1]);
						} catch (Exception ex){}
						cons.put(sku,consumable);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return cons;
	}
}
