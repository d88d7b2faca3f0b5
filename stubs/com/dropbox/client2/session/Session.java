// Stand-in for the Dropbox Android SDK's Session, written from this app's calls.
package com.dropbox.client2.session;

public abstract class Session {
	public enum AccessType { APP_FOLDER, DROPBOX }

	protected final AppKeyPair mAppKeys;
	protected final AccessType mAccessType;

	protected Session(AppKeyPair appKeys, AccessType accessType) {
		mAppKeys = appKeys;
		mAccessType = accessType;
	}

	/** True once the session holds an access token pair. */
	public abstract boolean isLinked();
}
