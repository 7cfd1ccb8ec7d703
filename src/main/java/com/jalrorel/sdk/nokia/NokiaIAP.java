package com.jalrorel.sdk.nokia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.license.android.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NokiaIAP implements ServiceConnection {

	/**
	 * Listener for billing events reported by NokiaIAP.
	 */
	public static interface StateListener {
		void onError(String skuid, Error error);
		void onInited(boolean res);
		void onPurchase(String skuid);
		void onRefund(String skuid);
	}

	/**
	 * The Error object is used for onError callback.
	 * It carries the response code and its description.
	 */
	public final static class Error {
		private int code;		
		private String message;
		
		
		private Error(int code, String message) {
			this.code = code;
			if (message != null)
				this.message = message;
			else
				this.message = describeCode(code);
		}

		private Error(int code) {
			this(code, null);
		}
		
		public int getCode() { return code; }
		public String getMessage() { return message; }
		/**
		 * True only for the user-canceled code, which has no description.
		 */
		public boolean isUserCanceled() { return (code==IAB_RESULT_USER_CANCELED); } 
		
        @Override
        public String toString() {
        	return "Error (" + getCode() + " / " + getMessage() + ")";
        }

        
        /**
         * Returns null for any code not listed here.
         */
        private String describeCode(int code)
        {
        	String d = null;
        	switch (code) {
        		case IAB_RESULT_BILLING_UNAVAILABLE:
                d = "This billing API version is not supported for the type requested or billing is otherwise impossible (for example, there is no SIM card inserted).";
                break;
        	case  IAB_RESULT_ITEM_UNAVAILABLE       :
        		d = "Requested ProductID is not available for purchase.";
        		break;
        	case  IAB_RESULT_DEVELOPER_ERROR        :
        		d = "Invalid arguments provided to the API.";
        		break;
        	case  IAB_RESULT_ERROR                  :
        		d = "Fatal error during the API action.";
        		break;
        	case  IAB_RESULT_ITEM_ALREADY_OWNED     :
        		d = "Failure to purchase since item is already owned.";
        		break;
        	case  IAB_RESULT_ITEM_NOT_OWNED         :
        		d = "Failure to consume since item is not owned.";
        		break;
        	case IAB_RESULT_NO_SIM:
        		d = "Billing is not available, because there is no SIM card inserted.";
        		break;
        	}
        	return d;
        }

        
	}

	public static enum PurchaseResponseCode { 
		/** Purchase request has succeeded and the StateListener will be informed about the result. */
		OK,
		/** Purchase request failed immediately because provided productId is empty. */
		PRODUCT_NOT_SUPPORTED,
		/** Purchase request failed immediately, because NokiaIAP is not fully inited. */
		NOT_INITED,
		/** Purchase request failed immediately, for a reason other than provided productId is unknown or NokiaIAP is not fully inited. */
		GENERAL_ERROR };


	/**
	 * Shared-preferences file name; savePurchasedProducts also uses it as the key inside that
	 * file.
	 */
	private final static String PREFS_NAME = new String(new byte[] { 57,78,75,65,95,82,85,121,55,82,115,56,48,57,57 });

	private static NokiaIAP instance = null;

	Activity activity = null;
	StateListener listener = null;
	INokiaIAPService service = null;
	final Vector<String> purchasedProducts = new Vector<String>();
	Hashtable<String,Boolean> products = null;

	private boolean bound = false;
	boolean inited = false;

	boolean debug = false;

	private NokiaIAP() { }

	/**
	 * Lazily created process-wide singleton; synchronized so concurrent first calls share one
	 * instance.
	 */
	public static synchronized NokiaIAP getInstance() {
		if (instance == null)
			instance = new NokiaIAP();
		return instance;
	}

	/** Inits the billing service. Returns immediately after binding the service, 
	 * actual initialization is asynchronous.
	 * StateListener will inform if Billing was initialized successfully.
	 * @param prds mapping of SKU/itemID to boolean flag, true meaning consumable product
	 * @param activity activity used to bind the service and store purchases
	 * @param listener listener for billing events
	 * @param debug true to enable debug output
	 * @return true if the billing service was bound
	 */
	public synchronized boolean init(Hashtable<String,Boolean> prds, Activity activity, StateListener listener, boolean debug) {
		// initialize state
		if (prds == null)
			throw new NullPointerException("N_B null prdcts");
		// All three arguments are required and stored before any binding, so a null fails fast
		// with no partial state change.
		if (activity == null)
			throw new NullPointerException("N_B null cntxt");
		if (listener == null)
			throw new NullPointerException("N_B null lst");
		products = prds;
		this.activity = activity;
		this.listener = listener;
		this.debug = debug;
		
		// we allow N consecutive calls to init, remove binding if there was one
		if (bound) {
			// Calling init again is allowed: the previous binding is dropped first so only one
			// ServiceConnection stays bound.
			try {
				deinit();
			}
			catch (Exception ex) { ex.printStackTrace(); }
		}

		if (isDebug()) {
			System.out.println("N_B NokiaIAP init() PRODUCTS:");
			for (Enumeration<String> e=prds.keys(); e.hasMoreElements(); ) {
				String k = e.nextElement();
				Boolean v = prds.get(k);
				System.out.println("N_B ... '" + k + "' => " + v.booleanValue());
			}
		}
		
		// Load saved purchases
		loadPurchasedProducts();
		// Registered after deinit, which removes it, so repeated init calls leave a single
		// registration.
		HCApplication.addListener(activityEventListener);

		// Bind IInAppBillingService
		try {
			Intent intent = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND");
			intent.setPackage("com.nokia.payment.iapenabler");
			// Binding is asynchronous; true here means only that binding was requested. Purchases
			// stay refused until inited is set.
			bound = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}
		catch (Exception x) {
			// Binding failed; reported through the return value.
			x.printStackTrace();
		}

		return bound;
	}

	
	/** Unbinds the billing service if it is bound.
	 */
	public synchronized void deinit() {
		if (isDebug()) System.out.println("N_B deinit() bBinded=" + bound);
		// The activity listener is removed even when no binding exists, so deinit is safe to call
		// at any time.
		HCApplication.removeListener(activityEventListener);
		if (bound) {
			bound = false;
			activity.unbindService(this);
			Thread.yield();
		}
	}
	

	/** Tries to issue a purchase request to the billing service.
	 * This will return either OK code or a failure code.
	 * If return code is OK, StateListener will get informed about actual purchase result.
	 * @param sku
	 * @return PurchaseResponseCode
	 */
	public synchronized PurchaseResponseCode purchase(String sku) {
		if (isDebug()) System.out.println("N_B purchase(" + sku + ")");
		PurchaseResponseCode code = PurchaseResponseCode.GENERAL_ERROR;
		// OK only means a LaunchPurchaseThread was started; the outcome arrives later through the
		// StateListener.
		if (!inited)
			code = PurchaseResponseCode.NOT_INITED;
		else
		if (sku == null || sku.length() == 0)
			code = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		else {
			launchPurchase(sku);
			code = PurchaseResponseCode.OK;
		}
		return code;
	}
	
	
	/**
	 * Queries the billing service for purchased products.
	 * This method is asynchronous. It will update the purchases database and will call 
	 * StateListener functions.
	 */
	public void requestPurchases() {
		// Does nothing before initialization; the sync runs on its own thread because the service
		// call blocks.
		if (inited) {
			new RequestPurchasesThread(this).start();
			Thread.yield();
		}
	}
	
	
	/**
	 * Returns the debug state.
	 * @return true if debug output is enabled, false otherwise
	 */
	public final boolean isDebug() {
		return debug;
	}
	
	
	/** 
	 * Call this method from activity in onActivityResult() callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with this request code is handled, so a canceled or foreign result
		// produces no listener callback.
		if (inited && bound && requestCode == RC_REQUEST && resultCode == Activity.RESULT_OK) {
			try {
				handlePurchaseResult(data);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}


	/** Registered with HCApplication by init and removed by deinit; hands activity results on. */
	private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			NokiaIAP.this.onActivityResult(requestCode, resultCode, data);
		}
	};

	final INokiaIAPService getService() { return service; }

	
	
	
	/**
	 * Request code this class accepts in onActivityResult; results with any other code are
	 * ignored.
	 */
	final static int RC_REQUEST = 1331;


	
	final void handlePurchaseResult(Intent data) {
		try {
			if (isDebug()) System.out.println("N_B onPurchseResult(" + data + ")");
	
			int rc = data.getIntExtra("RESPONSE_CODE", -1);
			System.out.println("N_B oPR rc=" + rc);
			Purchase p = null;
			String sku = null; 
			try {
				// A missing or unparsable purchase payload leaves p or sku null; the response code
				// below decides how that is reported.
				p = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
				sku = p.getProductId();
			}
			catch (Exception x) {
				// you can ignore this
				x.printStackTrace();
			}
			if (IAB_RESULT_OK == rc) {
				if (p == null)
					notifyError(null, ERROR_IAPENABLER_PURCHASE_DATA_NULL);
				else
				if (sku == null || sku.length() == 0)
					notifyError(null, ERROR_IAPENABLER_PRODUCT_ID_NULL);
				else
					processPurchase(p);
			}
			else
			if (IAB_RESULT_ITEM_ALREADY_OWNED == rc) {
				// Clear all previous purchase info and perform a restoreTransactions
				clearPurchasedProducts2();				
				// The stored list is emptied and rebuilt from the service's own record instead of
				// trusting the local copy.
				requestPurchases();
			}
			else 
				notifyError(sku,rc);
		}
		catch (Exception x) {
			System.out.println("N_B exc1");
			x.printStackTrace();
		}
	}
	

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		System.out.println("N_B oSC");
		// Finish the connection setup on a separate thread.
		new ServiceConnectedThread(this, service).start();
		// Runs on the main thread; the setup is handed off so this callback returns quickly.
		SystemClock.sleep(10); // Give the thread a chance to start.
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the stub is dropped; bound keeps its value, so deinit still unbinds.
		this.service = null;
	}

	
	private final void launchPurchase(String sku) {
		new LaunchPurchaseThread(this, sku).start();
		Thread.yield();
	}

	
	private final void notifyError(String sku, int rc) {
		try {
			// Codes without a description, such as the user-canceled code, give an Error with a
			// null message.
			Error err = new Error(rc);
			listener.onError(sku, err);
		}
		catch (Exception x) {
			// you can ignore this
			x.printStackTrace();
		}
	}
	
	
	private final void processPurchase(Purchase p) {
		// Process the purchase on a separate thread.
		new ProcessPurchaseThread(this, p).start();
		Thread.yield();
	}

	
	final void savePurchasedProducts() {
		synchronized(purchasedProducts) {
			try
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bos);
				// Format: an int count, then one writeUTF per sku, Base64-encoded. For skus "a"
				// and "bc": 4 + 3 + 4 = 11 bytes.
				dos.writeInt(purchasedProducts.size());
				for (int i=0;i<purchasedProducts.size();i++)
					dos.writeUTF(purchasedProducts.elementAt(i));
				String data = new String(Base64Coder.encode(bos.toByteArray()));
				SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
				editor.putString(PREFS_NAME, data);
				editor.commit();
			}
			catch (Exception x)
			{
				if (isDebug()) System.out.println("N_B ssp err");
				x.printStackTrace();
			}
		}
	}

	/**
	 * The list is cleared first; if decoding fails partway, entries read before the failure remain
	 * and the error is swallowed.
	 */
	private final void loadPurchasedProducts() {
		synchronized(purchasedProducts) {
			try
			{
				purchasedProducts.clear();
				String stored = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_NAME, null);
				if (stored != null) {
					byte[] decoded = Base64Coder.decode(stored);
					if (decoded != null && decoded.length > 0) {
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decoded));
						int count = dis.readInt();
						for (int i=0;i<count;i++)
							purchasedProducts.addElement(dis.readUTF());
					}
				}
			}
			catch (Exception x)
			{
				if (isDebug()) System.out.println("N_B lpp err");
			}
		}
	}
	
	
	
	
	/**
	 * Persists the empty list at once so a restart before the re-sync does not restore stale
	 * entries.
	 */
	private final void clearPurchasedProducts2() {
		synchronized(purchasedProducts) {
			if (isDebug()) System.out.println("N_B clearPurchasedProducts()");
			purchasedProducts.clear();
			savePurchasedProducts();
		}
	}

	

	final void recordPurchase(Purchase p) {
		synchronized(purchasedProducts) {
			try 
			{
				String sku = p.getProductId();
				// Added without a contains check, so recording the same sku twice stores it twice.
				purchasedProducts.add(sku);
				listener.onPurchase(sku);
			}
			catch (Exception e) {
				System.out.println("N_B pNCP() exc=" + e);
				e.printStackTrace();
			}
			finally {
				// Saved even when the listener throws, so the recorded purchase is not lost.
				savePurchasedProducts();
			}
		}
	}
	
	
	
	/**
	 * Does nothing when not bound. A consumed item is reported but never added to
	 * purchasedProducts.
	 */
	final void processConsumablePurchase2(Purchase p, boolean bNotifyOnError) {
		if (bound)
		do { // not a loop
			if (isDebug()) System.out.println("N_B processConsumablePurchase(" + p + ", " + bNotifyOnError + ")");
			Error err = null;
			try {
				// A nonzero result is turned into an Error; it reaches the listener only when
				// bNotifyOnError is true.
				int res = service.consumePurchase(3, activity.getPackageName(), p.getProductId(), p.getToken());
        if (isDebug()) System.out.println("N_B ...processConsumablePurchase() consumePurchase res=" + res);
				if (res != 0)
					err = new Error(res);
			}
			catch (Exception x) {
        if (isDebug()) System.out.println("N_B ...processConsumablePurchase e: " + x);
				x.printStackTrace();
				err = new Error(ERROR_IAPENABLER_PRODUCT_ID_NULL);
			}
      if (isDebug()) System.out.println("N_B ...processConsumablePurchase() error=" + err);
			if (err != null) {
				if (bNotifyOnError)
				try {
					listener.onError(p.getProductId(), err);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
				try {
					listener.onPurchase(p.getProductId());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
		} while(false);
	}
	
	/**
	 * Returns the product's flag from the init map, which init documents as true for consumable;
	 * an unknown or null sku gives false.
	 */
	boolean isProductSupported(String sku) {
		boolean r = false;
		try {
			r = products.get(sku).booleanValue();
		}
		catch (Exception x) { ; }
		return r;
	}
	
	// ----------------------------------------------------
	
	private static final int ERROR_IAPENABLER_PURCHASE_DATA_NULL = 101;
	private static final int ERROR_IAPENABLER_PRODUCT_ID_NULL    = 102;
	
	private static final int IAB_RESULT_OK                       = 0;
	private static final int IAB_RESULT_USER_CANCELED            = 1;
	private static final int IAB_RESULT_BILLING_UNAVAILABLE      = 3;
	private static final int IAB_RESULT_ITEM_UNAVAILABLE         = 4;
	private static final int IAB_RESULT_DEVELOPER_ERROR          = 5;
	private static final int IAB_RESULT_ERROR                    = 6;
	private static final int IAB_RESULT_ITEM_ALREADY_OWNED       = 7;
	private static final int IAB_RESULT_ITEM_NOT_OWNED           = 8;
	private static final int IAB_RESULT_NO_SIM                   = 9;
	
}
