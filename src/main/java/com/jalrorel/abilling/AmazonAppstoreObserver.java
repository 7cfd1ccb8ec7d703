/*
 * Connects the game to the Amazon in-app purchasing library: it registers itself as the purchasing
 * observer, learns the user id, replays purchase updates from a saved offset, requests item data
 * for given SKUs and sends purchases on to an AmazonAppstoreQueue. Store callbacks are handed to
 * AsyncTasks that fill the queue and then invoke its callbacks. For each user, the updates table
 * keeps an offset and a fingerprint of the last purchase-updates page, and save/load keep it in a
 * private file so pages already seen are not replayed. purchase() refuses requests until
 * onSdkAvailable has run, and init() waits on a background thread for onGetUserIdResponse before
 * doing anything with the store.
 */
package com.jalrorel.abilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.jalrorel.sdk.android.HCApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AmazonAppstoreObserver extends BasePurchasingObserver {
	/**
	 * Lock shared by purchase() and OnPurchaseResponseTask, so a request id is added to the queue
	 * before any response can look it up.
	 */
	private final Object		SYNCH_REQUEST		= new Object();
	/**
	 * True between init() and deinit(); only reported by isInit().
	 */
	private volatile boolean	init				= false;
	/**
	 * Stays true while init's background thread waits for the user id.
	 */
	volatile boolean			bInitUserID			= false;
	/**
	 * Set by init() and cleared only in onGetUserIdResponse, which ends init's polling loop.
	 */
	volatile boolean			bGetUserID			= false;
	/**
	 * Set only by onSdkAvailable; until then purchase() returns false without contacting the
	 * store.
	 */
	private volatile boolean	bSupported			= false;
	/**
	 * Stays the empty string unless the user id request result maps to 3, in which case init shows
	 * a message and stops.
	 */
	java.lang.String			userId				= "";

	public static final int		DIALOG_AMAZON_MESSAGE		= 0;
	public static final int		DIALOG_AMAZON_PURCHASE		= 1;
	public static final int		DIALOG_AMAZON_WAITING		= 2;

	/**
	 * Keyed by user id; filled by load(), written by save(), and read by init() and
	 * isProcessedResponse().
	 */
	Hashtable<java.lang.String, PersistUpdate>	updates	= new Hashtable<java.lang.String, PersistUpdate>();

	private final static java.lang.String RMS_NAME			= "j681nfnl";
	
	private Dialog				progressDialog = null;
	/**
	 * Static handshake flag for showDialog: set by the caller, cleared by the UI runnable, spun on
	 * in between.
	 */
	static boolean				waitDialogInit = false;	

	AmazonAppstoreQueue	queue;

	public AmazonAppstoreObserver(Context context) {

		super(context);
		queue = new AmazonAppstoreQueue();
	}
	
	public void setCallback(AmazonAppstoreQueue.Callback callback) {
		queue.setCallback( callback );
	}

	/**
	 * Only registration and flag setup run on the calling thread; everything that needs the user
	 * id runs on a new thread so the caller is not blocked.
	 */
	public void init(final java.lang.String[] productSKUs) {
		android.util.Log.d("AmazonAppstoreObserver", "init(): ..." );
		
		PurchasingManager.registerObserver(this);
		bInitUserID = true;
		bGetUserID = true;
		init = true;

		new Thread() {
			public void run() {
				android.util.Log.d("AmazonAppstoreObserver", "init(): wait get userId..." );
				// Polls every 100 ms; the user id is requested only from onSdkAvailable, so this
				// loop ends only after both callbacks have arrived.
				while (bGetUserID) {
					android.os.SystemClock.sleep(100);
				}

				// Without a user id the queue is never initialised and no updates or item data are
				// requested.
				if (userId == null || userId.length() == 0) {
					bInitUserID = false;
					showDialog(DIALOG_AMAZON_MESSAGE,
							"Couldn't get user ID. Ingame purchases will be disabled!");
					Thread.yield();
					return;
				}

				bInitUserID = false;

				queue.init(userId);

				PersistUpdate update = null;
				// load() merges the saved file into updates; a saved entry with an offset resumes
				// the updates from there, otherwise they start from Offset.BEGINNING.
				load();
				if ((update = updates.get(userId)) != null && update.offset != null)
					;
				else
					update = new PersistUpdate(Offset.BEGINNING, null);

				android.util.Log.d("AmazonAppstoreObserver", "init(): initiatePurchaseUpdatesRequest(): " + update.offset.toString() );
				PurchasingManager.initiatePurchaseUpdatesRequest(update.offset);
				
				// Null and empty SKUs are dropped and duplicates collapse in the set, e.g. {"a",
				// "", null, "a"} becomes {"a"}; if none remain, no item data request is made.
				if( productSKUs != null && productSKUs.length > 0 ) {
					Set<String> productSKUSet = new HashSet<String>();
					for( int i = 0; i<productSKUs.length; i++ ) {
						if( productSKUs[i] != null && productSKUs[i].length() > 0 ) {
							productSKUSet.add( productSKUs[i] );
						}
					}
					
					if( productSKUSet.size() > 0 ) {
						PurchasingManager.initiateItemDataRequest( productSKUSet );
					}
				}
			};
		}.start();
	}

	public boolean isInit() {
		return init;
	}

	/**
	 * Saves the queue and the update table, so a later init() resumes updates from the stored
	 * offset.
	 */
	public void deinit() {
		init = false;
		queue.save();
		save();
	}

	/**
	 * Returns whether the request went to the store.
	 */
	public boolean purchase(java.lang.String sku) {
		// если билинг не поддерживается,
		// то запрос неуместен
		synchronized (SYNCH_REQUEST) {
			// The returned request id is stored with its SKU so OnPurchaseResponseTask can map the
			// response back to the product.
			if( bSupported ) {
				java.lang.String requestId = PurchasingManager
						.initiatePurchaseRequest(sku);
				queue.addRequest(requestId, sku);
				return true;
			} else  {				
				android.util.Log.e("AmazonAppstoreObserver", "purchase(" + sku + ") ERROR: billing is NOT supported! " );	
				return false;
			}
		}
	}

	/**
	 * Turns store item data into ProductInfo records on a background thread and always ends by
	 * calling the queue's products-info callback.
	 */
	private class OnItemDataResponseTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse... params) {
			final String logtag = "AmazonAppstoreObserver";

			AmazonAppstoreQueue.ProductInfo[] productsInfo = null;
			
			
			try {
				Vector<AmazonAppstoreQueue.ProductInfo> infos = new Vector<AmazonAppstoreQueue.ProductInfo>();
				final ItemDataResponse response = params[0];
				final ItemDataResponse.ItemDataRequestStatus status = response
						.getItemDataRequestStatus();
				switch (status) {
				// Falls through into SUCCESSFUL after logging, so available items are still
				// collected; any other status collects nothing.
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					Set<String> unavailableSkus = response
							.getUnavailableSkus();
					for (String sku : unavailableSkus) {
						Log.v(logtag, "Unavailable SKU: '" + sku + "'");
					}
				case SUCCESSFUL:
					Map<String, Item> items = response.getItemData();
					for (String sku : items.keySet()) {
						Log.v(logtag, "Available SKU: '" + sku + "'");
						// A failing item is logged and skipped without losing the others already
						// collected.
						try {
							final Item item = items.get(sku);
							
							AmazonAppstoreQueue.ProductInfo info = new AmazonAppstoreQueue.ProductInfo();
							
							info.sku = item.getSku(); 
							info.price = item.getPrice();
							info.name = item.getTitle();
							info.description = item.getDescription();
							
							infos.addElement( info );

							Log.v(logtag, String
									.format("Got Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
											item.getTitle(),
											item.getItemType(),
											item.getSku(),
											item.getPrice(),
											item.getDescription()));
						} catch(Exception e) {
							android.util.Log.d( logtag, "OnItemDataResponseTask ERROR 0:" );
							e.printStackTrace();
						}
					}
				break;
				default:
				break;
				}
				
				// productsInfo stays null when no items were collected or parsing failed, and the callback
				// is then invoked with null.
				if( infos.size() > 0 ) {
					productsInfo = new AmazonAppstoreQueue.ProductInfo[infos.size()];
					for( int i=0; i<infos.size(); i++ ) {
						productsInfo[i] = infos.elementAt(i);						
					}
				}
			} catch(Exception e) {
				android.util.Log.d( logtag, "OnItemDataResponseTask ERROR 1:" );
				e.printStackTrace();				
			}
			
			try {
				if( queue != null)
					queue.invokeProductsInfoCallback(productsInfo);
			} catch(Exception e) {
				android.util.Log.d( logtag, "OnItemDataResponseTask ERROR 2:" );
				e.printStackTrace();				
			}
			return null;			
		}
	}
	
	@Override
	public void onItemDataResponse(ItemDataResponse resp) {
		android.util.Log.d("AmazonAppstoreObserver", "onItemDataResponse(" + resp + ")" );
		
		final OnItemDataResponseTask task = new OnItemDataResponseTask();
		task.execute(resp);
	}		
	
	
	
	@Override
	public void onGetUserIdResponse(GetUserIdResponse rsp) {
		// userId changes only when the status maps to 3, but the flag is cleared either way so
		// init's thread always moves on.
		if (AmazonAppstoreBilling.getResult(rsp.getUserIdRequestStatus()) == 3 )
			userId = rsp.getUserId();
		bGetUserID = false;

		android.util.Log.d("AmazonAppstoreObserver", "onGetUserIdResponse(): userId " + userId );
	}

	@Override
	public void onSdkAvailable(boolean sandbox) {
		android.util.Log.d("AmazonAppstoreObserver", "onSdkAvailable(): " + sandbox );
		
		// The sandbox flag is only logged; any SDK availability enables purchases and starts the
		// user id request.
		bSupported = true;
		PurchasingManager.initiateGetUserIdRequest();
	}

	private class OnPurchaseResponseTask extends AsyncTask<PurchaseResponse, Void, Void> { 
		@Override
		protected Void doInBackground(PurchaseResponse... params) { 
			synchronized (SYNCH_REQUEST) {
				final PurchaseResponse response = params[0];
				int res = AmazonAppstoreBilling.getResult( response.getPurchaseRequestStatus() );
				
				android.util.Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: res = " + res );
				
				// Results other than 3 are always passed on; a result of 3 is passed on only when
				// the response's user matches the current userId. The SKU comes from the request
				// id stored by purchase().
				if( res != 3 || userId.equals( response.getUserId() ) ) {									
					java.lang.String reqId = response.getRequestId();
					java.lang.String sku = queue.lookupRequest(reqId);
					queue.addProduct(sku, 0, res);
					queue.invokeCallback();
				}  else {
					android.util.Log.d("AmazonAppstoreObserver", "OnPurchaseResponseTask: drop response because " + userId + " != " + response.getUserId() );
				}
			}
			return null;
		}
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse resp) {
		final OnPurchaseResponseTask task = new OnPurchaseResponseTask();
		task.execute( resp );
	}
	
	private class OnPurchaseUpdatesResponseTask extends AsyncTask<PurchaseUpdatesResponse, Void, Void> { 
		@Override
		protected Void doInBackground(PurchaseUpdatesResponse... params) {
			PurchaseUpdatesResponse resp = params[0];
			
			boolean process_result = false;
			
			int result = AmazonAppstoreBilling.getResult( resp.getPurchaseUpdatesRequestStatus() );
			android.util.Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: " + result );
			if (userId.equals(resp.getUserId()) && !isProcessedResponse(resp)) {
				Set<Receipt> receipts = resp.getReceipts();
				if( receipts != null ) { 
					process_result = true;
					for (Receipt receipt : receipts) {
						queue.addProduct(receipt.getSku(), 0, result );
					}
				}
			}

			android.util.Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: isMore(): " + resp.isMore() );
			// Stores the next offset with this page's fingerprint and persists it before asking
			// for the next page, so a restart resumes from there.
			if (resp.isMore()) {
				Offset offset = resp.getOffset();
				updates.put(userId, new PersistUpdate(offset, resp));
				save();
				
				android.util.Log.d("AmazonAppstoreObserver", "OnPurchaseUpdatesResponseTask: initiatePurchaseUpdatesRequest(): " + offset.toString() + ", " + resp.toString() );
				PurchasingManager.initiatePurchaseUpdatesRequest(offset);
				// колбэк вызывается только после получения последней порции
				process_result = false;
			} else {				
				// On the last page, the offset returned by the response is overwritten by the
				// stored one (or BEGINNING), so only the fingerprint changes. Example: page A
				// returns more with offset X and X is stored; last page B stores X with B's
				// fingerprint. The next init requests from X, and if B comes back with the same
				// receipts it is treated as processed and nothing is re-added.
				Offset offset = resp.getOffset();
				PersistUpdate update = null;
				if ((update = updates.get(userId)) != null ) {
					offset = update.offset;
				} else {
					offset = Offset.BEGINNING;
				}
				updates.put(userId, new PersistUpdate(offset, resp));
				save();
			}

			if (process_result) {
				queue.invokeCallback();
			}
			return null;
		}
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse resp) {
		final OnPurchaseUpdatesResponseTask task = new OnPurchaseUpdatesResponseTask();
		task.execute(resp);
	}
	
	/**
	 * Builds a fingerprint of resp with no offset and compares it with the stored one for the
	 * current user; offsets are not part of the comparison.
	 */
	private boolean isProcessedResponse(PurchaseUpdatesResponse resp) {
		PersistUpdate p1 = updates.get( this.userId );															
		PersistUpdate p2 = new PersistUpdate( null, resp );
		return p1 != null && p1.equals(p2);
	}

	/**
	 * Fingerprint of a purchase-updates page: each receipt becomes SKU, purchase token and item
	 * type joined into one string, and the revoked SKUs are kept as strings.
	 */
	public class PersistUpdate {

		public Offset	offset;
		private String	userId;
		private String	receiptTokens[];
		private String	revokedTokens[];

		/**
		 * Used by load() to create an empty record before onLoad fills it.
		 */
		public PersistUpdate() {

		};

		public PersistUpdate(Offset offset, PurchaseUpdatesResponse resp) {
			this.offset = offset;
			// With a null resp only the offset is set; userId and both token arrays stay null.
			if (resp != null) {
				// получим из resp Set<Receipt> receipts
				// и преобразуем в массив строк
				Set<Receipt> receipts = resp.getReceipts();
				Receipt[] receiptsArray = new Receipt[receipts.size()];
				receipts.toArray(receiptsArray);

				receiptTokens = new String[receiptsArray.length];
				for (int i = 0; i < receiptTokens.length; i++) {
					receiptTokens[i] = receiptsArray[i].getSku()
							+ receiptsArray[i].getPurchaseToken()
							+ receiptsArray[i].getItemType();
				}

				// получим из resp Set<java.lang.String> skus
				// и преобразуем в массив строк
				Set<java.lang.String> skus = resp.getRevokedSkus();
				String skusArray[] = new String[skus.size()];
				skus.toArray(skusArray);
				revokedTokens = skusArray;

				userId = resp.getUserId();
			}
		}

		@Override
		public boolean equals(Object o) {
			// Compares userId and both arrays element by element and in order, so the order in
			// which the sets are iterated matters.
			PersistUpdate p2 = (PersistUpdate) o;
			return userId.equals(p2.userId)
					&& Arrays.equals(receiptTokens, p2.receiptTokens)
					&& Arrays.equals(revokedTokens, p2.revokedTokens);
		}

		/**
		 * The record layout is offset string, userId, then the receipt and revoked arrays; onLoad
		 * must read the fields in exactly this order.
		 */
		public void onSave(DataOutputStream os) throws Exception {
			android.util.Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onSave(): " + userId );
			os.writeUTF(offset.toString());
			os.writeUTF(userId);
			saveArrayString(os, receiptTokens);
			saveArrayString(os, revokedTokens);
		}

		public void onLoad(DataInputStream is) throws Exception {
			android.util.Log.d("AmazonAppstoreObserver.PersistUpdateResponse", "onLoad()" );
			offset = Offset.fromString(is.readUTF());
			userId = is.readUTF();
			receiptTokens = loadArrayString(is);
			revokedTokens = loadArrayString(is);
		}
	}

	/**
	 * Writes the count as an int, then each string with writeUTF; loadArrayString reads the same
	 * layout.
	 */
	void saveArrayString(DataOutputStream os, String[] ss) throws Exception {
		int l = ss.length;
		os.writeInt(l);
		android.util.Log.d("AmazonAppstoreObserver", "saveArrayString(): length = " + l );
		for (int i = 0; i < l; i++) {
			android.util.Log.d("AmazonAppstoreObserver", "saveArrayString(): item = " + ss[i] );
			os.writeUTF(ss[i]);
		}
	}

	String[] loadArrayString(DataInputStream is) throws Exception {
		int l = is.readInt();
		String[] ss = new String[l];
		android.util.Log.d("AmazonAppstoreObserver", "loadArrayString(): length = " + ss.length );
		
		for (int i = 0; i < ss.length; i++) {
			ss[i] = is.readUTF();
			android.util.Log.d("AmazonAppstoreObserver", "loadArrayString(): item = " + ss[i] );
		}
		return ss;
	}

	/**
	 * The file holds an entry count, then for each user the id followed by its PersistUpdate
	 * record. The data is built in memory first and written in one call to a private file that
	 * replaces the old one; any exception is swallowed.
	 */
	public void save() {
		FileOutputStream out = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream os = null;
		try {
			baos = new ByteArrayOutputStream();
			os = new DataOutputStream(baos);

			android.util.Log.d("AmazonAppstoreObserver", "save(): updates.size() = " + updates.size() );
			
			os.writeInt(updates.size());
			Set<java.lang.String> set = updates.keySet();
			Iterator<java.lang.String> it = set.iterator();
			java.lang.String uid = null;
			while (it.hasNext()) {
				uid = it.next();
				os.writeUTF(uid);
				updates.get(uid).onSave(os);
			}

			byte[] outbuf = baos.toByteArray();
			out = HCApplication.getInstance().openFileOutput( RMS_NAME, Context.MODE_PRIVATE);
			out.write(outbuf);

		} catch (Exception e) {
		} finally {
			// Each close is tried on its own, and a failure or a null stream is ignored so the
			// remaining streams still get closed.
			try {
				os.close();
			} catch (Exception ee) {
			}
			try {
				baos.close();
			} catch (Exception ee) {
			}
			try {
				out.close();
			} catch (Exception ee) {
			}
			;
		}
	}

	/**
	 * Reads the layout written by save() and puts each entry into updates, replacing entries with
	 * the same id and keeping others. A missing or short file is caught and logged, and entries
	 * read before the failure stay in the table.
	 */
	public void load() {

		FileInputStream in = null;
		InputStream in1 = null;
		DataInputStream is = null;
		try {
			in1 = in = HCApplication.getInstance().openFileInput( RMS_NAME );
			is = new DataInputStream(in1);
			int size = is.readInt();
			android.util.Log.d("AmazonAppstoreObserver", "load(): n = " + size );
			
			java.lang.String uid = null;
			PersistUpdate pu = null;

			for (int i = 0; i < size; i++) {
				uid = is.readUTF();
				pu = new PersistUpdate();
				pu.onLoad(is);
				updates.put(uid, pu);
			}

		} catch (Exception ee) {
			android.util.Log.d("AmazonAppstoreObserver", "RECORDS");
		} finally {
			try {
				is.close();
			} catch (Exception ee) {
			}
			try {
				in.close();
			} catch (Exception ee) {
			}
		}
	}
	
	/**
	 * Returns null if the URL is malformed, unreachable or not a decodable image.
	 */
	private Bitmap loadImageFromUrl(String url) {
		Bitmap result = null;
		try {
				URL oUrl= new URL( url );
				InputStream inputStream = oUrl.openStream(); //open the stream
				result = BitmapFactory.decodeStream(inputStream); //get the image
		}
		catch (Exception e) {
		}
		return result;
	}

	/**
	 * Builds and shows the dialog on the UI thread, while the calling thread spins in 15 ms steps
	 * until the runnable finishes, then returns the dialog or null. MESSAGE takes a message
	 * string; PURCHASE takes a bitmap, title, message, price, and Buy and Cancel listeners in that
	 * order; WAITING takes nothing.
	 */
	final Dialog showDialog(int id, final Object... params) {
		final Dialog[] r = new Dialog[1];
		waitDialogInit = true;

		final HCApplication act = HCApplication.getInstance();
		
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Dialog d = null;
					switch (id) {
					case DIALOG_AMAZON_MESSAGE:
						d = new AlertDialog.Builder(act).setTitle("Amazon Appstore").setMessage((String) params[0]).setPositiveButton("OK", null).setOnKeyListener(new OnKeyListener() {
							// Returning true consumes every key, so Back cannot dismiss the
							// dialog; only its buttons can.
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								return true;
							}
						}).create();
						break;
					case DIALOG_AMAZON_PURCHASE:
						AlertDialog.Builder ab = new AlertDialog.Builder(act);
						ab.setTitle("Amazon Appstore");
						
						LinearLayout v = new LinearLayout( act );			
						v.setOrientation( LinearLayout.VERTICAL );
						LinearLayout h = new LinearLayout( act );
						h.setOrientation( LinearLayout.HORIZONTAL );
						ImageView iv = new ImageView( act );
						iv.setImageBitmap( (Bitmap) params[0] );
						h.addView( iv );
						TextView tv = new TextView( act );
						tv.setText( (String) params[1] );
						h.addView(tv);
						v.addView( h );
						
						TextView message = new TextView( act );
						message.setText("\n" + (String) params[2] + "\n" );
						
						v.addView( message );
						
						tv = new TextView( act );
						tv.setText("Price: " + (String) params[3] );
						v.addView( tv );
						ab.setView( v );
						ab.setPositiveButton("Buy", (OnClickListener) params[4]);
						ab.setNegativeButton("Cancel", (OnClickListener) params[5]);
						ab.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								return true;
							}
						});
						d = ab.create();
						break;
						
					case DIALOG_AMAZON_WAITING:
						// Indeterminate progress dialog, shown by ProgressDialog.show itself; the
						// later d.show() call is made on a dialog that is already showing.
						d = ProgressDialog.show(act, "Amazon Appstore", "Waiting...", true);
						break;						    			
					}
					if (d != null) {
						d.show();
						r[0] = d;
					}
				}
				finally {
					// Cleared in finally so the waiting caller is released even if building the
					// dialog throws.
					waitDialogInit = false;					
				}
			}
		});
		
		Thread.yield();
		
		while( waitDialogInit ) { Const.sleep(15); }
		return r[0];
	}

	/**
	 * Posts the dismissal to the UI thread and returns without waiting; a null dialog is ignored
	 * and dismissal errors are swallowed.
	 */
	private final void hideDialog(final Dialog dlg) {
		if (dlg != null) {
			HCApplication.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						dlg.dismiss();
					} catch (Exception idex) {
					}
				}
			});

			Thread.yield();
		}
	}
}
