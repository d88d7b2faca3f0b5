// Stand-in for the Dropbox Android SDK's Session, written from this app's calls.
package com.dropbox.client2.session;

public abstract class Session {
	public enum AccessType { APP_FOLDER }

	/**
	 * Both arguments are discarded; the SDK session keeps them.
	 */
	protected Session(AppKeyPair appKeys, AccessType accessType) {
	}

	/** True once the session holds an access token pair. */
	public abstract boolean isLinked();
}
