package billing.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A way to buy. Its owner hands it a context and a listener through init; each purchase is then
 * stored, kept pending until its reply comes, and the receivers listen for that reply.
 */
public abstract class BasePurchaseModel {

    /** Purchases that wait for their reply, shared by all models. */
    static final List<PurchaseInfo> pendingPurchases = new LinkedList<PurchaseInfo>();

    public interface Listener {
        /** A purchase's status changed. */
        void onPurchaseUpdated();
    }

    protected Context context;
    protected Listener listener;
    protected SQLiteDatabase database;
    protected Thread worker;

    public BasePurchaseModel(){
    }

    public void init(Context context, Listener listener){
        this.context = context;
        this.listener = listener;
        // The database file is private to the app and opened again on every init call.
        database = context.openOrCreateDatabase("purchases.db", Context.MODE_PRIVATE, null);
        // message_id is the key, so saving the same purchase again overwrites its row rather than
        // adding one.
        database.execSQL("CREATE TABLE IF NOT EXISTS purchases (message_id TEXT PRIMARY KEY, service_id TEXT, product_id TEXT, status INTEGER, reply_text TEXT)");
    }

    public void startPurchase(PurchaseInfo purchaseInfo, Map data){
        // The row is written before the purchase joins the pending list, so a receiver that finds
        // it in the list finds it stored too.
        synchronized (purchaseInfo){
            purchaseInfo.save(database);
        }
        synchronized (pendingPurchases){
            pendingPurchases.add(purchaseInfo);
        }
        startReceivers();
    }

    public abstract void onEvent(String eventName, String data);

    public abstract void startReceivers();

    public abstract void stopReceivers();
}
