/*
 * Turns a file or directory into a JSON description relative to a sync root, and computes the hex
 * MD5 digest that the server handlers put both in that description and in Content-MD5 headers.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileMetadata {

    private static final String TAG = "FileMetadata";

    /**
     * fileRoot must match f's paths as plain strings and have no trailing slash, as the handlers'
     * constructors ensure. The root itself gets name "/" and no directory key, while
     * "/sdcard/sync/a/c.txt" gets name "c.txt" and directory "/a".
     */
    public static final JSONObject toJson(File f, String fileRoot) {

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", (f.isDirectory() ? "directory" : "file"));

            if (f.getAbsolutePath().equals(fileRoot)) {
                jsonObj.put("name", "/");
            }
            else {
                jsonObj.put("name", f.getName());
                String parentPath = f.getParent();
                if (parentPath.equals(fileRoot)) {
                    jsonObj.put("directory", "/");
                }

                else {
                    // Strips the leading fileRoot to give a root-relative directory, e.g.
                    // "/sdcard/sync/a/b" becomes "/a/b".
                    jsonObj.put("directory", f.getParent().substring(fileRoot.length()));
                }
            }
            // Directories get no md5 or size; for a file the whole content is read to hash it.
            if (f.isFile()) {
                jsonObj.put("md5", computeMD5(f));
                jsonObj.put("size", f.length());
            }

            JSONArray permissions = new JSONArray();
            if (f.canRead()) {
                permissions.put("read");
            }
            if (f.canWrite()) {
                permissions.put("write");
            }
            jsonObj.put("permissions", permissions);

            // Times are formatted in UTC with a literal Z, so a lastModified of 0 gives
            // "1970-01-01T00:00:00.000Z".
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            jsonObj.put("last_modified", df.format(new Date(f.lastModified())));

        } catch (JSONException e) {
            Log.e(TAG, "Error converting metadata to JSON", e);
        }

        return jsonObj;
    }

    /**
     * Returns the digest as 32 lowercase hex digits, or null if the file can't be opened or read.
     */
    public static final String computeMD5(File file) {
        String str = null;
        InputStream data = null;
        try {
            data = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            while(true){
                int length = data.read(buffer);
                if( length > 0){
                    digest.update(buffer, 0, length);
                } else {
                    break;
                }
            }
            byte[] md5 = digest.digest();
            // The digest is read as a positive number, and toString(16) drops leading zeros, so a
            // digest starting with byte 0x0a yields 31 digits until the padding below restores the
            // "0a".
            BigInteger bigInt = new BigInteger(1,md5);
            String output= bigInt.toString(16);
            // Fill to 32 chars
            str = String.format("%32s", output).replace(' ', '0');
        }
        catch (Exception e) {
            Log.e(TAG, "Error in md5 calc", e);
        }
        finally {
            // make sure we close our file stream
            if( data != null ) {
                try {
                    data.close();
                }
                catch(Exception ex) {
                    Log.e(TAG, "Error closing input stream for md5", ex);
                }
            }
        }

        return str;
    }

}
