/*
 * Finds a Bluetooth device by name or address, opens an RFCOMM socket to it and runs an OBEX
 * folder-browsing session over that socket to list, fetch, send and create remote files. doConnect
 * drives the order: scanForDevice waits on a ScanThread that handles adapter broadcasts on its own
 * looper, connectToSocket waits on a retrying ConnectThread, and only then is the OBEX session
 * connected. The remote working directory is kept in m_currentDirectory and replayed to the server
 * one component at a time, since OBEX calls take bare names. An adapter that was off is switched
 * on for the scan and off again afterwards.
 */
package gov.syrotor.cspro.sync.p2p.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.PathException;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.SyncClient;
import gov.syrotor.cspro.sync.SyncException;
import gov.syrotor.cspro.sync.SyncFile;
import gov.syrotor.cspro.sync.p2p.FileMetadata;
import gov.syrotor.cspro.util.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.obex.ClientOperation;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Client for scanning and connecting to a bluetooth device and retrieving files from it.
 *
 */
public class BluetoothSyncClient extends SyncClient {

    private static final String TAG = "BluetoothSyncClient";

    private final Context m_context;
    private final BluetoothAdapter m_adapter;
    private String m_currentDirectory = File.separator; // working directory (relative to the root folder)
    private BluetoothSocket m_socket = null;
    private ClientSession m_session = null;
    /**
     * MAC address; when set, the scan looks the device up directly instead of discovering it by
     * name, and m_deviceName is then taken from that device.
     */
    private String m_deviceAddress;
    /**
     * Matched case-insensitively against the names of discovered devices; it is also the only
     * value carried in the server parameters, under the key "device".
     */
    private String m_deviceName;
    private boolean m_wasBluetoothEnabled = true; // whether the bluetooth adapter was enabled before use; if not, it is disabled again afterwards.
    /**
     * Kept so that cancelSync, called from another thread, can stop the scan or the socket connect
     * attempt.
     */
    private ScanThread m_scanThread = null;
    private ConnectThread m_connectThread = null;

