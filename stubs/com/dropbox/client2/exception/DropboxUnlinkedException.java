// Stand-in for the Dropbox Android SDK's DropboxUnlinkedException, written from this app's calls.
package com.dropbox.client2.exception;

/** Thrown when an API call is made while the session is not linked. */
public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("Session is not linked");
	}
}
