/*
 * Callbacks for what a SyncClient does. Most operations report through a succeeded/failed pair,
 * and each failure carries an error message. onConnecting, onGetting and onPutting announce
 * starts, onOperationProgress gives amounts as floats, and a whole synchronization ends as
 * succeeded, failed or cancelled.
 */
package gov.syrotor.cspro.sync;

import gov.syrotor.cspro.util.FileInfo;

import java.util.List;

/**
 * Receives the results of the operations a SyncClient runs in the background.
 */
public interface ICSSyncListener {
	public void onConnecting();

	public void onConnectionSucceeded();

	public void onConnectionFailed(String error);

	public void onDisconnectionSucceeded();

	public void onDisconnectionFailed(String error);

	public void onDirectoryChangeSucceeded(String dir);

	public void onDirectoryChangeFailed(String dir, String error);

	public void onFileListingSucceeded(List<FileInfo> files);

	public void onFileListingFailed(String error);

	public void onGetting(String file);

	public void onPutting(String file);

	public void onFileDownloadSucceeded(String file);

	public void onFileDownloadFailed(String file, String error);

	public void onFileUploadSucceeded(String file);

	public void onFileUploadFailed(String file, String error);

	public void onSyncFileDownloadSucceeded(String file);

	/**
	 * Unlike onFileDownloadFailed, this gets no file name, only the error.
	 */
	public void onSyncFileDownloadFailed(String error);

	public void onMkdirSucceeded(String dir);

	public void onMkdirFailed(String dir, String error);

	public void onOperationProgress(float soFar, float total);

	public void onSynchronizationSucceeded();

	public void onSynchronizationFailed(String error);

	public void onSynchronizationCancelled();
}
