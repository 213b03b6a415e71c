/*
 * Collects the callbacks a SyncClient makes so tests can wait on them and inspect them. Callbacks
 * that end an operation set result, and the others add a line to events. finished() is the
 * condition tests poll while running the main looper. It turns true at the first result, whichever
 * callback set it.
 */
package gov.syrotor.cspro.sync;

import gov.syrotor.cspro.util.FileInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what a SyncClient reports, as "callback:argument" lines.
 */
public class RecordingSyncListener implements ICSSyncListener {

    /**
     * The synchronized list and the volatile fields let the polling test thread see what the
     * thread making the callbacks wrote.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public volatile String result = null;
    public volatile List<FileInfo> listing = null;

    private void record(String event) {
        events.add(event);
    }

    /**
     * A later result callback replaces an earlier one, so result holds the newest outcome at the
     * moment the test reads it.
     */
    public boolean finished() {
        return result != null;
    }

    @Override public void onConnecting() { record("connecting"); }
    @Override public void onConnectionSucceeded() { result = "connected"; }
    @Override public void onConnectionFailed(String error) { result = "connectionFailed:" + error; }
    @Override public void onDisconnectionSucceeded() { record("disconnected"); }
    @Override public void onDisconnectionFailed(String error) { record("disconnectionFailed:" + error); }
    @Override public void onDirectoryChangeSucceeded(String dir) { result = "changed:" + dir; }
    @Override public void onDirectoryChangeFailed(String dir, String error) { result = "changeFailed:" + error; }
    @Override public void onFileListingSucceeded(List<FileInfo> files) { listing = files; result = "listed"; }
    @Override public void onFileListingFailed(String error) { result = "listingFailed:" + error; }
    @Override public void onGetting(String file) { record("getting:" + file); }
    @Override public void onPutting(String file) { record("putting:" + file); }
    @Override public void onFileDownloadSucceeded(String file) { record("downloaded:" + file); }
    /**
     * The failure callbacks for single files keep the error text but not the file name.
     */
    @Override public void onFileDownloadFailed(String file, String error) { record("downloadFailed:" + error); }
    @Override public void onFileUploadSucceeded(String file) { record("uploaded:" + file); }
    @Override public void onFileUploadFailed(String file, String error) { record("uploadFailed:" + error); }
    @Override public void onSyncFileDownloadSucceeded(String file) { result = "syncFileDownloaded:" + file; }
    @Override public void onSyncFileDownloadFailed(String error) { result = "syncFileDownloadFailed:" + error; }
    @Override public void onMkdirSucceeded(String dir) { record("mkdir:" + dir); }
    @Override public void onMkdirFailed(String dir, String error) { record("mkdirFailed:" + error); }
    /**
     * total is dropped; only soFar goes into the line.
     */
    @Override public void onOperationProgress(float soFar, float total) { record("progress:" + soFar); }
    @Override public void onSynchronizationSucceeded() { result = "succeeded"; }
    @Override public void onSynchronizationFailed(String error) { result = "failed:" + error; }
    @Override public void onSynchronizationCancelled() { result = "cancelled"; }
}
