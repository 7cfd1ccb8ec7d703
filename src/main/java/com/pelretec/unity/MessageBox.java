/*
 * Shows a modal system alert dialog with a title, a message and one or two buttons. It reports the
 * press either to Java listeners passed to Show or, through NativeShow, to the two native methods.
 * Text and activity are fixed at construction, and the dialog is always built on the activity's UI
 * thread, so Show may be called from any thread.
 */
package com.pelretec.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

//-----------------------------------------------------
// основные положения :
// 
// обертка для показа уведомлений ОС
public class MessageBox
{
	private String Title		= "";
	private String Message		= "";
	private String OkText		= "";
	private String CancelText	= "";
	private Activity MessageBoxContext = null;
	/**
	 * Holds the most recently shown dialog; it is assigned on the UI thread inside Show.
	 */
	private AlertDialog Dialog=null;
	
	public MessageBox(String Title,String Message,String OkText,String CancelText,Activity MessageBoxContext)
	{
		this.Title=Title;
		this.Message=Message;
		this.OkText=OkText;
		this.CancelText=CancelText;
		this.MessageBoxContext=MessageBoxContext;
	}
	
	public void Show(final DialogInterface.OnClickListener OkListener,final DialogInterface.OnClickListener CancelListener)
    {
    	MessageBoxContext.runOnUiThread(new Runnable() 
    	{
    		public void run()
    		{
    			AlertDialog.Builder Alert = new AlertDialog.Builder(MessageBoxContext);
    			Alert.setTitle(Title);
    			Alert.setMessage(Message);
    			Alert.setPositiveButton(OkText, OkListener);
                // A null cancel listener gives a dialog with only the OK button.
                if (CancelListener!=null)
                {
    			Alert.setNegativeButton(CancelText,CancelListener);
                }
    			Dialog=Alert.create();
    			// Not cancelable: the back key cannot dismiss it, so pressing a button is the only
    			// way to close the dialog and fire a listener.
    			Dialog.setCancelable(false);
    			Dialog.show();
    		}
    	});
    }   
	
	/**
	 * Forwards an OK press to NativeOkListener. As an inner class, it can reach the private native
	 * method of its outer instance.
	 */
	class OkNativeButton implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			NativeOkListener();
		}
	}
	
	class CancelNativeButton implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			NativeCancelListener();
		}
	}
	
	public void NativeShow(boolean CancelButton)
	{
		// When CancelButton is false, only an OK button is shown and NativeCancelListener can
		// never fire.
		if (CancelButton)
		    Show(new OkNativeButton(), new CancelNativeButton());
		else
		    Show(new OkNativeButton(), null);
	}
	
	// обработчик нажатия Ok
	native private void NativeOkListener();
	// обработчик нажатия Cancel
	native private void NativeCancelListener();
}
