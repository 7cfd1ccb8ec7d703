package billing.lib.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

/**
 * One SMS purchase: the message to send, the keywords of the replies that bill it or bring its
 * receipt, and its status (0 new, 1 SMS sent, 2 billed, 3 receipt). Types 1 and 3 also have a
 * code, and the reply that holds it is kept.
 */
public class PurchaseInfo {
    /**
     * A new random id for each purchase; it is the table key and what delivery reports are matched
     * on.
     */
    private final String messageId = UUID.randomUUID().toString();
    private final String serviceId;
    private final String productId;
    private final int type;
    private final String code;
    private final String recipient;
    private final String messageText;
    private final String billingKeyword;
    private final String altBillingKeyword;
    private final String receiptKeyword;
    private final String altReceiptKeyword;
    private int status = 0;
    private String replyText = null;

    public PurchaseInfo(String serviceId, String productId, int type, String code, String recipient, String messageText,
                        String billingKeyword, String altBillingKeyword, String receiptKeyword, String altReceiptKeyword){
        this.serviceId = serviceId;
        this.productId = productId;
        this.type = type;
        this.code = code;
        this.recipient = recipient;
        this.messageText = messageText;
        this.billingKeyword = billingKeyword;
        this.altBillingKeyword = altBillingKeyword;
        this.receiptKeyword = receiptKeyword;
        this.altReceiptKeyword = altReceiptKeyword;
    }

    public String getMessageId(){ return messageId; }
    public String getServiceId(){ return serviceId; }
    public String getProductId(){ return productId; }
    public int getType(){ return type; }
    public String getCode(){ return code; }
    public String getRecipient(){ return recipient; }
    public String getBillingKeyword(){ return billingKeyword; }
    public String getAltBillingKeyword(){ return altBillingKeyword; }
    public String getReceiptKeyword(){ return receiptKeyword; }
    public String getAltReceiptKeyword(){ return altReceiptKeyword; }
    public int getStatus(){ return status; }
    /**
     * Callers change the status and save while holding this object's lock, as SmsPurchaseThread
     * does.
     */
    public void setStatus(int status){ this.status = status; }
    public void setReplyText(String replyText){ this.replyText = replyText; }

    /** The message, followed by the credentials when there are any. */
    public String getMessageText(String credentials){
        // For example, "BUY 5" with credentials "abc" gives "BUY 5 abc"; null credentials leave
        // the text as it is.
        return credentials == null ? messageText : messageText + " " + credentials;
    }

    /**
     * Only id, service, product, status and reply are stored; type, code, keywords and message
     * text are not.
     */
    void save(SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("service_id", serviceId);
        values.put("product_id", productId);
        values.put("status", status);
        values.put("reply_text", replyText);
        // replace inserts the row, or overwrites it when the message_id exists, so each purchase
        // keeps a single row through its status changes.
        db.replace("purchases", null, values);
    }
}
