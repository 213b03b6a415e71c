/*
 * Carries out SyncClient's connect, folder, listing, get and put steps on an FTP server through
 * Apache Commons Net, using FTPClient or, for SSL/TLS, FTPSClient. The server settings come from a
 * Bundle or a SyncFile and must be set before doConnect. doConnect opens the connection, logs in,
 * and sets passive binary mode on m_ftp. Later calls work relative to the server's working folder,
 * and m_currentDirectory is kept equal to it after each change.
 */
package gov.syrotor.cspro.sync;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.util.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * Syncs with an FTP server, in the clear or over SSL/TLS (SSLTLS implicit or explicit).
 */
public class FTPSyncClient extends SyncClient {

	private static final String TAG = "FTPSyncClient";

	/**
	 * The host's port, when given, overrides the default port, and its path, when given, is the
	 * starting folder.
	 */
	private URI m_host = null;
	private String m_username = null;
	private String m_password = null;
	/**
	 * "none" (case ignored) gives plain FTP, "implicit" gives implicit FTPS, and any other value
	 * gives explicit FTPS.
	 */
	private String m_sslTls = "none";
	private FTPClient m_ftp = null;
	/**
	 * Kept here so that it can be read on the UI thread without a round trip to the server.
	 */
	private String m_currentDirectory = "/";

	public FTPSyncClient(Context context, String rootFolder) {
		super(context, rootFolder);
		setSyncType(SyncType.FTP);
	}

	@Override
	public int getIcon() {
		return 0;
	}

	@Override
	public String respondsToScheme() {
		return FTP_SCHEME;
	}

	@Override
	public Bundle getServerParameters() {
		Bundle bundle = new Bundle();
		// Uses the same keys that setServerParameters(Bundle) reads, so a bundle from here can be
		// fed back there.
		bundle.putString("host", m_host == null ? null : m_host.toString());
		bundle.putString("username", m_username);
		bundle.putString("password", m_password);
		bundle.putString("ftpSecurity", m_sslTls);
		return bundle;
	}

	@Override
	protected void setServerParameters(Bundle bundle) {
		// A missing host or security key keeps the earlier value, while username and password are
		// always replaced, even with null.
		if (bundle.getString("host") != null)
			m_host = URI.create(bundle.getString("host"));
		m_username = bundle.getString("username");
		m_password = bundle.getString("password");
		if (bundle.getString("ftpSecurity") != null)
			m_sslTls = bundle.getString("ftpSecurity");
	}

	@Override
	protected void setServerParameters(SyncFile syncFile) {
		m_host = syncFile.getHost();
		m_username = syncFile.getUsername();
		m_password = syncFile.getPassword();
		if (syncFile.getSslTls() != null)
			m_sslTls = syncFile.getSslTls();
	}

	private String describeHost() {
		return m_host == null ? "" : m_host.toString();
	}

	@Override
	protected void doConnect() throws SyncException {
		// Fails before any socket is opened when the URI has no host part.
		if (m_host == null || Util.stringIsNullOrEmpty(m_host.getHost()))
			throw new SyncException(getContext().getString(R.string.sync_error_connect_failed, describeHost()));

		boolean implicit = m_sslTls.equalsIgnoreCase("implicit");
		m_ftp = m_sslTls.equalsIgnoreCase("none") ? new FTPClient() : new FTPSClient(implicit);
		int port = m_host.getPort() > 0 ? m_host.getPort() : (implicit ? 990 : FTP.DEFAULT_PORT);

		// Set before connecting, so that folder and file names in commands and replies are read
		// and sent as UTF-8.
		m_ftp.setControlEncoding("UTF-8");
		try {
			m_ftp.connect(m_host.getHost(), port);
			// The TCP connect can succeed while the server's greeting refuses; turning that into
			// an IOException sends it down the same failure path.
			if (!FTPReply.isPositiveCompletion(m_ftp.getReplyCode()))
				throw new IOException(m_ftp.getReplyString());
		} catch (IOException e) {
			Log.e(TAG, "Error connecting to " + describeHost(), e);
			// Closes the socket so that isConnected reports false after a failed connect.
			closeQuietly();
			throw new SyncException(getContext().getString(R.string.sync_error_connect_failed, describeHost()), e);
		}

		try {
			// login returns false when the server rejects the credentials; that is reported as a
			// login error, not a connect error.
			if (!m_ftp.login(m_username, m_password)) {
				closeQuietly();
				throw new SyncException(getContext().getString(R.string.sync_error_login_failed, describeHost()));
			}
			// PBSZ 0 and PROT P ask for a protected data channel, so listings and file transfers
			// are encrypted like the control channel; they are sent after login.
			if (m_ftp instanceof FTPSClient) {
				((FTPSClient) m_ftp).execPBSZ(0);
				((FTPSClient) m_ftp).execPROT("P");
			}
			// Needed on every connect, because each connect makes a new client; in passive mode
			// the client opens the data connections.
			m_ftp.enterLocalPassiveMode();
			// Binary mode sends files byte for byte, with no line-ending translation.
			m_ftp.setFileType(FTP.BINARY_FILE_TYPE);
			m_currentDirectory = m_ftp.printWorkingDirectory();
		} catch (IOException e) {
			closeQuietly();
			throw new SyncException(getContext().getString(R.string.sync_error_connect_failed, describeHost()), e);
		}

		// A Host with a path, such as ftp://example.org/surveys, starts in that folder.
		if (!Util.stringIsNullOrEmpty(m_host.getPath()) && !m_host.getPath().equals("/"))
			doChangeRemoteDirectory(m_host.getPath());
	}

