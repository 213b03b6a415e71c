/*
 * Builds a JSON description of one file or directory, placed relative to a root path, and computes
 * the MD5 hex digest used in it. toJson writes the type, name, directory, permissions and a UTC
 * last-modified time for every entry, and adds md5 and size for regular files only. It calls
 * computeMD5 for each file, which reads the whole file through a fixed buffer.
 */
package gov.syrotor.cspro.sync.p2p;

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

/*
 * Represents the metadata of a file or directory
 * that can be translated to JSON
 */

public final class FileMetadata {
	private final static String TAG = "FileMetadata";

	public final static JSONObject toJson(final File inFile, final String inRelativeTo) {
		JSONObject toReturn = new JSONObject();
		try {
			toReturn.put("type", inFile.isDirectory() ? "directory" : "file");
			// Exact string equality: this matches only when inRelativeTo is given exactly as the
			// file's absolute path, and then no "directory" key is written.
			if (inFile.getAbsolutePath().equals(inRelativeTo)) {
				toReturn.put("name", "/");
			} else {
				toReturn.put("name", inFile.getName());
				String parent = inFile.getParent();
				if (parent.equals(inRelativeTo)) {
					toReturn.put("directory", "/");
				} else {
					// Cuts the root prefix off the parent path, so root "/data/cs" and parent
					// "/data/cs/a/b" give "/a/b"; this assumes the parent path starts with
					// inRelativeTo.
					toReturn.put("directory", inFile.getParent().substring(inRelativeTo.length()));
				}
			}

			if (inFile.isFile()) {
				// computeMD5 returns null if the file cannot be read or hashed.
				toReturn.put("md5", computeMD5(inFile));
				toReturn.put("size", inFile.length());
			}
			JSONArray permissions = new JSONArray();
			if (inFile.canRead())
				permissions.put("read");
			if (inFile.canWrite())
				permissions.put("write");
			toReturn.put("permissions", permissions);
			// The literal 'Z' is correct only because the zone is set to UTC on the next line;
			// epoch 0 formats as "1970-01-01T00:00:00.000Z".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			toReturn.put("last_modified", sdf.format(new Date(inFile.lastModified())));
		} catch (JSONException e) {
			// On a JSON error the partly filled object is still returned.
			android.util.Log.e(TAG, "Error converting metadata to JSON", e);
		}

		return toReturn;
	}

	public final static String computeMD5(final File inFile) {
		InputStream is = null;
		try {
			is = new FileInputStream(inFile);
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int numRead = -1;

			// read returns -1 at end of stream, which ends the loop.
			while ((numRead = is.read(buffer)) > 0) {
				md.update(buffer, 0, numRead);
			}

			byte[] sum = md.digest();
			// Signum 1 treats the digest as positive, so the hex string never gets a minus sign.
			BigInteger bigInt = new BigInteger(1, sum);
			String md5String = bigInt.toString(16);
			// toString(16) drops leading zeros; a digest starting with byte 0x0f yields 31 digits,
			// and padding restores one '0' to reach 32.
			md5String = String.format("%32s", md5String).replace(' ', '0');

			return md5String;
		} catch (Exception e) {
			android.util.Log.e(TAG, "Error in md5 calc", e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
					android.util.Log.e(TAG, "Error closing input stream for md5", e);
				}
		}
		// Reached only after an exception, so any failure gives null.
		return null;
	}
}