    /**
     * @param context
     * @param rootFolder Working directory argument for SyncClient constructor
     */
    public BluetoothSyncClient(final Context context, final String rootFolder) {
        super(context, rootFolder);
        m_context = context;
        // May be null on hardware without Bluetooth; doConnect checks this before any other use.
        m_adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int getIcon() {
        return 0;
    }

    @Override
    public Bundle getServerParameters() {
        // Only the device name goes into the bundle; the MAC address from setDeviceAddress is not
        // carried.
        Bundle bundle = new Bundle();
        bundle.putString("device", m_deviceName);
        return bundle;
    }

    @Override
    protected void setServerParameters(Bundle bundle) {
        m_deviceName = bundle.getString("device");
    }

    @Override
    protected void setServerParameters(SyncFile syncFile) {
        m_deviceName = syncFile.getServerDeviceName();
    }

    /**
     * Scans and finds specified bluetooth device and then creates a connection to it using OBEX protocol.
     * This should be done off the main thread because it may take seconds to complete
     * @throws SyncException
     */
    @Override
    protected void doConnect() throws SyncException {

        Log.d(TAG, "Connecting to bluetooth device " + m_deviceName);

        if (m_adapter == null) {
            throw new SyncException(m_context.getString(R.string.sync_error_bluetooth_not_supported));
        }

        // Blocks for up to about 91 seconds, the 90-second wait plus a 1-second wait after
        // aborting; null means no matching device was found or the scan could not start.
        BluetoothDevice device = scanForDevice();
        if (device == null) {
            throw new SyncException(m_context.getString(R.string.sync_error_connect_failed, m_deviceName));
        }

        try {
            // The scan thread only quits its looper when it stops, so a discovery it started may
            // still be running here.
            m_adapter.cancelDiscovery();
            // The socket is located by service UUID and is not yet connected at this point.
            m_socket = device.createRfcommSocketToServiceRecord(BluetoothSyncConstants.SERVICE_UUID);
            connectToSocket();
            m_session = new ClientSession(new BluetoothOppRfcommTransport(m_socket));
            HeaderSet headers = new HeaderSet();
            // TARGET carries the 16-byte form of the folder-browsing UUID built by
            // uuidToByteArray.
            headers.setHeader(HeaderSet.TARGET, uuidToByteArray(BluetoothSyncConstants.OBEX_FOLDER_BROWSING_UUID));
            // A response other than OK becomes an IOException so the catch below cleans up the
            // same way as for transport errors.
            if (m_session.connect(headers).responseCode != ResponseCodes.OBEX_HTTP_OK) {
                throw new IOException("OBEX connect refused");
            }
        }
        catch (IOException e) {
            // A failed connect leaves no session or socket behind, so isConnected reports false.
            doDisconnect();
            throw new SyncException(m_context.getString(R.string.sync_error_connect_failed, m_deviceName));
        }
        catch (InterruptedException e) {
            // Thrown by the join in connectToSocket when this thread is interrupted while waiting.
            throw new SyncException(m_context.getString(R.string.sync_error_connect_failed, m_deviceName));
        }
    }

    /**
     * Connects the socket on a separate thread, which retries on failure. If the socket is still not
     * connected after the timeout, the attempt is interrupted and the socket closed.
     *
     * @throws InterruptedException
     * @throws IOException
     */
    private void connectToSocket() throws InterruptedException, IOException {

        // The connect runs on a worker so this thread can bound the wait; the worker itself stops
        // retrying 30 seconds after its first attempt.
        m_connectThread = new ConnectThread();
        m_connectThread.start();
        // Waits at most 60000 ms.
        m_connectThread.join(1 * 60 * 1000);

        // A live thread means connect() is still blocked; interrupting only stops its retries, so
        // the unconnected socket is closed, which ends the blocked call.
        if (m_connectThread.isAlive()) {
            m_connectThread.interrupt();
            if (!m_socket.isConnected()) {
                m_socket.close();
            }
        }
        // Cleared so cancelSync does not interrupt a finished thread.
        m_connectThread = null;

        // Covers both the timeout and the worker giving up after its retry window; in either case
        // the socket is unconnected.
        if (!m_socket.isConnected()) {
            throw new IOException("Timeout connecting to socket");
        }
    }

    /**
     * Scans for nearby bluetooth devices till the specified device is found
     *
     * @return bluetooth device we're looking for
     */
    private BluetoothDevice scanForDevice() {

        // Daemon, so a scan thread left running cannot keep the process alive.
        m_scanThread = new ScanThread();
        m_scanThread.setDaemon(true);
        m_scanThread.start();

        try {
            // Up to 90 seconds; the scan thread also ends on its own when a discovery finishes
            // more than 60 s after the scan began, or when a discovery shows no finish within 30
            // s.
            m_scanThread.join(90000);
        }
        catch (InterruptedException ex) { }

        BluetoothDevice device;
        // No device in time: stop the loop and give the thread a second to unregister its receiver
        // before returning.
        if (!m_scanThread.wasSuccessfull()) {
            m_scanThread.abort();
            try {
                m_scanThread.join(1000);
            }
            catch (InterruptedException ex) { }

            // Restores the adapter state only if the scan thread found it off and turned it on.
            if (!m_wasBluetoothEnabled && (m_adapter != null) && m_adapter.isEnabled()) {
                m_adapter.disable();
            }
            device = null;
        }
        else {
            device = m_scanThread.getDevice();
            // Dropped on success so a later cancelSync no longer aborts it.
            m_scanThread = null;
        }

        return device;
    }

    @Override
    public void cancelSync() {
        super.cancelSync();
        // Abort quits the scan looper, so the join in scanForDevice returns early with no device;
        // interrupting the connect thread stops its retry loop.
        if (m_scanThread != null) {
            m_scanThread.abort();
        }
        if (m_connectThread != null) {
            m_connectThread.interrupt();
        }
    }

    private byte[] uuidToByteArray(UUID uuid) {
        // Packs the UUID as 16 bytes, the high 64 bits first and then the low 64 bits, in
        // ByteBuffer's default big-endian order; for example, a high half of 1 gives bytes 0 to 6
        // as zero and byte 7 as 1.
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    @Override
    protected void doDisconnect() throws SyncException {

        // Each step logs and ignores its own IOException, so the later steps, closing the socket
        // and restoring the adapter, still run.
        if (m_session != null) {
            try {
                m_session.disconnect(null);
            }
            catch (IOException e) {
                Log.d(TAG, "Error disconnecting bluetooth session", e);
            }
            try {
                m_session.close();
            }
            catch (IOException e) {
                Log.d(TAG, "Error closing bluetooth session", e);
            }
            // Nulling the session is what makes isConnected report false.
            m_session = null;
        }

        if (m_socket != null) {
            try {
                m_socket.close();
            }
            catch (IOException e) {
                Log.d(TAG, "Error closing bluetooth socket", e);
            }
            m_socket = null;
        }

        // Turns the adapter off again if the scan found it disabled.
        if ((m_adapter != null) && !m_wasBluetoothEnabled) {
            m_adapter.disable();
        }
    }

    @Override
    public String currentRemoteDirectory() {
        return m_currentDirectory;
    }

    @Override
    protected void doChangeRemoteDirectory(String path) throws SyncException {
        setPath(path, false);
    }

    /**
     * Explicitly sets the path within the OBEX session. This is necessary because many of the OBEX operations only take a
     * filename, so we need to make sure that the path has already been set appropriately.
     * The OBEX set path function only handles one path level, so we need to traverse the directories one at a time as required
     * for the supplied path.
     *
     * @param path Client specified path
     * @param create Create the directory
     * @throws SyncException
     */
    void setPath(String path, boolean create) throws SyncException {

        // Relative paths are resolved against the current directory before resetPath overwrites it
        // with the root; for example, current "/a" and path "b" give "/a/b". The path must be
        // non-empty.
        if (path.charAt(0) != File.separatorChar) {
            path = Util.combinePath(m_currentDirectory, path);
        }

        // The server is first returned to its root so the walk below can treat every component as
        // absolute.
        resetPath();
        try {
            // remove leading separator, split into directory components
            String normalizedPath = Util.normalizePath(path).substring(1);
            // A path that is only the root leaves the session at the root after resetPath.
            if (!normalizedPath.isEmpty()) {
                String[] components = normalizedPath.split(File.separator);
                for (String c: components) {
                    HeaderSet headers = new HeaderSet();
                    // One OBEX SETPATH is sent per component, so "/a/b" becomes "a" then "b"; with
                    // create set, the create flag goes with every level.
                    headers.setHeader(HeaderSet.NAME, c);
                    try {
                        HeaderSet response = m_session.setPath(headers, false, create);
                        if (response.responseCode != ResponseCodes.OBEX_HTTP_OK) {
                            Log.e(TAG, "Set path failed with code " + response.responseCode);
                            throw new SyncException(m_context.getString(create ? R.string.sync_error_create_server_path : R.string.sync_error_set_server_path, path));
                        }
                    }
                    catch (IOException e) {
                        throw new SyncException(m_context.getString(create ? R.string.sync_error_create_server_path : R.string.sync_error_set_server_path, path), e);
                    }

                    // Updated per component, so after a failure partway m_currentDirectory names
                    // the deepest level the server accepted.
                    m_currentDirectory = Util.combinePath(m_currentDirectory, c);
                }
            }
        }
        catch (PathException ex) {
            throw new SyncException(m_context.getString(create ? R.string.sync_error_create_server_path : R.string.sync_error_set_server_path, path), ex);
        }
    }

    /**
     * Sends a null path to set the current working directory to the root directory. All relative paths will be relative to that directory.
     *
     * @throws SyncException
     */
    private void resetPath() throws SyncException {

        // Set before the request, so the local directory reads as the root even if the request
        // fails.
        m_currentDirectory = File.separator;

        try {
            // A null header set with backup false moves the server to its root folder.
            HeaderSet response = m_session.setPath(null, false, false);
            if (response.responseCode != ResponseCodes.OBEX_HTTP_OK) {
                Log.e(TAG, "Set root path failed with code " + response.responseCode);
                throw new SyncException(m_context.getString(R.string.sync_error_set_server_path, "/"));
            }
        }
        catch (IOException e) {
            throw new SyncException(m_context.getString(R.string.sync_error_set_server_path, "/"));
        }
    }

    @Override
    protected List<FileInfo> doRemoteFileListing() throws SyncException {

        HeaderSet headers = new HeaderSet();
        // Requests the folder-listing object for the server's current directory, an XML document.
        headers.setHeader(HeaderSet.TYPE, "x-obex/folder-listing");
        ClientOperation op = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            op = (ClientOperation)m_session.get(headers);
            InputStream is = op.openInputStream();
            // The whole listing is buffered in memory; the response code is checked only after the
            // body has been read to its end.
            Util.copyStreams(is, os);
            os.close();
            is.close();
            HeaderSet response = op.getReceivedHeader();
            if (response.responseCode != ResponseCodes.OBEX_HTTP_OK) {
                Log.e(TAG, "Folder listing failed with code " + response.responseCode);
                throw new SyncException(m_context.getString(R.string.sync_error_file_listing, m_currentDirectory));
            }
            // Decoded as UTF-8 before parsing.
            String listing = os.toString("UTF-8");
            Log.d(TAG, "Listing: " + listing);
            return parseObexFolderListing(listing);
        }
        catch (IOException ex) {
            throw new SyncException(m_context.getString(R.string.sync_error_file_listing, m_currentDirectory), ex);
        }
        finally {
            // Closes the operation on every path, including the exception thrown for a non-OK
            // code.
            if (op != null) {
                try {
                    op.close();
                }
                catch (IOException ex) { }
            }
        }
    }

    /**
     * Parse the XML content of OBEX folder listing and create FileInfo elements from them
     *
     * @param xml XML representing OBEX folder listing
     * @return list of files
     * @throws SyncException
     */
    private List<FileInfo> parseObexFolderListing(String xml) throws SyncException {

        try {
            ArrayList<FileInfo> files = new ArrayList<FileInfo>();

            XmlPullParser xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xml));
            // Walks every parser event; only start tags named "file" or "folder" produce entries,
            // and all other elements, such as the root, are skipped.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    // Read before the tag name is checked; it is null when the element has no name
                    // attribute and is then passed to FileInfo as null.
                    String name = xpp.getAttributeValue(null, "name");
                    if (xpp.getName().equals("file")) {
                        files.add(new FileInfo(name, false));
                    }
                    else if (xpp.getName().equals("folder")) {
                        files.add(new FileInfo(name, true));
                    }
                }
                xpp.next();
            }

            return files;
        }
        catch (IOException ex) {
            throw new SyncException(m_context.getString(R.string.sync_error_file_listing, m_currentDirectory), ex);
        }
        catch (XmlPullParserException ex) {
            throw new SyncException(m_context.getString(R.string.sync_error_file_listing, m_currentDirectory), ex);
        }
    }

    @Override
    protected void doGet(String destPath, String source) throws SyncException {

        HeaderSet headers = new HeaderSet();
        headers.setHeader(HeaderSet.NAME, source);

        // The source name is joined to destPath, so a name with parent-directory parts could point
        // outside it; isInsideFolder is checked before anything is fetched.
        String localFilePath = Util.combinePath(destPath, source);

        // We initially save the file to a temporary file on the device. The md5 computed for it is then compared
        // to the value that the server provided.
        File tempFile = null;
        FileOutputStream fos = null;
        InputStream is = null;
        Operation op = null;

        try {
            // For example, destPath "/data/app" and source "../x" resolve to "/data/x", which does
            // not start with "/data/app/", so the get fails with no transfer.
            if (!isInsideFolder(new File(destPath), new File(localFilePath))) {
                throw new SyncException(m_context.getString(R.string.sync_error_get, source, m_currentDirectory));
            }

            // Written to a temporary file so a failed or mismatched transfer leaves the
            // destination untouched; the finally block deletes it in every case.
            tempFile = File.createTempFile("BluetoothSyncClientGet", null);
            fos = new FileOutputStream(tempFile);
            op = m_session.get(headers);
            is = op.openInputStream();
            Util.copyStreams(is, fos);
            // Streams are closed before the response is read; the repeat closes in finally cover
            // the early exits.
            fos.close();
            is.close();

            HeaderSet response = op.getReceivedHeader();
            if (response.responseCode != ResponseCodes.OBEX_HTTP_OK) {
                Log.e(TAG, "Get failed with code " + response.responseCode);
                throw new SyncException(m_context.getString(R.string.sync_error_get, source, m_currentDirectory));
            }

            // When the server's HTTP header block has Content-MD5, the hash of the temp file must
            // equal it; without that header the file is kept without a hash check.
            Map<String, String> httpHeaders = ObexUtil.parseHttpHeaders((byte[])response.getHeader(HeaderSet.HTTP));
            if (httpHeaders != null) {
                String md5 = httpHeaders.get("Content-MD5");
                if ((md5 != null) && !md5.equals(FileMetadata.computeMD5(tempFile))) {
                    throw new SyncException(m_context.getString(R.string.sync_error_get_signature_mismatch, source));
                }
            }

            // move to correct location
            Util.copyFile(tempFile, new File(localFilePath));
        }
        catch (IOException e) {
            throw new SyncException(m_context.getString(R.string.sync_error_get, source, m_currentDirectory), e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) { }
            }
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) { }
            }
            if (op != null) {
                try {
                    op.close();
                }
                catch (IOException e) { }
            }
            // Also runs after success, since the data has already been copied to its destination.
            if ((tempFile != null) && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    @Override
    protected void doPut(String source) throws SyncException {

        File sourceFile = new File(source);
        // The headers carry only the file's bare name, so it is stored in the server's current
        // directory under that name.
        HeaderSet headers = createFilePutHeaders(sourceFile);
        OutputStream outStream = null;
        FileInputStream fileStream = null;
        Operation op = null;

        try {
            fileStream = new FileInputStream(sourceFile);
            op = m_session.put(headers);
            outStream = op.openOutputStream();
            Util.copyStreams(fileStream, outStream);
            outStream.flush();
            // Closing the output stream ends the body; the response code is only read after that.
            outStream.close();

            HeaderSet response = op.getReceivedHeader();
            if (response.responseCode != ResponseCodes.OBEX_HTTP_OK) {
                Log.e(TAG, "Put failed with code " + response.responseCode);
                throw new SyncException(m_context.getString(R.string.sync_error_put, source, currentLocalDirectory(), m_currentDirectory));
            }
        }
        catch (IOException e) {
            throw new SyncException(m_context.getString(R.string.sync_error_put, source, currentLocalDirectory(), m_currentDirectory), e);
        }
        finally {
            if (outStream != null) {
                try {
                    outStream.close();
                }
                catch (IOException e) { }
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                }
                catch (IOException e) { }
            }
            if (op != null) {
                try {
                    op.close();
                }
                catch (IOException e) { }
            }
        }
    }

    /**
     * Checks whether a file lies within the given folder once both paths are resolved
     *
     * @param folder Containing folder
     * @param file File to check
     * @return true if file is located below folder
     * @throws IOException
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links on both sides before they are
        // compared.
        String base = folder.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from matching, e.g.
        // "/data/app2/f" against base "/data/app"; the folder itself, "/data/app", does not match
        // either.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Create headers for a new file
     *
     * @param file File to be written
     * @return HeaderSet describing file
     */
    private HeaderSet createFilePutHeaders(File file) {

        HeaderSet headers = new HeaderSet();
        headers.setHeader(HeaderSet.NAME, file.getName());
        headers.setHeader(HeaderSet.LENGTH, file.length());
        // The file's last-modified time in milliseconds, sent as the ISO 8601 time header.
        Calendar modifiedTime = GregorianCalendar.getInstance();
        modifiedTime.setTimeInMillis(file.lastModified());
        headers.setHeader(HeaderSet.TIME_ISO_8601, modifiedTime);
        // Uses the same Content-MD5 name that doGet looks for on received files.
        String httpHeaders = "Content-MD5:" + FileMetadata.computeMD5(file) + "\r\n\r\n";
        // Encoded as US-ASCII; the header line is followed by an empty line, as in HTTP.
        headers.setHeader(HeaderSet.HTTP, httpHeaders.getBytes(Charset.forName("US-ASCII")));
        return headers;
    }

    /**
     * Creates the specified directory. This is done by setting the path to create the directory then resetting the path.
     *
     * @param dir Path to make
     * @throws SyncException
     */
    @Override
    protected void doMkdir(String dir) throws SyncException {

        // Saved as an absolute path, so the second setPath walks back down from the root to it.
        String original = m_currentDirectory;
        // Sends the create flag for every level of dir and leaves the session inside it.
        setPath(dir, true);
        setPath(original, false);
    }

    @Override
    public boolean isConnected() {
        // Depends only on the session, which is set once OBEX connect has been called and cleared
        // by doDisconnect.
        return m_session != null;
    }

    @Override
    public String respondsToScheme() {
        return "bluetooth";
    }

    public void setDeviceAddress(String mac) {
        // Takes effect when set before doConnect; a null address means the device is found by name
        // scanning.
        m_deviceAddress = mac;
    }

    private class ConnectThread extends Thread {

        @Override
        public void run() {
            // Elapsed real time keeps counting while the device sleeps, so the retry window is
            // measured in wall time.
            long startTime = SystemClock.elapsedRealtime();

            while (!isInterrupted()) {
                try {
                    // Blocks until connected or failed; returning ends the thread, and
                    // connectToSocket checks isConnected to learn the outcome.
                    m_socket.connect();
                    return;
                }
                catch (IOException e) {
                    long currentTime = SystemClock.elapsedRealtime();
                    long elapsed = currentTime - startTime;
                    // Retries every second while 30 s or less have passed since the first attempt;
                    // for example, a failure at 31000 ms ends the thread.
                    if (elapsed <= 30 * 1000) {
                        Log.d(TAG, "Failed to connect after " + elapsed + " ms, retrying...");
                        try {
                            Thread.sleep(1000);
                            continue;
                        }
                        catch (InterruptedException ex) {
                            // Fall through.
                        }
                    }
                    // Reached once the window has closed, or when interrupted during the pause.
                    return;
                }
            }
        }
    }

    /**
     * Thread used to search for a bluetooth device by name, which uses its own handler/looper to receive broadcast
     * events from the bluetooth adapter
     */
    private final class ScanThread extends Thread {

        /**
         * Volatile because abort reads it from other threads; it is bound to this thread's looper.
         */
        private volatile Handler m_handler;
        private volatile boolean m_aborted = false;
        private BluetoothDevice m_device = null;
        /**
         * Set at the first discovery start; finish events before then are ignored.
         */
        private boolean m_isDiscovering = false;
        /**
         * Starts and finishes are counted so that each 30-second watchdog can tell whether its own
         * discovery finished.
         */
        private int m_numDiscoveryStartAttempts = 0;
        private int m_numDiscoveryFinishes = 0;
        /**
         * Uptime at thread start; discovery is not restarted once more than 60 s have passed since
         * then.
         */
        private long m_scanStartTime;

        public boolean wasSuccessfull() { return m_device != null; }

        void abort() {
            // Called from other threads; before run has created m_handler, the flag keeps run
            // from looping.
            m_aborted = true;
            if (m_handler != null) {
                m_handler.getLooper().quit();
            }
        }

        public BluetoothDevice getDevice() { return m_device; }

        public void run() {

            Log.d(TAG, "Start bluetooth scan thread...");
            // A looper on this thread lets the receiver and the delayed runnables run here, on
            // this thread.
            Looper.prepare();
            m_handler = new Handler(Looper.myLooper());

            m_scanStartTime = SystemClock.uptimeMillis();

            BroadcastReceiver bluetoothBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context c, Intent intent) {

                    String action = intent.getAction();
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        // When this thread had to enable the adapter, the search starts at the ON
                        // state; failure to start discovery ends the scan.
                        int adapterState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                        if (adapterState == BluetoothAdapter.STATE_ON) {
                            try {
                                findDevice();
                            }
                            catch (SyncException ex) {
                                Log.e(TAG, "Failed to start bluetooth scan", ex);
                                abort();
                            }
                        }
                    }
                    else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Devices with no known name are skipped, since matching is by name.
                        if ((device != null) && (device.getName() != null)) {
                            Log.d(TAG, "Found device " + device.getName());
                            // Case-insensitive; the first match is kept and abort ends the loop.
                            if (device.getName().equalsIgnoreCase(m_deviceName)) {
                                m_device = device;
                                abort();
                            }
                        }
                    }
                    else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        Log.d(TAG, "Discovery started ");
                    }
                    else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && m_isDiscovering) {
                        m_numDiscoveryFinishes++;
                        Log.d(TAG, "Scan complete " + m_numDiscoveryFinishes);

                        // For example, a finish at 65 s after the start ends the scan, while one
                        // at 40 s schedules a new discovery 2 s later.
                        if (SystemClock.uptimeMillis() - m_scanStartTime > 60000) {
                            abort();
                        }
                        else {

                            Log.d(TAG, "Bluetooth discovery finished, restarting in 2 seconds");
                            m_handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startDiscovery();
                                    }
                                    catch (SyncException ex) {
                                        Log.e(TAG, "Failed to start bluetooth scan", ex);
                                        abort();
                                    }
                                }
                            }, 2000);
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Delivered on m_handler, so onReceive runs on this thread's looper.
            m_context.registerReceiver(bluetoothBroadcastReceiver, filter, null, m_handler);

            // Recorded for the outer class, which disables the adapter again later when it was off
            // here.
            m_wasBluetoothEnabled = m_adapter.isEnabled();

            try {
                // When the adapter has to be turned on, the search begins from the STATE_ON
                // broadcast instead of here.
                if (!m_wasBluetoothEnabled) {
                    Log.d(TAG, "Enabling bluetooth");
                    if (!m_adapter.enable()) {
                        throw new SyncException("Failed to start Bluetooth");
                    }
                }
                else {
                    findDevice();
                }
                // The loop is skipped after an earlier abort; abort and a lookup by address both
                // quit the looper.
                if (!m_aborted) {
                    Looper.loop();
                }
            }
            catch (SyncException ex) {
                Log.e(TAG, "Failed to start bluetooth discovery", ex);
            }

            // Reached after the loop ends and after a SyncException.
            m_context.unregisterReceiver(bluetoothBroadcastReceiver);
            Log.d(TAG, "Bluetooth scan thread exiting.");
        }

        private void findDevice() throws SyncException {
            if (m_deviceAddress != null) {
                findDeviceFromAddress();
            }
            else {
                findDeviceFromName();
            }
        }

        private void findDeviceFromAddress() {
            // Looked up directly by address with no discovery; the name is copied from the device
            // so later messages use it.
            m_device = m_adapter.getRemoteDevice(m_deviceAddress);
            m_deviceName = m_device.getName();
            // Quitting the looper ends the wait for broadcasts, so the thread finishes with
            // m_device set.
            Looper.myLooper().quit();
        }

        private void findDeviceFromName() throws SyncException {
            Log.d(TAG, "Scanning for bluetooth device " + m_deviceName);
            // A discovery that is already running is cancelled so a fresh one starts.
            if (m_adapter.isDiscovering()) {
                m_adapter.cancelDiscovery();
            }
            startDiscovery();
        }

        private void startDiscovery() throws SyncException {
            m_isDiscovering = true;
            m_numDiscoveryStartAttempts++;
            Log.d(TAG, "Attempt start discovery " + m_numDiscoveryStartAttempts);
            // On false the exception ends the scan: run logs it and skips the loop, and the
            // receiver and the restart runnable call abort.
            boolean discoveryStarted = m_adapter.startDiscovery();
            if (!discoveryStarted) {
                throw new SyncException("Failed to start bluetooth discovery.");
            }
            // Watchdog: each start posts a check 30 s later that holds its own attempt number.
            m_handler.postDelayed(new Runnable() {

                final private int startNumber = m_numDiscoveryStartAttempts;

                @Override
                public void run() {

                    // For example, for the third start, fewer than three finish events after 30 s
                    // means that discovery stalled, so the scan ends.
                    if (m_numDiscoveryFinishes < startNumber) {
                        Log.e(TAG, "Didn't receive bluetooth scan complete message within 30 seconds of starting scan. Start number "
                            + startNumber + " completions " + m_numDiscoveryFinishes);
                        abort();
                    }
                }
            }, 30000);
        }
    }
}
