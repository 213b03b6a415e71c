/*
 * Serves one OBEX folder-browsing client. m_currentFolder is the session's only state: onConnect
 * resets it, onSetPath moves it, and listing, get and put work in it. Each name from the client is
 * checked with isInsideRoot before any file is touched. Get sends the length and a Content-MD5
 * header before the body. Put stores the body only when its MD5 matches. Progress and shutdown
 * notices go out through the Messenger.
 */
package gov.syrotor.cspro.sync.p2p.bluetooth;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.p2p.FileMetadata;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;

/**
 * OBEX folder-browsing server for BluetoothSyncClient: set path, folder listing, get and put,
 * all kept inside the root folder.
 */
public class ObexFTPServerRequestHandler extends ServerRequestHandler {

    private static final String TAG = "ObexFTPServerRequestHandler";
    /**
     * A GET with this TYPE header returns the folder listing, and its NAME header is ignored.
     */
    private static final String FOLDER_LISTING_TYPE = "x-obex/folder-listing";

    private final File m_rootFolder;
    private final Messenger m_messenger;
    /**
     * Always the root or a folder found inside it by isInsideRoot.
     */
    private File m_currentFolder;

    public ObexFTPServerRequestHandler(String rootFolder, Messenger messenger) {
        m_rootFolder = new File(rootFolder);
        m_currentFolder = m_rootFolder;
        m_messenger = messenger;
    }

    @Override
    public int onConnect(HeaderSet request, HeaderSet reply) {
        // The UUID's 16 bytes in big-endian order, ByteBuffer's default, most significant half
        // first; a client's Target header must match exactly.
        ByteBuffer target = ByteBuffer.allocate(16);
        target.putLong(BluetoothSyncConstants.OBEX_FOLDER_BROWSING_UUID.getMostSignificantBits());
        target.putLong(BluetoothSyncConstants.OBEX_FOLDER_BROWSING_UUID.getLeastSignificantBits());
        Object requested = request.getHeader(HeaderSet.TARGET);
        // A missing header, a value that isn't bytes, or a different UUID is refused.
        if (!(requested instanceof byte[]) || !Arrays.equals((byte[]) requested, target.array())) {
            return ResponseCodes.OBEX_HTTP_NOT_ACCEPTABLE;
        }
        // A new connection starts at the root, wherever an earlier session left off.
        m_currentFolder = m_rootFolder;
        return ResponseCodes.OBEX_HTTP_OK;
    }

    @Override
    public void onDisconnect(HeaderSet request, HeaderSet reply) {
        reply.responseCode = ResponseCodes.OBEX_HTTP_OK;
        // Tells the listener that the client has ended the session.
        send(PeerToPeerSyncMessage.createShutdown());
    }

