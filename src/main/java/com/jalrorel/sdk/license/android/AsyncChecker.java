package com.jalrorel.sdk.license.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The licence check's type 1: asks Google Play's licensing service whether the user holds a licence
 * for the app. A "licensed" answer counts only when its data is signed with the app's public key
 * and the session allows it; the callback gets TRUE, or what stood in the way.
 */
final class AsyncChecker implements ServiceConnection {
	private final Activity activity;
	private final ServerSession session;
	private final String publicKey;
	private volatile ResultCallback callback = null;

	AsyncChecker(final Activity activity, final ServerSession session, final String publicKey) {
		this.activity = activity;
		this.session = session;
		this.publicKey = publicKey;
	}

	void check(final ResultCallback callback) {
		this.callback = callback;
		// If the bind fails, no connection will come, so the callback is answered at once.
		if (!activity.bindService(new Intent(ILicensingService.class.getName())
				.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE))
			answer("no licensing service");
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder binder) {
		try {
			ILicensingService.Stub.asInterface(binder).checkLicense(new SecureRandom().nextLong(),
					activity.getPackageName(), new ILicenseResultListener() {
						@Override
						public void verifyLicense(final int code, final String data, final String signature) {
							// A Boolean TRUE needs both the session's consent to the code and a
							// valid signature. Otherwise the answer is a string naming the code.
							answer(session.allows(code) && isSigned(data, signature) ? Boolean.TRUE
									: (Object) ("licence answer " + code));
						}
					});
		} catch (final Exception ex) {
			answer(ex);
		}
	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {
		// Only marks the session; a pending callback is not answered here.
		session.setAvailable(false);
	}

	private boolean isSigned(final String data, final String signature) {
		try {
			// A bad key, a bad signature encoding or null data all count as unsigned.
			final Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (final Exception ex) {
			return false;
		}
	}

	private void answer(final Object result) {
		// Read once, so a destroy running at the same time cannot null it between the check and
		// the call. Answers after destroy are dropped.
		final ResultCallback cb = callback;
		if (cb != null)
			cb.onResult(result);
	}

	void destroy() {
		callback = null;
		try {
			// Unbinding a service that was never bound throws; that is ignored so destroy is safe
			// after a failed bind.
			activity.unbindService(this);
		} catch (final Exception ex) {
		}
	}
}