	@Override
	protected void doDisconnect() throws SyncException {
		// Logout errors are only logged, so that closeQuietly still runs and the socket is closed.
		if (m_ftp != null && m_ftp.isConnected()) {
			try {
				m_ftp.logout();
			} catch (IOException e) {
				Log.d(TAG, "Error logging out", e);
			}
		}
		closeQuietly();
	}

	/**
	 * m_ftp is kept, not cleared, so that isConnected goes by the socket state.
	 */
	private void closeQuietly() {
		if (m_ftp != null && m_ftp.isConnected()) {
			try {
				m_ftp.disconnect();
			} catch (IOException e) {
				Log.d(TAG, "Error disconnecting", e);
			}
		}
	}

	@Override
	public boolean isConnected() {
		return m_ftp != null && m_ftp.isConnected();
	}

	@Override
	public String currentRemoteDirectory() {
		return m_currentDirectory;
	}

	@Override
	protected void doChangeRemoteDirectory(String dir) throws SyncException {
		try {
			// The folder is read back from the server instead of being built here, so the cache
			// holds the server's own form: "sub" from "/data" becomes "/data/sub".
			if (!m_ftp.changeWorkingDirectory(dir))
				throw new SyncException(getContext().getString(R.string.sync_error_set_server_path, dir));
			m_currentDirectory = m_ftp.printWorkingDirectory();
		} catch (IOException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_set_server_path, dir), e);
		}
	}

	/**
	 * Creates the folder and any missing parents; folders that are already there are kept.
	 */
	@Override
	protected void doMkdir(String dir) throws SyncException {
		try {
			// Example: from "/data", "a/b" makes "/data/a" and then "/data/a/b"; "/x/y" makes "/x"
			// and then "/x/y".
			String path = dir.startsWith("/") ? "/" : m_currentDirectory;
			for (String component : dir.split("/")) {
				if (component.isEmpty())
					continue;
				path = Util.combinePath(path, component);
				// makeDirectory fails on a folder that already exists, so changing into it is the
				// test for that; only when both fail is it an error. The probe moves the working
				// folder.
				if (!m_ftp.makeDirectory(path) && !m_ftp.changeWorkingDirectory(path))
					throw new SyncException(getContext().getString(R.string.sync_error_create_server_path, dir));
			}
			// Moves back to the cached folder after the probes, so later relative names and
			// currentRemoteDirectory agree again; this call's result isn't checked.
			m_ftp.changeWorkingDirectory(m_currentDirectory);
		} catch (IOException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_create_server_path, dir), e);
		}
	}

	@Override
	protected List<FileInfo> doRemoteFileListing() throws SyncException {
		try {
			FTPFile[] files = m_ftp.listFiles();
			if (files == null)
				throw new IOException(m_ftp.getReplyString());
			List<FileInfo> listing = new ArrayList<FileInfo>();
			for (FTPFile file : files) {
				// Null entries are lines Commons Net couldn't parse; "." and ".." are left out so
				// that callers see only real entries.
				if (file == null || file.getName().equals(".") || file.getName().equals(".."))
					continue;
				listing.add(new FileInfo(file.getName(), file.isDirectory()));
			}
			return listing;
		} catch (IOException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_file_listing, m_currentDirectory), e);
		}
	}

	/**
	 * Downloads into a temporary file beside the target first, so that a failed download leaves
	 * any earlier copy as it was.
	 */
	@Override
	protected void doGet(String localPath, String remoteFile) throws SyncException {
		File localFile = new File(Util.combinePath(localPath, remoteFile));
		// Example: localPath "/sdcard/x" and remoteFile "a.csdb" download to
		// "/sdcard/x/a.csdb.part" and then rename.
		File tempFile = new File(localFile.getPath() + ".part");
		try {
			boolean retrieved;
			OutputStream out = new FileOutputStream(tempFile);
			try {
				retrieved = m_ftp.retrieveFile(remoteFile, out);
			} finally {
				// Closed before the rename, so the temporary file is complete on disk when it
				// takes the target's name.
				out.close();
			}
			if (!retrieved || !tempFile.renameTo(localFile))
				throw new IOException(m_ftp.getReplyString());
		} catch (IOException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_get, remoteFile, m_currentDirectory), e);
		} finally {
			// After a successful rename the temporary file is gone and this does nothing; after a
			// failure it removes the partial download.
			tempFile.delete();
		}
	}

	@Override
	protected void doPut(String filePath) throws SyncException {
		File file = new File(filePath);
		try {
			InputStream in = new FileInputStream(file);
			try {
				// Stored under the bare file name in the server's current folder, whatever folder
				// the local file came from.
				if (!m_ftp.storeFile(file.getName(), in))
					throw new IOException(m_ftp.getReplyString());
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SyncException(getContext().getString(R.string.sync_error_put, filePath, currentLocalDirectory(),
					m_currentDirectory), e);
		}
	}
}
