// Stand-in for the Dropbox Android SDK's AppKeyPair, written from this app's calls.
package com.dropbox.client2.session;

public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
