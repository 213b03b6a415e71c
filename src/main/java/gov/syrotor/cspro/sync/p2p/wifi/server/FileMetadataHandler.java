/*
 * Answers GET requests with the JSON metadata of one file or directory under the sync root. handle
 * decodes the URI, strips the URL prefix and passes the path to handleGet. handleGet joins the
 * path to the file root, checks that it stays inside that root and exists, and returns
 * FileMetadata.toJson for it. Every failed check gives the same 404, and a success posts a
 * progress message to the optional Messenger.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

public class FileMetadataHandler implements HttpRequestHandler {

    private static final String TAG = "FileMetadataHandler";

    private final String fileRoot;
    private final Messenger listener;
    private final String urlRoot;

    /**
     * One trailing slash is stripped so that FileMetadata.toJson can match parent paths as
     * strings, e.g. "/sdcard/sync/" is stored as "/sdcard/sync".
     */
    public FileMetadataHandler(String fileRootDirectory, String urlRootDirectory, Messenger serviceMessageListener) {
        if (fileRootDirectory.endsWith("/")) {
            fileRoot = fileRootDirectory.substring(0, fileRootDirectory.length() - 1);
        }
        else fileRoot = fileRootDirectory;
        urlRoot = urlRootDirectory;
        listener = serviceMessageListener;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        // With the plus escaped first, "a+b.txt" stays "a+b.txt" after decoding, while "%20" still
        // becomes a space.
        String requestURI = URLDecoder.decode(request.getRequestLine().getUri().replace("+", "%2B"), "UTF-8");
        String path = requestURI.substring(urlRoot.length());
        String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);

        if (method.equals("GET")) {
            handleGet(request, response, context, path);
        }
        else {
            // Only GET is served; PUT and every other method end in MethodNotSupportedException.
            throw new MethodNotSupportedException(method + " method not supported");
        }
    }

    private void handleGet(HttpRequest request, HttpResponse response, HttpContext context, String path) {
        File file = new File(fileRoot + path);
        // A path outside the root gives 404 here, not 403 as in FileHandler, so it can't be told
        // apart from a missing file.
        if (file != null && isInsideRoot(file) && file.exists()) {
            JSONObject jsonObj = FileMetadata.toJson(file, fileRoot);

            try {
                StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
                entity.setContentType("application/json; charset=UTF-8");
                response.setEntity(entity);

                if (listener != null) {
                    try {
                        listener.send(PeerToPeerSyncMessage.createProgress("Sent metadata for file " + path));
                    } catch (RemoteException e) {
                        Log.e(TAG, "Error sending message to listener", e);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error creating string entity", e);
            }
        }
        else {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_NOT_FOUND, "File " + path + " not found.", listener);
        }
    }

    /**
     * Same canonical prefix test as in FileHandler: a path that resolves outside the root, or
     * can't be resolved, is rejected.
     */
    private boolean isInsideRoot(File file) {
        try {
            String root = new File(fileRoot.isEmpty() ? File.separator : fileRoot).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.equals(root) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
