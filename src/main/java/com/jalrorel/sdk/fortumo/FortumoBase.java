/*
 * Static coordinator for payments made through MpUtils and FortumoA. init stores the product list
 * and listener and starts a background pass, purchase launches FortumoA for one product, and
 * incoming broadcast intents go through onReceiveEvent into recordEvent. recordEvent appends each
 * purchased or failed outcome to a SharedPreferences-backed EventQueue, marks purchased ids in the
 * persistent ProductStatuses and forwards the event to the open FortumoA. dispatchQueuedEvents
 * drains the stored queue to the listener. The statics products, listener and activity are shared
 * by all of these, with lock guarding setup and purchase and eventLock serialising delivery.
 */
package com.jalrorel.sdk.fortumo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import mp.MpUtils;

public class FortumoBase
{
    /**
     * Status values carried by Event: recordEvent turns raw billing status 2 into
     * STATUS_PURCHASED, and 3 or 0 into STATUS_FAILED.
     */
    public static final int STATUS_PURCHASED = 0;
    public static final int STATUS_FAILED = 1;
    
    /**
     * List given to init; purchase indexes into it and the init thread prices and restores from
     * it. Null before init and after destroy.
     */
    static Vector<Product> products = null;
    
    private static EventListener listener = null;
    /**
     * FortumoA currently taking a payment, set by FortumoA itself and cleared in its onDestroy;
     * recordEvent forwards events to it.
     */
    private static FortumoA activity = null;
    /**
     * lock guards setup, purchase and the restore re-check, while eventLock only serialises
     * dispatchQueuedEvents so deliveries from different threads do not interleave.
     */
    private static final Object lock = new Object();
    private static final Object eventLock = new Object();
    
    static boolean verbose = false;
    
    /**
     * Returns false without changing any state when MpUtils cannot be loaded; otherwise null
     * arguments throw NullPointerException. It returns true as soon as the init thread is started,
     * before stored events are dispatched or prices and purchases are restored, so onGotSkuDetails
     * and onEvent arrive later on other threads.
     */
    public static final boolean init(final Vector<Product> products, final EventListener listener, Context context, final boolean verbose)
    {
        synchronized (FortumoBase.lock)
        {
            if (!isBillingAvailable()) return false;
            
            if (products==null) throw new NullPointerException("FRT null prdcts");
            if (listener==null) throw new NullPointerException("FRT null lst");
            if (context==null) throw new NullPointerException("FRT null cntxt");
            
            FortumoBase.products = products;
            FortumoBase.listener = listener;
            FortumoBase.verbose = verbose;
            
            MpUtils.enablePaymentBroadcast(context, "com.jalrorel.sdk.fortumo.PAYMENT_BROADCAST_PERMISSION");
            // The init thread waits briefly, then drains events stored by earlier runs and
            // processes the product list.
            new FortumoInitThread(context).start();
            Thread.yield();
            
            return true;
        }
    }
    
    /**
     * After destroy, recorded events keep accumulating in storage because dispatchQueuedEvents
     * returns early without a listener; a later init delivers them.
     */
    public static final void destroy()
    {
        synchronized (FortumoBase.lock)
        {
            products = null;
            FortumoBase.listener = null;
        }
    }
    
