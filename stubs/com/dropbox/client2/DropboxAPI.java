// Stand-in for the Dropbox Android SDK's DropboxAPI, written from this app's calls. The account is a
// local folder: system property "dropbox.standin.root", default <java.io.tmpdir>/dropbox-standin.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
	/**
	 * Only path and contents exist here; the SDK entry also holds size, revision and a folder
	 * flag.
	 */
	public static class Entry {
		public String path;
		public List<Entry> contents;
	}

	public static class DropboxLink {
		public String url;
	}

	/** Upload/download progress callback; this app always passes null. */
	public abstract static class ProgressListener {
	}

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** Stores at most length bytes of is under path, replacing any file there. */
	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
			throws DropboxException {
		// The listener is never called here; the SDK reports progress through it.
		File f = local(path);
		File parent = f.getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs())
			throw new DropboxException("Couldn't create folder " + parent);
		try (OutputStream os = new FileOutputStream(f)) {
			byte[] buf = new byte[8192];
			long done = 0;
			int n;
			while (done < length && (n = is.read(buf, 0, (int) Math.min(buf.length, length - done))) > 0) {
				os.write(buf, 0, n);
				done += n;
			}
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return entry(path);
	}

	/** Copies the file stored under path into os. */
	public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener)
			throws DropboxException {
		// rev is ignored, so the one stored copy comes back; the SDK fetches that revision.
		File f = local(path);
		if (!f.isFile())
			throw new DropboxException("No file " + path);
		try (InputStream is = new FileInputStream(f)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) > 0)
				os.write(buf, 0, n);
		} catch (IOException e) {
			throw new DropboxException(e);
		}
		return entry(path);
	}

	/** Entry for the folder at path; with list, its contents are the folder's entries by name. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxException {
		// fileLimit, hash and rev are ignored and a file path throws, unlike the SDK.
		String[] names = local(path).list();
		if (names == null)
			throw new DropboxException("No folder " + path);
		Entry dir = entry(path);
		if (list) {
			Arrays.sort(names);
			String base = path.endsWith("/") ? path : path + "/";
			dir.contents = new ArrayList<Entry>(names.length);
			for (String name : names)
				dir.contents.add(entry(base + name));
		}
		return dir;
	}

	/** Link (a file: URL) to the file stored under path. */
	public DropboxLink media(String path, boolean ssl) throws DropboxException {
		File f = local(path);
		if (!f.isFile())
			throw new DropboxException("No file " + path);
		DropboxLink link = new DropboxLink();
		link.url = f.toURI().toString();
		return link;
	}

	private File local(String path) throws DropboxException {
		if (!mSession.isLinked())
			throw new DropboxUnlinkedException();
		if (path == null || Arrays.asList(path.split("/")).contains(".."))
			throw new DropboxException("Bad path " + path);
		return new File(System.getProperty("dropbox.standin.root",
				System.getProperty("java.io.tmpdir") + "/dropbox-standin"), path);
	}

	private static Entry entry(String path) {
		Entry e = new Entry();
		e.path = path;
		return e;
	}
}
