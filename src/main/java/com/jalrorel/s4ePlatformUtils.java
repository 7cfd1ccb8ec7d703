/*
 * Static helpers the game uses to read and write the clipboard and to open a mail composer, each
 * reaching the system through Game.getActivity(). The clipboard setter and getter and
 * openEmailClient catch every Throwable and log it instead of passing it on.
 */
package com.jalrorel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.ClipboardManager;

import com.jalrorel.pelretec.Game;

import java.net.URLEncoder;

class s4ePlatformUtils
{
	/**
	 * Checks whether platform supports clipboard or not
	 */
	public static final boolean isClipboardSupported()
	{
		// Fixed at true here; setClipboardText and getClipboardText do the real work and fail
		// quietly.
		return true;
	}

	public static final void setClipboardText(String text)
	{
		try
		{
			// Uses the older text-based ClipboardManager type, which the clipboard service object
			// also satisfies.
			@SuppressWarnings("deprecation")
			ClipboardManager manager = (ClipboardManager)Game.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

			// A null argument clears the clipboard to an empty string.
			if (text == null)
				text = "";

			manager.setText(text);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets clipboard text
	 * 
	 * @return clipboard text or null if platform doesn't have clipboard access
	 */
	public static final String getClipboardText()
	{
		String text = null;
		try
		{
			@SuppressWarnings("deprecation")
			ClipboardManager manager = (ClipboardManager)Game.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence seq = manager.getText();

			// An empty clipboard or any failure leaves the result null.
			if (seq != null)
				text = seq.toString();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Checks whether platform supports email clients or not
	 */
	public static final boolean isEmailClientSupported()
	{
		return true;
	}
	
    public static final void openEmailClient(String address, String subject, String body)
    {
    	try
    	{
    		StringBuilder sb = new StringBuilder();

    		// URLEncoder turns spaces into '+', which a mailto URI does not read as a space, so
    		// each '+' becomes %20: subject "Hi there" becomes Hi%20there. A literal plus was
    		// already encoded as %2B and survives. The address is encoded too, so '@' appears as
    		// %40.
    		sb.append("mailto:")
                .append(address == null ? "" : URLEncoder.encode(address, "utf-8").replace("+", "%20"));

    		sb.append("?subject=").append(subject == null ? "" : URLEncoder.encode(subject, "utf-8").replace("+", "%20"));
    		sb.append("&body=").append(body == null ? "" : URLEncoder.encode(body, "utf-8").replace("+", "%20"));

    		final Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_VIEW);
    		// A VIEW intent with a mailto URI lets the system pick any app that handles mail
    		// links. startActivity throws if no app handles it, and the catch below logs that.
    		intent.addCategory(Intent.CATEGORY_BROWSABLE);
    		final Uri uri = Uri.parse(sb.toString());
    		intent.setData(uri);

        	Game.getActivity().startActivity(intent);
    		
    		SystemClock.sleep(15);
    	} 
    	catch (Throwable e)
    	{
    		e.printStackTrace();
    	}
    }
}
