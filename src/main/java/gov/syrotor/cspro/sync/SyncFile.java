/*
 * Reads and writes an INI-style sync settings file with three sections: [SyncFile] for app
 * details, root folder and device name; [Server] (or its alias [Connection]) for type, host,
 * credentials and SSL/TLS mode; and [Sync] for transfer instructions, which are kept as raw lines.
 * The path constructor runs init for defaults, then load, which picks UTF-8 (when a BOM is
 * present) or Cp1252 and parses the file line by line. Unknown section headers or keys raise
 * IOException, which load wraps in SyncException. write emits the same three sections as UTF-8
 * with a BOM, so load can read its output back. replaceWildcards expands the %...% placeholders in
 * instruction text, matching them case-insensitively.
 */
package gov.syrotor.cspro.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import gov.syrotor.cspro.csentry.CSEntry;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

public final class SyncFile {

	/**
	 * Trimmed [Sync] lines in file order, stored whole (key, '=' and value together); write
	 * outputs them verbatim.
	 */
	private ArrayList<String> m_instructionList = null;
	private String m_appName = null;
	private String m_description = null;
	private String m_frequency = null;
	/**
	 * Set while loading only when Type is ftp; otherwise set only through setHost or
	 * setServerParameters.
	 */
	private URI m_host = null;
	private String m_username = null;
	private String m_password = null;
	/**
	 * Set by the path constructor and by write; getAppName falls back to it when no AppName is
	 * known.
	 */
	private String m_path = null;
	/**
	 * The server Type value, exposed as getScheme/setScheme; the path constructor rejects a file
	 * without one.
	 */
	private String m_type = null;
	private String m_version = null;
	private String m_serverDeviceName = null;
	private String m_deviceName = null;
	private String m_rootFolder = null;
	private String m_clientName = null;
	/**
	 * When loaded, one of none/implicit/explicit in any letter case; the path constructor defaults
	 * it to "none" for ftp.
	 */
	private String m_sslTls = null;
	/**
	 * The date, date-time and device-id fills are computed once in init, so every replacement made
	 * by one instance uses the same values.
	 */
	private String m_dateWildcardFill = null;
	private String m_datetimeWildcardFill = null;
	private String m_deviceIDFill = null;

	/**
	 * These are used as regex patterns behind a "(?i)" prefix, so %date% and %DATE% both match;
	 * they hold no regex metacharacters.
	 */
	private final static String DATE_WILDCARD = "%DATE%";
	private final static String DATETIME_WILDCARD = "%DATETIME%";
	private static final String DEVICEID_WILDCARD = "%DEVICEID%";
	private static final String APPNAME_WILDCARD = "%APPNAME%";
	private static final String UID_WILDCARD = "%UID%";
	/**
	 * Fallback returned by getAppName and getDeviceUserIdentifier when nothing better is
	 * available.
	 */
	private static final String UNDEFINED_WILDCARD = "Undefined";

	/**
	 * Key names are compared case-insensitively when loading, and write uses them as the exact
	 * spelling on output.
	 */
	public final static String SYNC_CONFIG = "Sync";
	public final static String APPNAME_CONFIG = "AppName";
	public final static String DESCRIPTION_CONFIG = "Description";
	public final static String ROOT_FOLDER_CONFIG = "RootFolder";
	public final static String TYPE_CONFIG = "Type";
	public final static String HOST_CONFIG = "Host";
	public final static String USERNAME_CONFIG = "Username";
	public final static String PASSWORD_CONFIG = "Password";
	public final static String DEVICE_NAME_CONFIG = "DeviceName";
	public final static String SERVER_DEVICE_NAME_CONFIG = "ServerDeviceName";
	public final static String CLIENT_NAME_CONFIG = "ClientName";
	public final static String SSL_TLS_CONFIG = "SSLTLS";
	public final static String PUT_CONFIG = "Put";
	public final static String GET_CONFIG = "Get";
	public final static String SERVER_PATH_CONFIG = "ServerPath";
	public final static String CREATE_SERVER_PATH_CONFIG = "CreateServerPath";
	public final static String CLIENT_PATH_CONFIG = "ClientPath";
	public final static String CREATE_CLIENT_PATH_CONFIG = "CreateClientPath";
	public final static String FREQUENCY_CONFIG = "PromptFrequency";
	public final static String VERSION_CONFIG = "Version";

