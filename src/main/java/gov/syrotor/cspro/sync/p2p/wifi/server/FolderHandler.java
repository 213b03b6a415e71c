/*
 * Creates and lists directories under the sync root over HTTP. handle decodes the URI, strips the
 * URL prefix and sends GET to handleGet and PUT to handlePut, and both join the path to the file
 * root and check with isInsideRoot that it stays there. PUT creates the directory along with any
 * missing parents and returns its FileMetadata JSON. GET returns a JSON array with one
 * FileMetadata entry per direct child. Successes post a progress message to the optional
 * Messenger, and errors go through WebServerUtil.sendErrorResponse.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class FolderHandler implements HttpRequestHandler {

    private static final String TAG = "FolderHandler";

    private final String fileRoot;
    private final Messenger listener;
    private final String urlRoot;

    /**
     * One trailing slash is removed so that fileRoot + path joins with a single separator and
     * FileMetadata.toJson can match parent paths.
     */
    public FolderHandler(String fileRootDirectory, String urlRootDirectory, Messenger serviceMessageListener) {
        if (fileRootDirectory.endsWith("/")) {
            fileRoot = fileRootDirectory.substring(0, fileRootDirectory.length() - 1);
        }
        else fileRoot = fileRootDirectory;
        urlRoot = urlRootDirectory;
        listener = serviceMessageListener;
    }

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

        String requestURI = URLDecoder.decode(request.getRequestLine().getUri().replace("+", "%2B"), "UTF-8");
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
        // The root check runs first, so no directory is created outside the root. mkdirs returns
        // false when the directory already exists, so isDirectory lets a repeated PUT succeed,
        // while a regular file at the path gives 400.
        boolean success = isInsideRoot(file) && (file.mkdirs() || file.isDirectory());
        if (!success) {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Failed to create directory " + path + ".", listener);
            return;
        }

        // The reply describes the directory itself, whether it was just made or already there.
        JSONObject jsonObj = FileMetadata.toJson(file, fileRoot);
        try {
            StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
            entity.setContentType("application/json; charset=UTF-8");
            response.setEntity(entity);

            if (listener != null) {
                try {
                    listener.send(PeerToPeerSyncMessage.createProgress("Created folder " + path));
                } catch (RemoteException e) {
                    Log.e(TAG, "Error sending message to listener", e);
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error creating string entity", e);
        }

    }

    /**
     * Only an existing directory inside the root qualifies; a missing path, a regular file or a
     * path outside the root all get 404.
     */
    private void handleGet(HttpRequest request, HttpResponse response, HttpContext context, String path) {
        File file = new File(fileRoot + path);
        if (file != null && isInsideRoot(file) && file.exists() && file.isDirectory()) {
            JSONArray jsonArray = new JSONArray();
            // Only direct children are listed, in whatever order listFiles returns them, which
            // File does not guarantee.
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                // toJson hashes each regular child in full, so a listing costs a read of every
                // file in the folder.
                JSONObject jsonObj = FileMetadata.toJson(children[i], fileRoot);
                jsonArray.put(jsonObj);
            }

            try {
                StringEntity entity = new StringEntity(jsonArray.toString(), "UTF-8");
                entity.setContentType("application/json; charset=UTF-8");
                response.setEntity(entity);

                if (listener != null) {
                    try {
                        listener.send(PeerToPeerSyncMessage.createProgress("Sent listing for folder " + path));
                    } catch (RemoteException e) {
                        Log.e(TAG, "Error sending message to listener", e);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error creating string entity", e);
            }
        }
        else {
            WebServerUtil.sendErrorResponse(response, HttpStatus.SC_NOT_FOUND, "Directory " + path + " not found.", listener);
        }
    }

    /**
     * Same canonical prefix test as in FileHandler, with the root alone counting as inside;
     * resolution failures count as outside.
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
