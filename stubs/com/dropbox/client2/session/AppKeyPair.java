// Stand-in for the Dropbox Android SDK's AppKeyPair, written from this app's calls.
package com.dropbox.client2.session;

public class AppKeyPair {
	/**
	 * Both arguments are discarded; the SDK's pair keeps them.
	 */
	public AppKeyPair(String key, String secret) {
	}
}