    @Override
    public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
        String name = (String) request.getHeader(HeaderSet.NAME);
        if (backup) {
            // Going up from the root is refused, so the folder never leaves the root.
            if (m_currentFolder.equals(m_rootFolder)) {
                return ResponseCodes.OBEX_HTTP_NOT_FOUND;
            }
            m_currentFolder = m_currentFolder.getParentFile();
            return ResponseCodes.OBEX_HTTP_OK;
        }
        // An empty name without backup goes back to the root.
        if (Util.stringIsNullOrEmpty(name)) {
            m_currentFolder = m_rootFolder;
            return ResponseCodes.OBEX_HTTP_OK;
        }
        File folder = new File(m_currentFolder, name);
        // The canonical path check catches names such as "../x" and links that lead out of the
        // root.
        if (!isInsideRoot(folder)) {
            return ResponseCodes.OBEX_HTTP_FORBIDDEN;
        }
        // A folder is created only when the client set the create flag; mkdirs also creates
        // parents for a name like "a/b".
        if (!folder.isDirectory() && !(create && folder.mkdirs())) {
            return ResponseCodes.OBEX_HTTP_NOT_FOUND;
        }
        m_currentFolder = folder;
        return ResponseCodes.OBEX_HTTP_OK;
    }

    @Override
    public int onGet(Operation operation) {
        try {
            HeaderSet request = operation.getReceivedHeader();
            if (FOLDER_LISTING_TYPE.equals(request.getHeader(HeaderSet.TYPE))) {
                OutputStream out = operation.openOutputStream();
                out.write(folderListing().getBytes(Charset.forName("UTF-8")));
                // Closing the stream ends the body of the reply.
                out.close();
                return ResponseCodes.OBEX_HTTP_OK;
            }

            String name = (String) request.getHeader(HeaderSet.NAME);
            // With no name, the File is the current folder itself, which isFile rejects, so the
            // reply is NOT_FOUND.
            File file = new File(m_currentFolder, Util.stringIsNullOrEmpty(name) ? "" : name);
            if (!isInsideRoot(file)) {
                return ResponseCodes.OBEX_HTTP_FORBIDDEN;
            }
            if (!file.isFile()) {
                return ResponseCodes.OBEX_HTTP_NOT_FOUND;
            }

            HeaderSet reply = new HeaderSet();
            // Sent before the body, so the client can check the size and the MD5 of what arrives
            // against them.
            reply.setHeader(HeaderSet.LENGTH, file.length());
            // The header block ends with a blank line; the hash comes from
            // FileMetadata.computeMD5, the same call onPut checks uploads with.
            String httpHeaders = "Content-MD5:" + FileMetadata.computeMD5(file) + "\r\n\r\n";
            reply.setHeader(HeaderSet.HTTP, httpHeaders.getBytes(Charset.forName("US-ASCII")));
            operation.sendHeaders(reply);

            OutputStream out = operation.openOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                Util.copyStreams(in, out);
            } finally {
                in.close();
                out.close();
            }
            send(PeerToPeerSyncMessage.createProgress("Sent file " + name));
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "Error in get", e);
            // Errors become a response code instead of an exception, so the client gets an answer
            // to the request.
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        }
    }

    @Override
    public int onPut(Operation operation) {
        File tempFile = null;
        try {
            HeaderSet request = operation.getReceivedHeader();
            String name = (String) request.getHeader(HeaderSet.NAME);
            // A put must name the file to write.
            if (Util.stringIsNullOrEmpty(name)) {
                return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
            }
            File file = new File(m_currentFolder, name);
            if (!isInsideRoot(file)) {
                return ResponseCodes.OBEX_HTTP_FORBIDDEN;
            }

            // The body goes to a temporary file first, so that a transfer that does not match its
            // Content-MD5 never replaces the file.
            tempFile = File.createTempFile("ObexFTPServerPut", null);
            InputStream in = operation.openInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                Util.copyStreams(in, out);
            } finally {
                out.close();
                in.close();
            }

            // A put with no HTTP header gives no map, so the MD5 is null and the put is rejected;
            // every upload must carry Content-MD5.
            Map<String, String> httpHeaders = ObexUtil.parseHttpHeaders((byte[]) request.getHeader(HeaderSet.HTTP));
            String md5 = httpHeaders == null ? null : httpHeaders.get("Content-MD5");
            // The strings are compared exactly, so both sides must format the hash the same way.
            if (md5 == null || !md5.equals(FileMetadata.computeMD5(tempFile))) {
                Log.e(TAG, "Content-MD5 of " + name + " does not match");
                return ResponseCodes.OBEX_HTTP_BAD_REQUEST;
            }

            // The temporary file is copied over the target, which is overwritten if it exists.
            Util.copyFile(tempFile, file);
            send(PeerToPeerSyncMessage.createProgress("Received file " + name));
            return ResponseCodes.OBEX_HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "Error in put", e);
            return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
        } finally {
            // Runs on every path, including rejected checksums and errors, so no temporary file is
            // left behind.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * The current folder as an OBEX folder listing: a parent-folder element below the root, then
     * a folder or file element per entry.
     */
    private String folderListing() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<folder-listing version=\"1.0\">\n");
        // Below the root only, matching onSetPath, which refuses to go up from the root.
        if (!m_currentFolder.equals(m_rootFolder)) {
            xml.append("<parent-folder/>\n");
        }
        // null when the folder can't be read; the listing is then empty.
        File[] entries = m_currentFolder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                xml.append(entry.isDirectory() ? "<folder name=\"" : "<file name=\"")
                        .append(escapeXml(entry.getName()))
                        .append(entry.isDirectory() ? "\"/>\n" : "\" size=\"" + entry.length() + "\"/>\n");
            }
        }
        return xml.append("</folder-listing>\n").toString();
    }

    private static String escapeXml(String text) {
        // "&" is replaced first so that the entities added by the later replacements aren't
        // escaped again: "<a>" gives "&lt;a&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private boolean isInsideRoot(File file) {
        try {
            String root = m_rootFolder.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator stops root "/data/root" from accepting "/data/rootOther",
            // since only "/data/root/" starts a path inside it.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.equals(root) || target.startsWith(prefix);
        } catch (IOException e) {
            // A path that can't be made canonical counts as outside, so the request is refused.
            return false;
        }
    }

    private void send(Message message) {
        // Without a messenger the notices are dropped; a failed send is only logged and does not
        // change the OBEX response.
        if (m_messenger != null) {
            try {
                m_messenger.send(message);
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending message to listener", e);
            }
        }
    }
}
