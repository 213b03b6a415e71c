/*
 * Acts as a sync server backed by a folder on the device. Server paths are '/' separated and start
 * at "/" for the root. serverPath normalizes them so that they can't climb above the root. Only
 * serverFile joins them onto the real folder. Being connected is just a flag, set once the root
 * has been found to exist; m_currentDirectory is the only folder state.
 */
package gov.syrotor.cspro.sync;

import android.content.Context;
import android.os.Bundle;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.PathException;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.util.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Syncs with a folder of this device: the "server" is the root folder given, and server paths
 * are resolved inside it, never above it.
 */
public class LocalFileSyncClient extends SyncClient {

	private final String m_serverRoot;
	private String m_currentDirectory = "/";
	private boolean m_connected = false;

	public LocalFileSyncClient(Context context, String rootFolder) {
		super(context, rootFolder);
		// The same root also goes to the base class; it is kept here so that server paths can be
		// joined onto it.
		m_serverRoot = rootFolder;
		setSyncType(SyncType.LOCAL);
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public String respondsToScheme() {
		return LOCAL_FILE_SCHEME;
	}

	@Override
	public Bundle getServerParameters() {
		return new Bundle();
	}

	/**
	 * There are no server settings; the root is fixed by the constructor.
	 */
	@Override
	protected void setServerParameters(Bundle serverParams) {
	}

	@Override
	protected void setServerParameters(SyncFile syncFile) {
	}

	@Override
	public boolean isConnected() {
		return m_connected;
	}

	@Override
	protected void doConnect() throws SyncException {
		if (!new File(m_serverRoot).isDirectory())
			throw new SyncException(getContext().getString(R.string.sync_error_connect_failed, m_serverRoot));
		// Each connect starts again at the root.
		m_currentDirectory = "/";
		m_connected = true;
	}

	@Override
	protected void doDisconnect() {
		m_connected = false;
	}

	@Override
	public String currentRemoteDirectory() {
		return m_currentDirectory;
	}

	/**
	 * The server path of a path relative to the current folder, or absolute from the root.
	 */
	private String serverPath(String path) throws PathException {
		// Example: from "/a", "../b" becomes "/a/../b" and then "/b"; "../../x" from "/a" throws
		// PathException, which the callers turn into SyncException.
		return Util.normalizePath(path.startsWith("/") ? path : Util.combinePath(m_currentDirectory, path));
	}

	private File serverFile(String serverPath) {
		// Example: root "/sdcard/srv" and server path "/a/b" give "/sdcard/srv/a/b".
		return new File(Util.combinePath(m_serverRoot, serverPath));
	}

	@Override
	protected void doChangeRemoteDirectory(String dir) throws SyncException {
		try {
			String path = serverPath(dir);
			if (!serverFile(path).isDirectory())
				throw new SyncException(getContext().getString(R.string.sync_error_set_server_path, dir));
			// Stores the normalized server path, not dir as it was given.
			m_currentDirectory = path;
		} catch (PathException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_set_server_path, dir), e);
		}
	}

	@Override
	protected void doMkdir(String dir) throws SyncException {
		try {
			File folder = serverFile(serverPath(dir));
			// An existing folder counts as success; mkdirs also creates missing parents.
			if (!folder.isDirectory() && !folder.mkdirs())
				throw new SyncException(getContext().getString(R.string.sync_error_create_server_path, dir));
		} catch (PathException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_create_server_path, dir), e);
		}
	}

	@Override
	protected List<FileInfo> doRemoteFileListing() throws SyncException {
		// listFiles gives null when the folder is missing or can't be read.
		File[] files = serverFile(m_currentDirectory).listFiles();
		if (files == null)
			throw new SyncException(getContext().getString(R.string.sync_error_file_listing, m_currentDirectory));
		List<FileInfo> listing = new ArrayList<FileInfo>();
		for (File file : files)
			listing.add(new FileInfo(file.getName(), file.isDirectory()));
		return listing;
	}

	@Override
	protected void doGet(String localPath, String remoteFile) throws SyncException {
		try {
			File source = serverFile(serverPath(remoteFile));
			if (!source.isFile())
				throw new IOException("No file " + source);
			// A name with folder parts, such as "sub/a.txt", is read from that server folder and
			// written to the same relative path under localPath; an existing local file is
			// overwritten.
			Util.copyFile(source, new File(Util.combinePath(localPath, remoteFile)));
		} catch (PathException | IOException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_get, remoteFile, m_currentDirectory), e);
		}
	}

	@Override
	protected void doPut(String filePath) throws SyncException {
		File source = new File(filePath);
		try {
			// Only the file name is used, so the copy lands in the current server folder and
			// overwrites any file of that name.
			Util.copyFile(source, serverFile(serverPath(source.getName())));
		} catch (PathException | IOException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_put, filePath, currentLocalDirectory(),
					m_currentDirectory), e);
		}
	}
}
