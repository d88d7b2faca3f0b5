// Stand-in for the Dropbox Android SDK's AndroidAuthSession, written from this app's calls.
// The sign-in opens nothing: startAuthentication counts as the user approving the app.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession extends Session {
	private AccessTokenPair mTokens = null;
	private boolean mAuthApproved = false;

	public AndroidAuthSession(AppKeyPair appKeys, AccessType accessType) {
		super(appKeys, accessType);
	}

	public void startAuthentication(Context context) {
		mAuthApproved = true;
	}

	/** True after startAuthentication until finishAuthentication consumes it. */
	public boolean authenticationSuccessful() {
		return mAuthApproved;
	}

	/** Issues a new token pair and links the session. */
	public void finishAuthentication() throws IllegalStateException {
		if (!mAuthApproved)
			throw new IllegalStateException("Authentication was not started");
		mAuthApproved = false;
		// Tokens are random UUIDs made locally; the SDK gets them from Dropbox after the user
		// signs in.
		setAccessTokenPair(new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
	}

	public AccessTokenPair getAccessTokenPair() {
		return mTokens;
	}

	public void setAccessTokenPair(AccessTokenPair tokens) {
		mTokens = tokens;
	}

	@Override
	public boolean isLinked() {
		return mTokens != null;
	}
}
