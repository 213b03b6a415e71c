/*
 * Gathers string, path, file, date and view helpers that keep no state of their own. Paths are '/'
 * separated: combinePath joins them and normalizePath resolves them inside a root. The data and
 * sync folders come from the application context that CSEntry stores in onCreate, so they can be
 * used only after that has run.
 */
package gov.syrotor.cspro.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import gov.syrotor.cspro.csentry.CSEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

/**
 * Path, file and string helpers shared by the sync code.
 */
public final class Util {

	private static final String SYNC_FILES_FOLDER = "Sync";
	private static final String SYNC_FILE_EXTENSION = ".pnc";

	private Util() {
	}

	public static boolean stringIsNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean stringIsNullOrEmptyTrim(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Joins two '/' separated paths with exactly one separator between them; a second path that
	 * starts with '/' is still appended to the first.
	 */
	public static String combinePath(String first, String second) {
		// Examples: ("", "b") gives "b", ("a/", "/b") gives "a/b", ("a/", "b") gives "a/b" and
		// ("a", "b") gives "a/b".
		if (stringIsNullOrEmpty(first))
			return second;
		if (stringIsNullOrEmpty(second))
			return first;
		boolean firstEnds = first.endsWith("/");
		boolean secondStarts = second.startsWith("/");
		if (firstEnds && secondStarts)
			return first + second.substring(1);
		if (firstEnds || secondStarts)
			return first + second;
		return first + "/" + second;
	}

	/**
	 * Resolves "." and ".." in an absolute '/' separated path; a path that climbs above "/" is
	 * refused.
	 */
	public static String normalizePath(String path) throws PathException {
		Deque<String> components = new ArrayDeque<String>();
		// Backslashes count as separators and empty parts are skipped, so a relative path is
		// treated as if absolute: "a\\b" gives "/a/b", and "" gives "/".
		for (String c : path.replace('\\', '/').split("/")) {
			if (c.isEmpty() || c.equals("."))
				continue;
			if (c.equals("..")) {
				// Example: "/a/./b/../c" gives "/a/c", but "/a/../.." runs out of parts on the
				// second ".." and throws.
				if (components.isEmpty())
					throw new PathException("Path " + path + " is outside of the root folder");
				components.removeLast();
			} else {
				components.addLast(c);
			}
		}
		return "/" + String.join("/", components);
	}

	public static String removeDirectory(String path) {
		// Either separator counts; with none, lastIndexOf gives -1, so the whole string is
		// returned.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}

	public static String removeFileExtension(String filename) {
		// Only the last dot counts: "a.b.pnc" gives "a.b", and ".pnc" gives "".
		int dot = filename.lastIndexOf('.');
		return dot < 0 ? filename : filename.substring(0, dot);
	}

	public static String getCSEntryDataDirectory() {
		return CSEntry.getContext().getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * The folder that holds the sync files (.pnc), created when missing.
	 */
	public static String getSyncFilesDirectory(Context context) throws IOException {
		File directory = new File(getCSEntryDataDirectory(), SYNC_FILES_FOLDER);
		// An existing folder is used as it is; mkdirs also creates missing parents.
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Can't create folder " + directory);
		return directory.getAbsolutePath();
	}

	/**
	 * Names of the sync files in the sync files folder, or null when the folder can't be read.
	 */
	public static String[] getLocalSyncFilenames(Context context) {
		try {
			return new File(getSyncFilesDirectory(context)).list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The extension check ignores case, so "X.PNC" is listed too.
					return name.toLowerCase(Locale.ENGLISH).endsWith(SYNC_FILE_EXTENSION);
				}
			});
		} catch (IOException e) {
			// A folder that can't be created gives null, the same as File.list gives when the
			// folder can't be read, so callers must check for null.
			return null;
		}
	}

	public static String getTodayDefaultDateString() {
		// Uses the device's time zone and gives eight digits, year, month and day, with no
		// separators.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
	}

	public static String getTodayDefaultDateTimeString() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}

	public static boolean isFileUTF8WithBOM(String path) throws IOException {
		byte[] bom = new byte[3];
		FileInputStream stream = new FileInputStream(path);
		try {
			// A file shorter than three bytes gives false; otherwise the first three bytes must be
			// the UTF-8 byte order mark.
			return stream.read(bom) == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB
					&& (bom[2] & 0xFF) == 0xBF;
		} finally {
			stream.close();
		}
	}

	public static void copyStreams(InputStream in, OutputStream out) throws IOException {
		// Copies in chunks of up to 8192 bytes until end of stream; neither stream is flushed or
		// closed here, so that stays with the caller.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
	}

	public static void copyFile(File source, File destination) throws IOException {
		FileInputStream in = new FileInputStream(source);
		try {
			// Any existing destination is overwritten; the nested finally blocks close both files
			// even when opening the output or copying fails.
			FileOutputStream out = new FileOutputStream(destination);
			try {
				copyStreams(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Enables or disables a view group and every view below it.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		viewGroup.setEnabled(enabled);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			// Recurses into child groups so that the whole tree is changed, not just the direct
			// children.
			if (child instanceof ViewGroup)
				enableDisableViewGroup((ViewGroup) child, enabled);
			else
				child.setEnabled(enabled);
		}
	}

	public static void hideInputMethod(Activity activity) {
		View focus = activity.getCurrentFocus();
		// Does nothing when no view has focus, since there is no window token to hide the keyboard
		// from.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
