package gov.syrotor.cspro.sync.setup;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import gov.syrotor.cspro.csentry.CSEntry;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.PathException;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.SyncClient;
import gov.syrotor.cspro.sync.SyncException;
import gov.syrotor.cspro.sync.SyncFile;
import gov.syrotor.cspro.util.FileInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Makes a sync file from a program information file (.pff): the sync gets the application (and
 * the pff) from the server folder that holds the pff, and puts the data file to the matching
 * server folder. Paths in the pff are relative to it.
 */
public class SyncFromPffBuilder implements Parcelable {

	private static final String FILES_SECTION = "[Files]";
	private static final String APPLICATION_CONFIG = "Application";
	private static final String INPUT_DATA_CONFIG = "InputData";

	/**
	 * pff() sets the file name and application path. getAppName, checkMisplacedPenFile and build
	 * all read the application path, so pff() must come first.
	 */
	private String m_pffFilename = null;
	private String m_applicationPath = null;
	private String m_dataPath = null;
	private String m_scheme = null;
	private Bundle m_serverParameters = null;
	/**
	 * Without remoteDirectory(), the server side is its root folder.
	 */
	private String m_remoteDirectory = "/";
	private String m_localDirectory = null;
	private boolean m_getApplication = false;

	public SyncFromPffBuilder() {
	}

