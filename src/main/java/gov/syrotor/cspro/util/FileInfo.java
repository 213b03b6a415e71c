/*
 * Holds one listing entry's name and whether it is a folder; both are set once in the constructor.
 */
package gov.syrotor.cspro.util;

/**
 * One entry of a remote folder listing.
 */
public class FileInfo {

	private final String m_name;
	private final boolean m_isDirectory;

	public FileInfo(String name, boolean isDirectory) {
		m_name = name;
		m_isDirectory = isDirectory;
	}

	public String getName() {
		return m_name;
	}

	public boolean getIsDirectory() {
		return m_isDirectory;
	}
}