	/**
	 * Each header is compared, brackets included, against the whole trimmed line, so any trailing
	 * text after ']' makes the header invalid.
	 */
	private static final String SYNC_FILE_SECTION = "[SyncFile]";
	private static final String SERVER_INFORMATION_SECTION = "[Server]";
	private static final String CONNECTION_ALIAS_FOR_SERVER_INFORMATION_SECTION = "[Connection]";
	private static final String SYNC_SECTION = "[Sync]";

	/**
	 * Creates a sync file with default values
	 */
	public SyncFile() {

		init();
	}

	/**
	 * Needs CSEntry.getContext() to be available, because it reads the Android ID through the
	 * content resolver.
	 */
	private void init() {
		m_instructionList = new ArrayList<String>();

		// Captured at construction, so a long-lived instance keeps expanding %DATE% to the day it
		// was created.
		m_dateWildcardFill = Util.getTodayDefaultDateString();

		m_datetimeWildcardFill = Util.getTodayDefaultDateTimeString();

		m_deviceIDFill = Settings.Secure.getString(
				CSEntry.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
				.toLowerCase(Locale.ENGLISH);

		// Default only; a RootFolder key in [SyncFile] overwrites it during load.
		m_rootFolder = Util.getCSEntryDataDirectory();
	}

	/**
	 * Loads a sync file.
	 * 
	 * @param pathname
	 *            - the fully qualified path to the file to load
	 * @throws SyncException
	 */
	public SyncFile(String pathname) throws SyncException {

		// init must run before load so that values read from the file override the defaults rather
		// than the reverse.
		init();

		// load opens m_path, so it has to be assigned first.
		m_path = pathname;

		load();

		// Checked after loading because Type may appear anywhere in the server section; a
		// whitespace-only Type is rejected too.
		if (Util.stringIsNullOrEmptyTrim(m_type)) {
			throw new SyncException(CSEntry.getContext().getString(R.string.sync_file_error_missing_type));
		}

		// Only ftp gets a default SSL/TLS mode; for other types m_sslTls stays null unless the
		// file sets it.
		if ((m_type.compareToIgnoreCase("ftp") == 0)
				&& Util.stringIsNullOrEmptyTrim(m_sslTls)) {
			m_sslTls = "none";
		}
	}

	/**
	 * Both read failures and parse errors thrown by loadTheWholeFileAtOnce reach the catch below
	 * as IOException.
	 */
	private void load() throws SyncException {

		try {
			// A file without the BOM is decoded as Cp1252; with it, the three BOM bytes are
			// skipped before decoding as UTF-8.
			boolean isUTF8 = Util.isFileUTF8WithBOM(m_path);

			FileInputStream inputStream = new FileInputStream(m_path);

			if (isUTF8) {
				inputStream.skip(3); // skip the BOM
			}

			BufferedReader inputReader = new BufferedReader(
					new InputStreamReader(inputStream, isUTF8 ? "UTF-8" : "Cp1252"));

			try {
				loadTheWholeFileAtOnce(inputReader);
			} finally {
				// cleanup code. note these are in reverse order!
				inputReader.close();
				inputStream.close();
			}

		}

		catch (IOException e) {
			// For parse errors e.getMessage() already names the bad tag and its line, so that
			// detail reaches the user.
			throw new SyncException(CSEntry.getContext().getString(R.string.sync_file_error_read, e.getMessage()), e);

		}

	}

	/**
	 * @return textual description of the sync file's server
	 */
	public String describeServer() {
		// The host URI wins, then the server device name; because the host is only parsed for ftp,
		// other types usually fall back to the device name.
		if (getHost() != null)
			return getHost().toString();
		else if (getServerDeviceName() != null)
			return getServerDeviceName();
		return "";
	}

	/**
	 * theType tracks the current section. theHost holds the raw Host value until Type is also
	 * known, so Host may come before Type. counter is the 1-based line number used in error
	 * messages.
	 */
	private void loadTheWholeFileAtOnce(BufferedReader inputReader) throws IOException {

		String line = null, theType = null, theHost = null;
		int counter = 0;

		// Cleared here, so a reload never keeps instructions from an earlier read.
		m_instructionList = new ArrayList<String>();

		// readLine returns null at end of stream; that last pass ends the loop.
		do {
			line = inputReader.readLine();
			// Incremented for blank lines too, so it matches the line number as it appears in an
			// editor.
			counter++;
			if (!Util.stringIsNullOrEmptyTrim(line)) {
				line = line.trim();

				// is this a section header?
				if (line.startsWith("[")) {
					theType = line;

					// check for valid types
					if ((theType.compareToIgnoreCase(SERVER_INFORMATION_SECTION) == 0)
							|| (theType.compareToIgnoreCase(CONNECTION_ALIAS_FOR_SERVER_INFORMATION_SECTION) == 0)) {
					} else if (theType.compareToIgnoreCase(SYNC_SECTION) == 0) {
					} else if (theType.compareToIgnoreCase(SYNC_FILE_SECTION) == 0) {
					} else
						throw new IOException(CSEntry.getContext().getString(R.string.sync_file_error_invalid_tag, 
								theType.toString(),
								counter));
				} else {

					String theName = "";

					// did we find a section heading yet
					if (theType != null) {

						// get the name of the config
						// Only the first '=' separates the name, so a value may hold more of them.
						String[] fields = line.split("=", 2);
						theName = fields[0].trim();

						// get the config value
						String theValue = "";
						// A key with no '=' gets an empty value; for example "Put" yields name
						// "Put" and value "".
						if (fields.length > 1) {
							theValue = fields[1].trim();
						}

						// Any key outside the six handled below fails the whole load.
						if (theType.compareToIgnoreCase(SYNC_FILE_SECTION) == 0) {

							if (theName.compareToIgnoreCase(VERSION_CONFIG) == 0)
								m_version = theValue;
							else if (theName.compareToIgnoreCase(APPNAME_CONFIG) == 0)
								m_appName = theValue;
							else if (theName
									.compareToIgnoreCase(DESCRIPTION_CONFIG) == 0)
								m_description = theValue;
							else if (theName
									.compareToIgnoreCase(FREQUENCY_CONFIG) == 0)
								m_frequency = theValue;
							else if (theName
									.compareToIgnoreCase(ROOT_FOLDER_CONFIG) == 0)
								m_rootFolder = theValue;
							else if (theName
									.compareToIgnoreCase(DEVICE_NAME_CONFIG) == 0)
								m_deviceName = theValue;
							else
								throw new IOException(CSEntry.getContext().getString(R.string.sync_file_error_invalid_tag, theName,
										counter));
						} else if ((theType
								.compareToIgnoreCase(SERVER_INFORMATION_SECTION) == 0)
								|| (theType
										.compareToIgnoreCase(CONNECTION_ALIAS_FOR_SERVER_INFORMATION_SECTION) == 0)) {
							// Host is only stashed here; it is turned into a URI further down,
							// once Type is also known.
							if (theName.compareToIgnoreCase(TYPE_CONFIG) == 0)
								m_type = theValue;
							else if (theName.compareToIgnoreCase(HOST_CONFIG) == 0)
								theHost = theValue;
							else if (theName
									.compareToIgnoreCase(USERNAME_CONFIG) == 0)
								m_username = theValue;
							else if (theName
									.compareToIgnoreCase(PASSWORD_CONFIG) == 0)
								m_password = theValue;
							else if (theName
									.compareToIgnoreCase(SERVER_DEVICE_NAME_CONFIG) == 0)
								m_serverDeviceName = theValue;
							else if (theName
									.compareToIgnoreCase(CLIENT_NAME_CONFIG) == 0)
								m_clientName = theValue;
							else if (theName.compareToIgnoreCase(SSL_TLS_CONFIG) == 0) {
								// Kept as written, so "Explicit" stays "Explicit"; callers must
								// compare ignoring case.
								if ((theValue.compareToIgnoreCase("none") == 0)
										|| (theValue.compareToIgnoreCase("implicit") == 0)
										|| (theValue.compareToIgnoreCase("explicit") == 0))
									m_sslTls = theValue;
								else
									throw new IOException(CSEntry.getContext().getString(R.string.sync_file_error_tlsssl, theValue));
							} else
								throw new IOException(CSEntry.getContext().getString(R.string.sync_file_error_invalid_tag, theName,
										counter));

							// Runs after every server key, so Host and Type may appear in either
							// order; once m_host is set, later Host lines are not parsed. For
							// non-ftp types the host is never stored.
							if ((m_host == null) && (theHost != null)
									&& (m_type != null)) {
								if (m_type.compareToIgnoreCase("ftp") == 0) {
									// only ftp has an actual host

									try {
										URI uri = new URI(theHost);

										if (Util.stringIsNullOrEmptyTrim(uri
												.getScheme())) {
											throw new IOException(
													CSEntry.getContext()
													        .getString(
                                                                    R.string.sync_file_error_host_url,
													                theHost
													                        .toString()));
										}
										m_host = uri;
									} catch (URISyntaxException e) {
										throw new IOException(CSEntry
												.getContext().getString(
														R.string.sync_file_error_host_url, theHost.toString()));
									}
								}
							}
						}

						else if (theType.compareToIgnoreCase(SYNC_SECTION) == 0) {
							// The whole trimmed line is stored, not the name/value pair, so the
							// key's original case and the spacing around '=' survive into write.
							if ((theName.compareToIgnoreCase(PUT_CONFIG) == 0)
									|| (theName.compareToIgnoreCase(GET_CONFIG) == 0)
									|| (theName.compareToIgnoreCase(SERVER_PATH_CONFIG) == 0)
									|| (theName.compareToIgnoreCase(CREATE_SERVER_PATH_CONFIG) == 0)
									|| (theName.compareToIgnoreCase(CLIENT_PATH_CONFIG) == 0)
									|| (theName.compareToIgnoreCase(CREATE_CLIENT_PATH_CONFIG) == 0))
								m_instructionList.add(line);
							else
								throw new IOException(CSEntry.getContext().getString(R.string.sync_file_error_invalid_tag, theName,
										counter));
						}
					}
				}
			}
		} while (line != null); // until EOF Character
	}

	/**
	 * Tries the AppName key first, then the current file path with its directory and extension
	 * removed by Util, then "Undefined".
	 */
	public String getAppName() {
		String appName = "";
		if (!Util.stringIsNullOrEmpty(m_appName)) {
			appName = m_appName;
		} else if (!Util.stringIsNullOrEmpty(m_path)) {
			appName = m_path;
			appName = Util.removeDirectory(appName);
			appName = Util.removeFileExtension(appName);
		} else {
			appName = UNDEFINED_WILDCARD;
		}
		return appName;
	}

	public void setAppName(String value) {
		m_appName = value;
	}

	public boolean isAppNameDefined() {
		return !Util.stringIsNullOrEmpty(m_appName);
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String value) {
		m_description = value;
	}

	public String getFrequency() {
		return m_frequency;
	}

	public URI getHost() {
		return m_host;
	}

	public void setHost(URI host) {
		m_host = host;
	}

	/**
	 * Returns the live list, so a caller's additions or removals change what write outputs.
	 */
	public List<String> getInstructions() {
		return m_instructionList;
	}

	public String getUsername() {
		return m_username;
	}

	public void setUsername(String username) {
		m_username = username;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	public String getScheme() {
		return m_type;
	}

	public void setScheme(String scheme) {
		m_type = scheme;
	}

	public String getServerDeviceName() {
		return m_serverDeviceName;
	}

	public void setServerDeviceName(String serverDeviceName) {
		m_serverDeviceName = serverDeviceName;
	}

	public String getDeviceName() {
		return m_deviceName;
	}

	public void setDeviceName(String name) {
		m_deviceName = name;
	}

	public String getRootFolder() {
		return m_rootFolder;
	}

	public String getClientName() {
		return m_clientName;
	}

	public void setClientName(String clientName) {
		m_clientName = clientName;
	}

	public String getSslTls() {
		return m_sslTls;
	}

	public void setSslTls(String v) {
		m_sslTls = v;
	}

	/**
	 * Points m_path at the new file, so getAppName's fallback follows it. Version is always
	 * written as a fixed string, whatever was loaded. Null fields are skipped, and a blank line
	 * separates the sections.
	 */
	public void write(String pathname) throws IOException {

		m_path = pathname;

		BufferedWriter bufWriter = null;

		try {
			File newFile = new File(pathname);
			// Written as UTF-8 with a BOM, which load reads as UTF-8.
			bufWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8"));
			bufWriter.write('\uFEFF');

			bufWriter.write(SYNC_FILE_SECTION);
			bufWriter.newLine();
			bufWriter.write(VERSION_CONFIG + "=" + "CSPro 6.0");
			bufWriter.newLine();
			if (m_appName != null) {
				bufWriter.write(APPNAME_CONFIG + "=" + m_appName);
				bufWriter.newLine();
			}
			if (m_description != null) {
				bufWriter.write(DESCRIPTION_CONFIG + "=" + m_description);
				bufWriter.newLine();
			}
			if (m_frequency != null) {
				bufWriter.write(FREQUENCY_CONFIG + "=" + m_frequency);
				bufWriter.newLine();
			}
			if (m_rootFolder != null) {
				bufWriter.write(ROOT_FOLDER_CONFIG + "=" + m_rootFolder);
				bufWriter.newLine();
			}
			if (m_deviceName != null) {
				bufWriter.write(DEVICE_NAME_CONFIG + "=" + m_deviceName);
				bufWriter.newLine();
			}

			bufWriter.newLine();
			bufWriter.write(SERVER_INFORMATION_SECTION);
			bufWriter.newLine();
			// Written even when m_type is null, since the path constructor cannot load a file
			// without Type.
			bufWriter.write(TYPE_CONFIG + "=" + m_type);
			bufWriter.newLine();
			if (m_host != null) {
				// Written via URI.toString, so loading the file again under Type=ftp parses it
				// back into an equal URI.
				bufWriter.write(HOST_CONFIG + "=" + m_host);
				bufWriter.newLine();
			}
			if (m_username != null) {
				bufWriter.write(USERNAME_CONFIG + "=" + m_username);
				bufWriter.newLine();
			}
			if (m_password != null) {
				bufWriter.write(PASSWORD_CONFIG + "=" + m_password);
				bufWriter.newLine();
			}
			if (m_serverDeviceName != null) {
				bufWriter.write(SERVER_DEVICE_NAME_CONFIG + "=" + m_serverDeviceName);
				bufWriter.newLine();
			}
			if (m_clientName != null) {
				bufWriter.write(CLIENT_NAME_CONFIG + "=" + m_clientName);
				bufWriter.newLine();
			}
			if (m_sslTls != null) {
				bufWriter.write(SSL_TLS_CONFIG + "=" + m_sslTls);
				bufWriter.newLine();
			}

			bufWriter.newLine();
			bufWriter.write(SYNC_SECTION);
			bufWriter.newLine();
			// load accepts these again only if each one starts with Put, Get, ServerPath,
			// CreateServerPath, ClientPath or CreateClientPath.
			for (String instruction : m_instructionList) {
				bufWriter.write(instruction);
				bufWriter.newLine();
			}

		} finally {
			// Null only when opening the stream failed; closing the BufferedWriter flushes it and
			// also closes the underlying stream.
			if (bufWriter != null) {
				bufWriter.close();
			}
		}
	}

	public String getDeviceUserIdentifier() {
		Context context = CSEntry.getContext();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accountList = accountManager
				.getAccountsByType("com.google");
		String email = null;
		List<String> possibleEmails = new LinkedList<String>();

		for (Account account : accountList) {
			possibleEmails.add(account.name);
		}

		if ((possibleEmails.isEmpty() == false) && (possibleEmails.get(0) != null)) {
			email = possibleEmails.get(0);
			String[] parts = email.split("@");
			// An address like "@example.com" splits into "" and "example.com"; the empty local
			// part then falls through to "Undefined" below.
			if ((parts.length > 0) && (parts[0] != null)) {
				email = parts[0];
			}
		}
		if (Util.stringIsNullOrEmpty(email)) {
			return UNDEFINED_WILDCARD;
		}
		return email;
	}

	public String getVersion() {
		return m_version;
	}

	/**
	 * Non-date wildcards run first, so an app name or user id that contains %DATE% or %DATETIME%
	 * is expanded by the second pass.
	 */
	public String replaceWildcards(String instruction) {
		return replaceDateTimeWildcards(replaceNonDateTimeWildcards(instruction));

	}

	public String replaceDateTimeWildcards(String instruction) {
		// %DATE% is replaced first without touching %DATETIME%, because the latter has 'T' where
		// the former needs '%'; for example "data_%date%.csv" becomes "data_" followed by the date
		// fill and ".csv".
		return instruction.replaceAll("(?i)" + DATE_WILDCARD,
				m_dateWildcardFill)
				.replaceAll("(?i)" + DATETIME_WILDCARD,
						m_datetimeWildcardFill);

	}

	/**
	 * The arguments are evaluated before replaceAll runs, so getAppName and the account lookup
	 * happen even when the instruction holds no wildcard.
	 */
	public String replaceNonDateTimeWildcards(String instruction) {

		// The fills are quoted, so a '$' or '\' in them is taken literally.
		return instruction.replaceAll("(?i)" + APPNAME_WILDCARD, Matcher.quoteReplacement(getAppName()))
				.replaceAll("(?i)" + UID_WILDCARD, Matcher.quoteReplacement(getDeviceUserIdentifier()))
				.replaceAll("(?i)" + DEVICEID_WILDCARD,
						m_deviceIDFill);
	}

	/**
	 * username and password are overwritten even when missing from the bundle (getString then
	 * returns null). host is replaced only when present, and URI.create throws
	 * IllegalArgumentException on bad syntax. The type is not changed.
	 */
	public void setServerParameters(Bundle bundle) {
		m_username = bundle.getString("username");
		m_password = bundle.getString("password");
		if (bundle.getString("host") != null)
			m_host = URI.create(bundle.getString("host"));

		setDeviceName(bundle.getString("deviceName"));
		setClientName(bundle.getString("clientName"));
	}
}