	/**
	 * Reads the application and data file of a pff.
	 */
	public SyncFromPffBuilder pff(String path) throws SyncException {
		// Only the file name is kept, because the pff is fetched by name from the remote folder
		// that holds it.
		m_pffFilename = Util.removeDirectory(path);
		String section = null;
		try {
			boolean isUTF8 = Util.isFileUTF8WithBOM(path);
			FileInputStream inputStream = new FileInputStream(path);
			// A file counts as UTF-8 only when it starts with the byte order mark. The three mark
			// bytes are skipped so the first line does not start with them. Any other file is read
			// as Cp1252.
			if (isUTF8)
				inputStream.skip(3);
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, isUTF8 ? "UTF-8" : "Cp1252"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					int equals = line.indexOf('=');
					// Any line starting with "[" changes the section. Keys count only inside
					// [Files], and section and key names match case-insensitively.
					if (line.startsWith("["))
						section = line;
					else if (equals > 0 && FILES_SECTION.equalsIgnoreCase(section)) {
						String name = line.substring(0, equals).trim();
						// Backslashes become slashes so parentOf, which splits at '/', also works
						// on Windows-style paths. For example, "App\Survey.pen" becomes
						// "App/Survey.pen", with parent "App".
						String value = line.substring(equals + 1).trim().replace('\\', '/');
						if (name.equalsIgnoreCase(APPLICATION_CONFIG))
							m_applicationPath = value;
						else if (name.equalsIgnoreCase(INPUT_DATA_CONFIG))
							m_dataPath = value;
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new SyncException(CSEntry.getContext().getString(R.string.sync_file_error_read, e.getMessage()), e);
		}
		// Only Application is required. A pff without InputData is accepted, and build() then adds
		// no put.
		if (Util.stringIsNullOrEmpty(m_applicationPath))
			throw new SyncException(CSEntry.getContext().getString(R.string.sync_error_not_pff, m_pffFilename));
		return this;
	}

	/**
	 * The application's name: its file name without folder or extension.
	 */
	public String getAppName() {
		return Util.removeFileExtension(Util.removeDirectory(m_applicationPath));
	}

	public SyncFromPffBuilder server(SyncClient client) {
		m_scheme = client.respondsToScheme();
		m_serverParameters = client.getServerParameters();
		return this;
	}

	public SyncFromPffBuilder remoteDirectory(String directory) {
		m_remoteDirectory = directory;
		return this;
	}

	public SyncFromPffBuilder localDirectory(String directory) {
		m_localDirectory = directory;
		return this;
	}

	public SyncFromPffBuilder getApplication(boolean getApplication) {
		m_getApplication = getApplication;
		return this;
	}

	/**
	 * A pff whose application path points elsewhere, while the application file lies beside the
	 * pff in the listed folder, is taken to mean the one beside it.
	 */
	public SyncFromPffBuilder checkMisplacedPenFile(List<FileInfo> listing) {
		String applicationFilename = Util.removeDirectory(m_applicationPath);
		// A path with no folder already names the file beside the pff.
		if (applicationFilename.equals(m_applicationPath))
			return this;
		for (FileInfo file : listing) {
			if (!file.getIsDirectory() && file.getName().equalsIgnoreCase(applicationFilename)) {
				// The listed name replaces the whole path. It drops the folder, so build() gets
				// the application from the pff's folder. It also takes the server's spelling, e.g.
				// "app/survey.pen" becomes "Survey.PEN".
				m_applicationPath = file.getName();
				break;
			}
		}
		return this;
	}

	/**
	 * @throws PathException when a path of the pff leaves the folders it is relative to
	 */
	public SyncFile build() throws PathException {
		SyncFile syncFile = new SyncFile();
		syncFile.setAppName(getAppName());
		syncFile.setScheme(m_scheme);
		if (m_serverParameters != null) {
			syncFile.setServerParameters(m_serverParameters);
			syncFile.setSslTls(m_serverParameters.getString("ftpSecurity"));
		}

		// With no local directory, files go to "/" plus the application name, e.g. "/Survey" for
		// "Survey.pen".
		String localDirectory = m_localDirectory != null ? m_localDirectory : "/" + getAppName();
		List<String> instructions = syncFile.getInstructions();
		// The pff is fetched from the base folders first. The application is then fetched after
		// the folder instructions for its own subfolder when it has one. Each get follows the
		// folder instructions it belongs to.
		if (m_getApplication) {
			addFolders(instructions, localDirectory, "", false);
			instructions.add(SyncFile.GET_CONFIG + "=" + m_pffFilename);
			// An application beside the pff reuses the folders just set, so no second folder block
			// is added.
			if (!parentOf(m_applicationPath).isEmpty())
				addFolders(instructions, localDirectory, parentOf(m_applicationPath), false);
			instructions.add(SyncFile.GET_CONFIG + "=" + Util.removeDirectory(m_applicationPath));
		}
		if (!Util.stringIsNullOrEmpty(m_dataPath)) {
			// The data file's folder is created on the server, not the client. For example, remote
			// "/surveys" and data "Data/census.csdb" give server folder "/surveys/Data".
			addFolders(instructions, localDirectory, parentOf(m_dataPath), true);
			instructions.add(SyncFile.PUT_CONFIG + "=" + Util.removeDirectory(m_dataPath));
		}
		return syncFile;
	}

	/**
	 * Adds the instructions that move both sides to the folder relativeFolder below their
	 * directory; a sync that puts creates the server folder, one that gets the client folder.
	 */
	private void addFolders(List<String> instructions, String localDirectory, String relativeFolder, boolean put)
			throws PathException {
		// A relative folder that climbs above the base directory (e.g. "../..") makes this throw
		// PathException, which build() passes on.
		String clientPath = Util.normalizePath(Util.combinePath(localDirectory, relativeFolder));
		String serverPath = Util.normalizePath(Util.combinePath(m_remoteDirectory, relativeFolder));
		// Only the side that receives files gets a create instruction. Both sides always get a
		// path instruction.
		if (put)
			instructions.add(SyncFile.CREATE_SERVER_PATH_CONFIG + "=" + serverPath);
		else
			instructions.add(SyncFile.CREATE_CLIENT_PATH_CONFIG + "=" + clientPath);
		instructions.add(SyncFile.CLIENT_PATH_CONFIG + "=" + clientPath);
		instructions.add(SyncFile.SERVER_PATH_CONFIG + "=" + serverPath);
	}

	private static String parentOf(String path) {
		// A path with no slash lies in the base folder, so its parent is "".
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	/** Parcel Methods **/

	protected SyncFromPffBuilder(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them, so both methods must
		// change together.
		m_pffFilename = in.readString();
		m_applicationPath = in.readString();
		m_dataPath = in.readString();
		m_scheme = in.readString();
		// The class loader is passed so the bundle's values can be unparcelled.
		m_serverParameters = in.readBundle(getClass().getClassLoader());
		m_remoteDirectory = in.readString();
		m_localDirectory = in.readString();
		// The boolean travels as an int, 1 or 0.
		m_getApplication = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m_pffFilename);
		dest.writeString(m_applicationPath);
		dest.writeString(m_dataPath);
		dest.writeString(m_scheme);
		dest.writeBundle(m_serverParameters);
		dest.writeString(m_remoteDirectory);
		dest.writeString(m_localDirectory);
		dest.writeInt(m_getApplication ? 1 : 0);
	}

	public static final Parcelable.Creator<SyncFromPffBuilder> CREATOR = new Parcelable.Creator<SyncFromPffBuilder>() {
		@Override
		public SyncFromPffBuilder createFromParcel(Parcel in) {
			return new SyncFromPffBuilder(in);
		}

		@Override
		public SyncFromPffBuilder[] newArray(int size) {
			return new SyncFromPffBuilder[size];
		}
	};
}