    /**
     * Launches FortumoA for the product at index. Returns PRODUCT_NOT_SUPPORTED when there is no
     * list, the index is outside it (with 3 products, index 3 fails) or the product lacks an id or
     * secret; GENERAL_ERROR if anything throws; OK once the activity has been started. The payment
     * outcome itself arrives later as an Event.
     */
    public static final PurchaseResponseCode purchase(final int index, final String title, Context appCtx)
    {
        synchronized (FortumoBase.lock)
        {
            PurchaseResponseCode responseCode = PurchaseResponseCode.GENERAL_ERROR;
            
            try
            {
                if (products==null ||
                    index<0 || index>=products.size() || !products.elementAt(index).isSupported())
                    return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
                
                final Product product = products.elementAt(index);
                // A non-null title overwrites the shared Product's title, so it carries over into
                // later purchases and sku details of the same product.
                if (title!=null) product.title = title;
                
                Intent intent = new Intent(appCtx, FortumoA.class);
                // FortumoA reads these two extras in onCreate.
                intent.putExtra("prdct", product);
                intent.putExtra("vrbs", verbose);
                // Starting an activity from a context that is not an Activity requires a new task.
                if (!(appCtx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appCtx.startActivity(intent);
                Thread.yield();
                
                responseCode = PurchaseResponseCode.OK;
            }
            catch (Throwable e)
            {
                if (verbose) Log.e("_fortumo_", "FortumoBase.purchase error", e);
                else e.printStackTrace();
            }
            return responseCode;
        }
    }
    
    /**
     * Not synchronized; FortumoA sets itself when its payment starts and passes null from
     * onDestroy.
     */
    static final void setActivity(FortumoA activity)
    {
        FortumoBase.activity = activity;
    }
    
    /**
     * Handles a payment broadcast intent: the product id comes from "service_id" and the status
     * from "billing_status". A missing status reads as 0 from Bundle.getInt and is therefore
     * recorded as STATUS_FAILED; an intent without extras throws inside the try and is only
     * logged.
     */
    static final void onReceiveEvent(Context context, Intent intent)
    {
        if (verbose) Log.v("_fortumo_", "FortumoBase.onReceiveEvent("+context+", "+intent+")");
        
        try
        {
            final Bundle extras = intent.getExtras();
            
            if (verbose)
            {
                Set<String> keys = extras.keySet();
                Log.v("_fortumo_", " FortumoBase.onReceiveEvent extras, size: "+keys.size());
                for (String key : keys) Log.v("_fortumo_", "  FortumoBase.onReceiveEvent extras, "+key+"="+extras.get(key));
            }
            
            final String productId = extras.getString("service_id");
            final int paymentStatus = extras.getInt("billing_status");
            // dispatch is true so that, with a listener present, delivery starts on a new thread
            // right after the event is stored.
            recordEvent(context, productId, paymentStatus, true);        
        }
        catch (Throwable e)
        {
            if (verbose) Log.e("_fortumo_", "FortumoBase.onReceiveEvent error", e);
            else e.printStackTrace();
        }
    }
    
    /**
     * Records one raw status for a product id and does nothing for a null id. Statuses 2, 3 and 0
     * are appended to the stored EventQueue; any other status is not queued but still reaches the
     * open FortumoA. With dispatch set and a listener present a FortumoDispatchThread is started
     * for each event, whereas restorePurchases passes false and dispatches once after its loop.
     */
    private static final void recordEvent(Context context, String productId, int paymentStatus, boolean dispatch)
    {
        if (verbose) Log.v("_fortumo_", " FortumoBase.onEvent(context, "+productId+", "+paymentStatus+", "+dispatch+")");
        
        if (productId!=null)
        {
            if (paymentStatus==2 ||
                paymentStatus==3 ||
                paymentStatus==0)
            {
                // Example: status 3 for id "x" queues Event("x", STATUS_FAILED), and status 2
                // queues Event("x", STATUS_PURCHASED).
                EventQueue.enqueue(new Event(productId,
                    (paymentStatus==2) ? STATUS_PURCHASED : STATUS_FAILED), context);
                if (dispatch && listener!=null) startEventDispatch(context);
            }
            
            ProductStatuses statuses = ProductStatuses.getInstance(context);
            // Status 2 also marks the id as purchased in ProductStatuses, whether or not the
            // product is consumable; the check avoids rewriting storage when the flag is already
            // set.
            if (paymentStatus == 2 && !statuses.isPurchased(productId))
            {
                synchronized (statuses)
                {
                    statuses.setStatus(context, productId, true);
                    statuses.save(context);
                }
            }
            
            // Read once into a local because FortumoA can clear the static from onDestroy at any
            // moment; exceptions from the activity are swallowed so they do not reach the caller.
            FortumoA activity = FortumoBase.activity;
            if (activity != null)
            {
                try
                {
                    activity.onProductEvent(productId, paymentStatus);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Prices are fetched before the restore, so onGotSkuDetails is called on this thread before
     * the restore dispatches its events.
     */
    static final void processSkus(Vector<Product> productsList, Context context)
    {
        fetchPrices(productsList, context);
        restorePurchases(productsList, context);
    }
    
    /**
     * For each product with an id and secret, the first entry of its fetched price data, when
     * present and non-null, becomes product.price; products without data keep their previous
     * price. The listener then receives the whole list, even when a lookup threw and ended the
     * loop early. A null or empty list produces no callback.
     */
    private static final void fetchPrices(Vector<Product> productsList, Context context)
    {
        if (productsList != null && productsList.size()>0)
        {
            if (verbose) Log.v("_fortumo_", "FortumoBase.processSkusInfo, size="+productsList.size());
            
            try
            {
                for (int i=0; i<productsList.size(); ++i)
                {
                    Product product = productsList.elementAt(i);
                    if (!product.isSupported()) continue;
                    
                    List<String> priceData = MpUtils.getFetchedPriceData(context, product.id, product.secret);
                    
                    if (verbose) Log.v("_fortumo_", "  FortumoBase - product priceData: '"+product.id+"'="+priceData);
                    if (priceData!=null && priceData.size()>0 && priceData.get(0)!=null)
                    {
                        try
                        {
                            if (verbose) Log.v("_fortumo_", "   FortumoBase - product priceData[0]: '"+product.id+"'="+priceData.get(0));
                            
                            String price = priceData.get(0);
                            if (price!=null) product.price = price;
                        }
                        catch(Exception e)
                        {
                            if (verbose) Log.e("_fortumo_", "FortumoBase.restoreNonConsumablePurchases error 1", e);
                            else e.printStackTrace();
                        }
                    }
                }
            }
            catch(Exception e)
            {
                if (verbose) Log.e("_fortumo_", "FortumoBase.restoreNonConsumablePurchases error 2", e);
                else e.printStackTrace();
            }
            
            if (FortumoBase.listener != null) FortumoBase.listener.onGotSkuDetails(productsList);
        }
    }
    
    /**
     * Queries the payment status of every non-consumable, supported product not yet marked
     * purchased, and records status 2 for each one reported as bought. Recording does not start
     * per-event threads; if anything was restored, the queued events are dispatched once on this
     * thread after the loop.
     */
    private static final void restorePurchases(Vector<Product> productsList, Context context)
    {
        if (productsList != null && productsList.size()>0)
        {
            if (verbose) Log.v("_fortumo_", "FortumoBase.restoreNonConsumablePurchases, size="+productsList.size());
            
            try
            {
                boolean restored = false;
                for (int i=0; i<productsList.size(); ++i)
                {
                    Product product = productsList.elementAt(i);
                    if (product.consumable || !product.isSupported() || product.isPurchased(context)) continue;
                    
                    boolean purchase = isProductPurchased(context, product);
                    if (verbose) Log.v("_fortumo_", "  FortumoBase - product purchased: "+product.id+"="+purchase);
                    
                    if (purchase)
                    {
                        synchronized (FortumoBase.lock)
                        {
                            // Re-checked under lock because the id may have been marked purchased
                            // after the first check.
                            if (!product.isPurchased(context))
                            {
                                recordEvent(context, product.id, 2, false);
                                restored = true;
                            }
                        }
                    }
                }
                if (restored) dispatchQueuedEvents(context);
            }
            catch(Exception e)
            {
                if (verbose) Log.e("_fortumo_", "FortumoBase.restoreNonConsumablePurchases error", e);
                else e.printStackTrace();
            }
        }
    }
    
    /**
     * True only when the non-consumable payment status query returns 2; a null product, empty id
     * or exception gives false.
     */
    private static final boolean isProductPurchased(Context context, Product product)
    {
        try
        {
            if (product!=null && product.id!=null && product.id.length()>0)
            {
                final int response = MpUtils.getNonConsumablePaymentStatus(context, product.id, product.secret, product.id);
                if (verbose) Log.v("_fortumo_", " FortumoBase - product purchase status: '"+product.id+"'="+response);
                return response==2;
            }
        }
        catch(Exception e)
        {
            if (verbose) Log.e("_fortumo_", "FortumoBase.isNonConsumableProductPurchased error", e);
            else e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Hands the stored events to the listener in stored order, wiping storage as it reads them.
     * Without a listener it returns before touching storage, so events stay queued for a later
     * call.
     */
    static final void dispatchQueuedEvents(Context context)
    {
        synchronized (eventLock)
        {
            final EventListener listener = FortumoBase.listener;
            if (verbose) Log.v("_fortumo_", "FortumoBase.dispatchQueue listener="+listener);
            if (listener == null) return;
            
            // Storage is wiped before any callback runs; events recorded during delivery go into a
            // fresh stored queue for the next call.
            EventQueue events = EventQueue.takeEvents(context, true);
            if (verbose) Log.v("_fortumo_", " FortumoBase.dispatchQueue events size="+events.size());
            
            if (events!=null && events.size()>0)
            {
                for (int i=0; i<events.size(); ++i)
                {
                    final Event event = events.elementAt(i);
                    listener.onEvent(event);
                }
            }
        }
    }
    
    private static final void startEventDispatch(Context context)
    {
        new FortumoDispatchThread(context).start();
    }
    
    /**
     * Loads MpUtils by name; any Throwable, such as a missing class, yields false, so init refuses
     * to start.
     */
    private static final boolean isBillingAvailable()
    {
        boolean ret = false;
        try
        {
            Class<?> clazz = Class.forName("mp.MpUtils");
            ret = clazz!=null;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return ret;
    }
    
    public interface EventListener
    {
        /**
         * Called in a separate thread!
         * Method called for each purchase result from Fortumo.
         */
        void onEvent(Event event);
        
        /**
         * Called in a separate thread!
         */
        void onGotSkuDetails(Vector<Product> products);
    }
    
    /**
     * Outcome delivered to the listener: a product id plus STATUS_PURCHASED or STATUS_FAILED. The
     * no-argument constructor is used by takeEvents before readFrom.
     */
    public static class Event
    {
        public String productId = null;
        public int status = STATUS_PURCHASED;
        
        public Event()
        {
        }
        
        public Event(String productId, int status)
        {
            this.productId = productId;
            this.status = status;
        }
        
        /**
         * Writes a presence flag, the id as modified UTF-8 when present, then the status int;
         * readFrom reads the same order. Example: Event("a", 1) takes 1 + 3 + 4 = 8 bytes.
         */
        public void writeTo(DataOutputStream os) throws java.io.IOException
        {
            if (productId!=null)
            {
                os.writeBoolean(true);
                os.writeUTF(productId);
            }
            else os.writeBoolean(false);
            
            os.writeInt(status);
        }
        
        public void readFrom(DataInputStream is) throws java.io.IOException
        {
            productId = is.readBoolean() ? is.readUTF() : null;
            status = is.readInt();
        }
    }
    
    /**
     * Persistent queue of Events in SharedPreferences, stored as Base64 of an int count followed
     * by each Event's writeTo bytes; with one 8-byte event the payload is 12 bytes. Every static
     * method synchronizes on storeKey, so enqueue's read, append and write cannot interleave with
     * another take or save.
     */
    private static final class EventQueue extends Vector<Event>
    {
        private static final String storeKey = new String(new byte[]{70,82,84,95,57,56,55,57,52,51,52,95,83,84,79,82,69});
        
        /**
         * Returns the stored events, or an empty queue when nothing is stored or decoding fails.
         * With wipe set the stored entry is removed after reading, even when it decoded to no
         * events; a decoding exception skips the removal.
         */
        public static final EventQueue takeEvents(Context context, boolean wipe)
        {
            synchronized(storeKey)
            {
                EventQueue queue = new EventQueue();
                try
                {
                    SharedPreferences pref = context.getSharedPreferences(storeKey, 0);
                    String data = pref.getString(storeKey, null);            
                    if (data != null)
                    {
                        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                        if (bytes != null && bytes.length > 0)
                        {
                            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                            int s = dis.readInt();
                            for (int i=0; i<s; ++i)
                            {
                                Event ev = new Event();
                                ev.readFrom(dis);
                                queue.addElement(ev);
                            }
                        }
                        
                        if (wipe)
                        {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove(storeKey);
                            // commit writes synchronously, so the removal is persisted before the
                            // events are returned.
                            editor.commit();
                        }
                    }
                }
                catch(Exception e)
                {
                    if (verbose) Log.e("_fortumo_", "FortumoBase.getEvents error", e);
                    else e.printStackTrace();
                }
                return queue;
            }
        }
        
        /**
         * Replaces the whole stored queue; an empty queue is saved as a count of zero rather than
         * removed.
         */
        public static final void saveEvents(EventQueue queue, Context context)
        {
            synchronized(storeKey)
            {
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    final int s = queue.size();
                    dos.writeInt(s);
                    for (int i=0; i<s; ++i) queue.elementAt(i).writeTo(dos);
                    
                    String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    SharedPreferences pref = context.getSharedPreferences(storeKey, 0);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(storeKey, data);
                    editor.commit();
                }
                catch(Exception e)
                {
                    if (verbose) Log.e("_fortumo_", "FortumoBase.setEvents error", e);
                    else e.printStackTrace();
                }
            }
        }
        
        /**
         * Appends by reading without wipe, adding and saving back; takeEvents and saveEvents
         * re-enter the same lock.
         */
        public static final void enqueue(Event event, Context context)
        {
            synchronized(storeKey)
            {
                EventQueue queue = takeEvents(context, false);
                queue.addElement(event);
                saveEvents(queue, context);
            }
        }
    }
    
    /**
     * Product definition supplied by the app. id and secret are passed to the payment request as
     * the service, and price is filled in by fetchPrices. Instances travel to FortumoA as a
     * Parcelable intent extra.
     */
    public static class Product implements Parcelable
    {
        public String id = null;
        public String secret = null;
        public String title = null;
        public String price = null;
        public boolean consumable = false;
        
        public Product()
        {
        }
        
        public Product(String id, String secret, String title, boolean consumable)
        {
            this.id = id;
            this.secret = secret;
            this.title = title;
            this.consumable = consumable;
        }
        
        /**
         * A product needs both a non-empty id and a non-empty secret before it can be bought,
         * priced or restored.
         */
        public boolean isSupported()
        {
            return id!=null && id.length()>0 && secret!=null && secret.length()>0;
        }
        
        /**
         * Consumables always report false; for other products the persisted ProductStatuses entry
         * decides.
         */
        public boolean isPurchased(Context context)
        {
            return !consumable && ProductStatuses.getInstance(context).isPurchased(id);
        }
        
        /**
         * Four optional strings, each written as a presence flag plus modified UTF-8, then the
         * consumable flag; readFrom must keep this order.
         */
        public void writeTo(DataOutputStream os) throws java.io.IOException
        {
            if (id!=null)
            {
                os.writeBoolean(true);
                os.writeUTF(id);
            }
            else os.writeBoolean(false);
            
            if (secret!=null)
            {
                os.writeBoolean(true);
                os.writeUTF(secret);
            }
            else os.writeBoolean(false);

            if (title!=null)
            {
                os.writeBoolean(true);
                os.writeUTF(title);
            }
            else os.writeBoolean(false);
            
            if (price!=null)
            {
                os.writeBoolean(true);
                os.writeUTF(price);
            }
            else os.writeBoolean(false);
            
            os.writeBoolean(consumable);
        }
        
        public void readFrom(DataInputStream is) throws java.io.IOException
        {
            id = is.readBoolean() ? is.readUTF() : null;
            secret = is.readBoolean() ? is.readUTF() : null;
            title = is.readBoolean() ? is.readUTF() : null;
            price = is.readBoolean() ? is.readUTF() : null;
            consumable = is.readBoolean();
        }
        
        public static final Parcelable.Creator<Product> CREATOR =
                new ProductCreator();

        @Override
        public String toString()
        {
            // The detailed form, which includes the secret, is used only when verbose is on;
            // otherwise the default Object form is returned.
            return verbose
                ? new StringBuilder()
                        .append("{Product [id=")
                            .append(id)
                            .append("; secret=")
                            .append(secret)
                            .append("; title=")
                            .append(title)
                            .append("; consumable=")
                            .append(consumable)
                            .append("; price=")
                            .append(price)
                            .append(" ]}")
                        .toString()
                : super.toString();
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Writes int 1 and then the writeTo bytes as a byte array, or int 0 when serialising
         * fails, so a reader must check the flag before reading the array.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                this.writeTo(dos);
                
                dest.writeInt(1); //true
                dest.writeByteArray(baos.toByteArray());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                dest.writeInt(0); //false
            }
        } 
    }
    
    /**
     * Persistent map from product id to purchased flag, shared through one instance and loaded
     * from SharedPreferences on the first getInstance. Stored as Base64 of an entry count followed
     * by name and boolean pairs.
     */
    private static final class ProductStatuses extends Hashtable<String, Boolean>
    {
        private static final String storeKey = new String(new byte[]{70,82,84,95,57,56,55,57,52,51,52,95,83,84,79,82,69,95,82,83,84});
        
        private static final ProductStatuses instance = new ProductStatuses();
        /**
         * Set after the first load attempt, even if it failed, so storage is read once per
         * process.
         */
        private static boolean loaded = false;
        
        public static final ProductStatuses getInstance(Context context)
        {
            synchronized (ProductStatuses.instance)
            {
                ensureLoaded(context);
                return instance;
            }
        }
        
        /**
         * Hashtable rejects a null key with NullPointerException, so isPurchased(null) lands in
         * the catch and answers false.
         */
        public final synchronized boolean isPurchased(String id)
        {
            try
            {
                Boolean b = get(id);
                return b!=null ? b.booleanValue() : false;
            }
            catch (Exception e)
            {
                return false;
            }
        }
        
        public final synchronized void setStatus(Context context, String id, boolean status)
        {
            if (id!=null && id.length()>0) put(id, new Boolean(status));
        }
        
        /**
         * Runs under both the instance monitor and storeKey, so entries cannot change between
         * counting and writing them.
         */
        public final synchronized void save(Context context)
        {
            synchronized (ProductStatuses.storeKey)
            {
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);

                    final int s = size();
                    dos.writeInt(s);

                    for (Enumeration<String> e = ProductStatuses.instance.keys(); e.hasMoreElements();)
                    {
                        String name = e.nextElement();
                        Boolean status = ProductStatuses.instance.get(name);
                        dos.writeUTF(name);
                        dos.writeBoolean(status);
                    }

                    String data = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    SharedPreferences pref = context.getSharedPreferences(storeKey, 0);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(storeKey, data);
                    editor.commit();
                }
                catch(Exception e)
                {
                    if (verbose) Log.e("_fortumo_", "FortumoBase.ProductStatuses.save error", e);
                    else e.printStackTrace();
                }
            }
        }
        
        private static final void ensureLoaded(Context context)
        {
            synchronized (instance)
            {
                if (!loaded)
                {
                    instance.load(context);
                    loaded = true;
                }
            }
        }
        
        /**
         * Adds stored entries to the map without clearing it; if a record fails to decode, loading
         * stops there and the entries already read are kept.
         */
        private final synchronized void load(Context context)
        {
            synchronized (ProductStatuses.storeKey)
            {
                try
                {
                    if (verbose) Log.v("_fortumo_", "FortumoBase.ProductStatuses.load()");
                    
                    SharedPreferences pref = context.getSharedPreferences(storeKey, 0);
                    String data = pref.getString(ProductStatuses.storeKey, null);
                    byte[] bytes = data!=null ? Base64.decode(data, Base64.DEFAULT) : null;
                    if (bytes!=null && bytes.length>0)
                    {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                        int s = dis.readInt();
                        for (int i=0; i<s; ++i)
                        {
                            String name = dis.readUTF();
                            Boolean status = (Boolean)dis.readBoolean();
                            if (verbose) Log.v("_fortumo_", "   FortumoBase.ProductStatuses.load() rec: "+name+"="+status);
                            instance.put(name, status);
                        }
                    }
                }
                catch(Exception e)
                {
                    if (verbose) Log.e("_fortumo_", "FortumoBase.ProductStatuses.load error", e);
                    else e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Immediate result of purchase; the payment outcome itself arrives later as an Event.
     */
    public static enum PurchaseResponseCode
    {
        OK,
        PRODUCT_NOT_SUPPORTED,
        GENERAL_ERROR
    }
}
