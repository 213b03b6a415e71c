/*
 * Serves single files under a root directory over HTTP, for GET and PUT. handle decodes the
 * request URI, cuts off the URL prefix and passes the rest to handleGet or handlePut. Both join
 * that path to the file root and refuse any path whose canonical form leaves the root. A PUT body
 * is streamed to a temp file, checked against the client's Content-MD5 header, copied to its
 * destination and answered with the file's JSON metadata. A GET returns the bytes with a MIME type
 * and a Content-MD5 header, and each success posts a progress message to the optional Messenger.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.MimeTypeMap;

import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

public class FileHandler implements HttpRequestHandler {

    private static final String TAG = "FileHandler";

    /**
     * Filesystem root with one trailing slash removed, because paths are joined by plain
     * concatenation: root "/sdcard/sync/" and path "/a.txt" give "/sdcard/sync/a.txt" rather than
     * a doubled slash.
     */
    private final String fileRoot;
    private final Messenger listener;
    private final String urlRoot;

    public FileHandler(String fileRootDirectory, String urlRootDirectory, Messenger progressListener) {
        // A root of just "/" becomes the empty string here, which isInsideRoot maps back to
        // File.separator.
        if (fileRootDirectory.endsWith("/")) {
            fileRoot = fileRootDirectory.substring(0, fileRootDirectory.length() - 1);
        }
        else fileRoot = fileRootDirectory;
        urlRoot = urlRootDirectory;
        listener = progressListener;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        // Percent-escapes are decoded as UTF-8 before the path reaches File, so "%20" or an
        // escaped ".." segment turns into real characters that isInsideRoot then judges.
        String requestURI = URLDecoder.decode(request.getRequestLine().getUri().replace("+", "%2B"), "UTF-8");
        // Only the leading urlRoot, under which the handler is registered, is cut off. A '+' is
        // kept as it is, as in any URI path.
        String path = requestURI.substring(urlRoot.length());
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

        if (method.equals("GET")) {
            handleGet(request, response, context, path);
        }
        else if (method.equals("PUT")) {
            handlePut(request, response, context, path);
        }
        else {
            throw new MethodNotSupportedException(method + " method not supported");
        }
    }

    private void handlePut(HttpRequest request, HttpResponse response, HttpContext context, String path) {
        File file = new File(fileRoot + path);
        if (!isInsideRoot(file)) {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_FORBIDDEN, "File " + path + " not writeable.", listener);
            return;
        }
        // Directories are never created here, so a PUT into a folder that does not exist yet gets
        // 403; FolderHandler's PUT is the code that calls mkdirs.
        File parentFile = file.getParentFile();

        // 1. First check if this file can be written to
        if (parentFile == null || !parentFile.exists() || !parentFile.canWrite() || (file.exists() && !file.canWrite()) ) {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_FORBIDDEN, "File " + path + " not writeable.", listener);
            return;
        }

        // 2. Make sure we're actually receiving an entity
        if (!(request instanceof HttpEntityEnclosingRequest)) {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Invalid content for file" + path + ".", listener);
            return;
        }

        // 3. First write the file to a temp location
        HttpEntity outgoing = ((HttpEntityEnclosingRequest)request).getEntity();
        // Receiving into a temp file means a broken transfer or a digest mismatch never touches
        // the destination, which is only overwritten once the MD5 matches.
        File tempFile = null;
        try {
            tempFile = File.createTempFile("P2PSyncServerPut", null);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create temp file.", e);
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Failed to create temp file.", listener);
            return;
        }

        // The finally below deletes the temp file on every exit from here, including the early
        // returns for write errors and MD5 problems.
        try {

            //move to temp file
            OutputStream output = null;
            try {
                output = new BufferedOutputStream(new FileOutputStream(tempFile));
                outgoing.writeTo(output);
            }
            catch (IOException e) {
                Log.e(TAG, "Error writing entity to file", e);
                WebServerUtil.sendErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Error writing file " + path + ".", listener);
                return;
            }
            finally {
                // Closing flushes the BufferedOutputStream, and it has to happen before computeMD5
                // reads the temp file, or the last buffered bytes would be left out of the digest.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        // A close failure is only logged; the MD5 comparison below still works on
                        // whatever reached the disk.
                        Log.e(TAG, "Error closing temp file output stream", e);
                    }
                }
            }

            // 4. Verify MD5 is valid
            Header contentMD5Header = request.getFirstHeader("Content-MD5");

            if (contentMD5Header == null) {
                Log.e(TAG, "Put missing content-md5 header");
                WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Missing content-md5 header.", listener);
                return;
            }

            // computeMD5 yields 32 lowercase hex digits, or null on a read error, which makes
            // equals fail and gives 400. The match is exact, so an empty body must carry
            // d41d8cd98f00b204e9800998ecf8427e, not an upper-case or other encoding of it.
            String md5 = FileMetadata.computeMD5(tempFile);
            if (!contentMD5Header.getValue().equals(md5)) {
                Log.e(TAG, "content-md5 headers do not match: local =" + md5 + " client=" + contentMD5Header.getValue());
                WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Content-md5 headers do not match.", listener);
                return;
            }

            // 5. Move file to local location
            try {
                Util.copyFile(tempFile, file);
            } catch (IOException e) {
                Log.e(TAG, "Error writing entity to file", e);
                WebServerUtil.sendErrorResponse(response, HttpStatus.SC_INTERNAL_SERVER_ERROR, "Error writing file " + path + ".", listener);
                return;
            }
        }
        finally {
            // tempFile is non-null here because a failed createTempFile has already returned; the
            // result of delete is ignored.
            tempFile.delete();
        }

        response.setStatusCode(HttpStatus.SC_OK);
        // Metadata is read back from the destination, so its md5 and size describe the stored
        // file, not the temp copy.
        JSONObject jsonObj = FileMetadata.toJson(file, fileRoot);
        try {
            StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
            entity.setContentType("application/json; charset=UTF-8");
            response.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error creating string entity", e);
        }

        if (listener != null) {
            try {
                listener.send(PeerToPeerSyncMessage.createProgress("Received file " + path));
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending message to listener", e);
            }
        }
    }

    /**
     * Checks run in order: a path outside the root gives 403, a missing file 404, and an
     * unreadable file or a directory 403.
     */
    private void handleGet(HttpRequest request, HttpResponse response, HttpContext context, String path) {
        File file = new File(fileRoot + path);
        if (!isInsideRoot(file)) {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_FORBIDDEN, "File " + path + " not readable.", listener);
        }
        else if (file == null || !file.exists()) {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_NOT_FOUND, "File " + path + " not found.", listener);
        }
        else if (!file.canRead() || file.isDirectory()) {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_FORBIDDEN, "File " + path + " not readable.", listener);
        }
        else {
            response.setStatusCode(HttpStatus.SC_OK);
            // FileEntity reads the file when the response is written, not here, so only the MD5
            // below reads it now.
            HttpEntity entity = new FileEntity(file, getMimeType(file));
            response.setEntity(entity);
            response.addHeader("Content-MD5", FileMetadata.computeMD5(file));

            if (listener != null) {
                try {
                    listener.send(PeerToPeerSyncMessage.createProgress("Sent file " + path));
                } catch (RemoteException e) {
                    Log.e(TAG, "Error sending message to listener", e);
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. With root "/sdcard/sync",
     * "/sdcard/sync/../x" becomes "/sdcard/x" and fails, and the root itself passes. An
     * IOException while resolving counts as outside.
     */
    private boolean isInsideRoot(File file) {
        try {
            String root = new File(fileRoot.isEmpty() ? File.separator : fileRoot).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/sdcard/syncX/a" from matching the
            // root "/sdcard/sync"; a root of "/" already ends with it.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.equals(root) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static String getMimeType(File file) {
        String extension = null;
        try {
            extension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
        } catch (MalformedURLException e) {}

        // Fall back to a generic type when the extension is unknown
        if (extension == null || extension.isEmpty() || !MimeTypeMap.getSingleton().hasExtension(extension))
            return "application/unknown";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
