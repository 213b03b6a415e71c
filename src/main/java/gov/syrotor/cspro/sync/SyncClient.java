/*
 * Base class for a file-synchronisation client that moves files between a local folder tree and a
 * remote store, with subclasses supplying the transport. Each public operation wraps an abstract
 * do* method in a BackgroundTask. The task runs the transport call off the main thread, then
 * writes the outcome to a shared sync log file and reports it to an ICSSyncListener. sync()
 * replays a sync file's instructions between a connect and a disconnect. Those instructions move a
 * current local directory, and cancelSync() sets a flag that sync() polls. Static factories choose
 * the concrete subclass from a scheme string taken from a SyncFile or a Bundle.
 */
package gov.syrotor.cspro.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.p2p.bluetooth.BluetoothSyncClient;
import gov.syrotor.cspro.util.FileInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SyncClient implements ICSSyncActivityResultListener {
    /**
     * Used to read localized error strings and to find the sync files directory.
     */
    private Context m_context = null;
    private static final String TAG = "SyncClient";
    
    /**
     * Callbacks in onPostExecute check this for null, but several background steps (onConnecting,
     * onGetting, onPutting, progress updates) call it directly, so a listener must be set before
     * connect(), mkdir() or sync().
     */
    private ICSSyncListener m_syncListener = null;
    /**
     * Path of the sync file that loadSyncFile() parses; also named in the error sync() raises for
     * an empty instruction list.
     */
    private String m_syncFilePath = null;
    /**
     * Parsed sync file: either set by syncClientFromFile() or loaded lazily on the first sync(),
     * and reused by later syncs.
     */
    private SyncFile m_syncFile = null;
    /**
     * Base that ClientPath and CreateClientPath join with a parameter starting with '/'.
     */
    private String m_rootFolder = null;
    private SyncType m_syncType = SyncType.CUSTOM;
    /**
     * Writes through the file appender that setupSyncFileLog() attaches to the logger named TAG.
     */
    private final Logger m_syncFileLogger = LoggerFactory.getLogger(TAG);
    /**
     * Tasks between onPreExecute and completion or cancellation; cancelPendingOperations() cancels
     * whatever is listed here.
     */
    public List<BackgroundTask> m_backgroundTasks = new ArrayList<BackgroundTask>();
    /**
     * Current local directory. It starts at the root folder, is changed by changeLocalDirectory(),
     * and is used as the destination for Get and the source for Put.
     */
    private String m_localDirectory = null;
    /**
     * Polled between sync instructions and between files of a wildcard transfer. It does not stop
     * a transfer already in progress.
     */
    protected boolean m_cancelRunningSync = false;

    /**
     * Matched case-insensitively by schemeToSyncType().
     */
    public static final String FTP_SCHEME = "ftp";
    public static final String GOOGLE_DRIVE_SCHEME = "gdrive";
    public static final String LOCAL_FILE_SCHEME = "local";
    public static final String BLUETOOTH_SCHEME = "bluetooth";
    public static final String BLUETOOTH_SERVER_SCHEME = "bluetoothserver";

    /**
     * NONE is what schemeToSyncType() returns for a null, empty or unrecognised scheme; CUSTOM is
     * the default until a subclass calls setSyncType().
     */
    public enum SyncType {
        NONE,
        CUSTOM,
        FTP,
        GDRIVE,
        LOCAL,
        BLUETOOTH
    }
    
    /**
     * The log is configured before any other step, so every later message from this instance
     * reaches synclog.txt. The local directory starts at the root directory.
     */
    protected SyncClient(Context context, String rootDirectory) {
        m_context = context;
        setupSyncFileLog( Util.combinePath(Util.getCSEntryDataDirectory(),  "synclog.txt") );
        m_rootFolder = rootDirectory;
        m_localDirectory = m_rootFolder;
    }
    
    protected Context getContext() {
        return m_context;
    }
    
    /**
     * sync() checks this right after doConnect(); if it returns false, no instructions run.
     */
    public abstract boolean isConnected();

    /**
     * Runs doChangeRemoteDirectory() in the background and reports success or failure to the
     * listener. The same wrapper shape is repeated by the other public operations: the outcome is
     * kept in task fields, and a SyncException becomes a failure callback carrying its message
     * rather than being thrown.
     */
    public void changeRemoteDirectory(final String remoteDirectory) {
        BackgroundTask remoteTask = new BackgroundTask() {
            boolean m_result = false;
            String m_failMessage = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    doChangeRemoteDirectory(remoteDirectory);
                    m_result = true;

                    // No onProgressUpdate is overridden here, so this report reaches only
                    // AsyncTask's default, which does nothing.
                    publishProgress(1.0f);
                }
                catch (SyncException ex) {
                    Log.e(TAG, "Error changing to directory " + remoteDirectory,
                            ex);
                    m_failMessage = ex.getMessage();
                }

                return m_result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (m_syncListener != null) {
                    if (m_result) {
                        m_syncFileLogger.info("\t\tChanged remote directory to " + remoteDirectory);
                        m_syncListener.onDirectoryChangeSucceeded(remoteDirectory);
                    } else {
                        m_syncFileLogger.error("!!! ERROR: Failed to change remote directory to " + remoteDirectory + ". " + m_failMessage);
                        m_syncListener.onDirectoryChangeFailed(remoteDirectory,
                                m_failMessage);
                    }
                }
            }
        };

        remoteTask.execute();
    }

    /**
     * Tasks started with execute() share AsyncTask's default serial executor, so a connect queued
     * before a get finishes before the get starts.
     */
    public void connect() {
        BackgroundTask connectTask = new BackgroundTask() {
            boolean m_result = false;
            String m_failMessage = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // Called on the background thread, not the main thread, and without the null
                    // check used in onPostExecute.
                    m_syncListener.onConnecting();
                    doConnect();
                    m_result = true;

                    publishProgress(1.0f);
                } catch (SyncException ex) {
                    Log.e(TAG, "Error connecting", ex);
                    m_failMessage = ex.getMessage();
                }

                return m_result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (m_syncListener != null) {
                    if (m_result) {
                        m_syncFileLogger.info("\t\tConnection succeeded");
                        m_syncListener.onConnectionSucceeded();
                    } else {
                        m_syncFileLogger.error("!!! ERROR: Connection failed. " + m_failMessage);
                        m_syncListener.onConnectionFailed(m_failMessage);
                    }
                }
            }
        };

        connectTask.execute();
    }

    /**
     * A failed disconnect is logged as a warning rather than an error, but the listener still
     * receives onDisconnectionFailed.
     */
    public void disconnect() {
        BackgroundTask connectTask = new BackgroundTask() {
            boolean m_result = false;
            String m_failMessage = null;

            @Override
            protected Boolean doInBackground(Void... params) {

                try {

                    doDisconnect();
                    m_result = true;

                    publishProgress(1.0f);
                } catch (SyncException ex) {
                    Log.e(TAG, "Error disconnecting", ex);
                    m_failMessage = ex.getMessage();
                }

                return m_result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (m_syncListener != null) {
                    if (m_result) {
                        m_syncFileLogger.info("\t\tDisconnected");
                        m_syncListener.onDisconnectionSucceeded();
                    } else {
                        m_syncFileLogger.warn("!!! Warning: Failed to disconnect. " + m_failMessage);
                        m_syncListener.onDisconnectionFailed(m_failMessage);
                    }
                }
            }
        };

        connectTask.execute();
    }

    
    /**
     * Given a string containing wild card chars, convert it to a regular
     * expression string. For example, "file*.*" becomes "^file.*\\..*$".
     * 
     * @param wildcard
     *            String that may contain wild cards (* and ?)
     * @return Regular expression version of string
     */
    private static String wildcardToRegex(String wildcard) {
        // The capacity is only an initial size; the buffer grows as escapes and ".*" are added.
        StringBuffer s = new StringBuffer(wildcard.length());
        s.append('^');
        // Each character maps on its own, so "data?.csv" becomes "^data.\.csv$", which matches
        // "data1.csv" but not "data12.csv".
        for (int i = 0, is = wildcard.length(); i < is; i++) {
            char c = wildcard.charAt(i);
            switch (c) {
            case '*':
                s.append(".*");
                break;
            case '?':
                s.append(".");
                break;
            // escape special regexp-characters
            case '(':
            case ')':
            case '[':
            case ']':
            case '$':
            case '^':
            case '.':
            case '{':
            case '}':
            case '|':
            case '\\':
                // The backslash makes the regex treat the following character literally.
                s.append("\\");
                s.append(c);
                break;
            // Characters not listed above are copied unchanged.
            default:
                s.append(c);
                break;
            }
        }
        // The anchors at both ends make String.matches() test the whole name.
        s.append('$');
        return (s.toString());
    }    
    
    /**
     * Decides whether filename, resolved under directory, stays inside it. Canonical paths resolve
     * ".." and symbolic links, so with directory "/data/app", "../x" resolves to "/data/x" and is
     * rejected. The separator is appended so that "/data/app" does not also accept
     * "/data/apple/x".
     */
    private static boolean isInsideDirectory(String directory, String filename) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(directory, filename).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException ex) {
            // A path that cannot be resolved counts as outside, so the caller skips that file.
            return false;
        }
    }

    /**
     * Runs one sync-file line of the form Instruction=parameter. Instruction names are compared
     * case-insensitively, and an unrecognised name is only logged. Any SyncException from a
     * transport call propagates to sync(), which stops the remaining instructions.
     */
    private void executeInstruction(String instructionLine) throws SyncException {
        // The limit of 2 keeps any further '=' inside the parameter.
        String[] parts = instructionLine.split("=", 2);
        String instruction = parts[0].trim();
        String prm = parts[1].trim();
        // Backslashes become forward slashes, so "\out\data" and "/out/data" are handled alike.
        prm = prm.replace('\\', '/');

        m_syncFileLogger.info(instructionLine);

        if (instruction.compareToIgnoreCase("ClientPath") == 0
         || instruction.compareToIgnoreCase("CreateClientPath") == 0) {
           
            String dir;
            // A leading '/' is taken relative to the root folder, and any other path relative to
            // the current local directory. With root "/r" and current "/r/a", "/out" gives
            // "/r/out" and "sub" gives "/r/a/sub".
            if (prm.charAt(0) == '/') {
                // Absolute dir
                dir = Util.combinePath(m_rootFolder, prm);
            }
            else {
                dir = Util.combinePath(m_localDirectory, prm); 
            }

            // ClientPath requires the directory to exist and moves to it; CreateClientPath only
            // creates it and leaves the current directory unchanged.
            if (instruction.compareToIgnoreCase("ClientPath") == 0) {
                m_syncFileLogger.info("\t\tChanging local directory to " + dir);
                changeLocalDirectory(dir);
            }
            else {
                m_syncFileLogger.info("\t\tCreating local directory " + dir);
                createLocalDirectory(dir);
            }

        } else if (instruction.compareToIgnoreCase("Get") == 0) {

            // "*.*" is treated as every file even if names have no dot; its regex on its own would
            // require a dot.
            boolean allFiles = prm.equals("*.*");
            // If there are wild cards we need to use a regular expressions to
            // find the files
            if (allFiles  || prm.contains("*") || prm.contains("?")) {
                String regex = wildcardToRegex(prm);

                // Candidates come from the transport's remote listing, and each match is
                // downloaded into the current local directory.
                List<FileInfo> filesToGet = doRemoteFileListing();
                for (FileInfo fi : filesToGet) {
                    // Returning here leaves the rest of this instruction undone, and sync()'s loop
                    // then stops before the next instruction.
                    if (m_cancelRunningSync)
                        return;

                    if (!fi.getIsDirectory()) {                      
                        String filename = fi.getName();
                        // A remote name that would land outside the local directory, such as one
                        // containing "..", is skipped with a warning rather than failing the sync.
                        if (!isInsideDirectory(currentLocalDirectory(), filename)) {
                            m_syncFileLogger.warn("!!! Warning: Skipping remote file " + filename + " outside of local directory.");
                            continue;
                        }
                        if (allFiles  || filename.matches(regex)) {
                            Log.d(TAG, filename + " Matches Regular Expression (" + prm + ") It Will Be Downloaded.");
                            m_syncListener.onGetting(filename);
                            m_syncFileLogger.info("\t\tGetting file " + filename);

                            doGet(currentLocalDirectory(), filename);
                        }
                    }
                }

            } else {
                // A name without wildcards is requested directly, with no remote listing.
                m_syncListener.onGetting(prm);
                m_syncFileLogger.info("\t\tGetting file " + prm);

                doGet(currentLocalDirectory(), prm);
            }
        } else if (instruction.compareToIgnoreCase("Put") == 0) {
            // Put uses the same wildcard rules as Get, but matches against the files in the
            // current local directory.
            boolean allFiles = prm.equals("*.*");
            // If there are wild cards we need to use a regular expressions to
            // find the files
            if (allFiles || prm.contains("*") || prm.contains("?")) {
                String regex = wildcardToRegex(prm);

                File currentDirectory = new File(currentLocalDirectory());
            
                // A missing local directory only produces a warning, so the sync continues with
                // the next instruction.
                if (currentDirectory.exists()) {
                  File[] filesToPut = currentDirectory.listFiles();
                
                  for (File fi : filesToPut) {
                      if (m_cancelRunningSync)
                          return;
                    
                      String filename = fi.getName();
                      if (allFiles || filename.matches(regex)) {
                          // Subdirectories that match are skipped; only regular files are
                          // uploaded, each by its absolute path.
                          if (fi.isFile()) {
                              Log.d(TAG, filename + " Matches Regular Expression  (" + regex + ") It Will Be Downloaded.");
                              m_syncListener.onPutting(filename);
                              m_syncFileLogger.info("\t\tPutting file " + filename);

                              doPut(fi.getAbsolutePath());
                          }
                      }
                  }
                } else {
                    Log.d(TAG, currentLocalDirectory() + " Doesn't Exist.");
                    m_syncFileLogger.warn("!!! Warning: Local directory " + currentLocalDirectory() + " does not exist. Nothing to put.");
                }
            } else {
                // A plain name is resolved against the current local directory, and a missing file
                // is logged as a warning rather than raising an error.
                String filename = Util.combinePath(currentLocalDirectory(), prm);
                                    
                File file = new File(filename);
                if (file.exists()) {
                    m_syncListener.onPutting(prm);
                    m_syncFileLogger.info("\t\tPutting file " + prm);

                    doPut(filename);
                }
                else {
                    Log.i(TAG, "The file at path -> " + filename + " does not exist.  Doing nothing.");
                    m_syncFileLogger.warn("!!! Warning: File " + filename + " does not exist. Nothing to put.");
                }
            }
        } else if (instruction.compareToIgnoreCase("CreateServerPath") == 0) {
            m_syncFileLogger.info("\t\tCreating remote directory " + prm);
           
            doMkdir(prm);
        } else if (instruction.compareToIgnoreCase("ServerPath") == 0) {
            m_syncFileLogger.info("\t\tChanging to remote directory " + prm);
            doChangeRemoteDirectory(prm);
        }

    }

    /**
     * The destination is the current local directory as read when the task runs, not when get() is
     * called.
     */
    public void get(final String remoteFile) {
        BackgroundTask getTask = new BackgroundTask() {
            boolean m_result = false;
            String m_failMessage = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    doGet(currentLocalDirectory(), remoteFile);
                    m_result = true;

                    publishProgress(1.0f);
                } catch (SyncException ex) {
                    Log.e(TAG, "Error downloading file " + remoteFile, ex);
                    m_failMessage = ex.getMessage();
                }

                return m_result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (m_syncListener != null) {
                    if (m_result) {
                        m_syncFileLogger.info("\t\tGot file " + remoteFile);
                        m_syncListener.onFileDownloadSucceeded(remoteFile);
                    } else {
                        m_syncFileLogger.error("!!! ERROR: Failed to get file " + remoteFile +
                                ". " + m_failMessage);
                        m_syncListener.onFileDownloadFailed(remoteFile, m_failMessage);
                    }
                }
            }
        };

        getTask.execute();
    }

    /**
     * Scheme string that identifies the concrete client's transport.
     */
    abstract public String respondsToScheme();

    public void getRemoteFileListing() {

        BackgroundTask listTask = new BackgroundTask() {
            boolean m_result = false;
            String m_failMessage = null;
            List<FileInfo> m_fileListing = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    m_fileListing = doRemoteFileListing();

                    m_result = true;
                    publishProgress(1.0f);
                } catch (SyncException ex) {
                    Log.e(TAG, "Error in remote file listing", ex);
                    m_failMessage = ex.getMessage();
                }
                return m_result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (m_syncListener != null) {
                    if (m_result) {
                        // m_fileListing is set whenever m_result is true, so size() is read only
                        // after a successful listing.
                        m_syncFileLogger.info("\t\tGot remote directory listing. Found " + m_fileListing.size() + 
                                " file(s)");
                        m_syncListener.onFileListingSucceeded(m_fileListing);
                    } else {
                        m_syncFileLogger.error("!!! ERROR: Remote directory listing failed. " +
                                m_failMessage);
                        m_syncListener.onFileListingFailed(m_failMessage);
                    }
                }
            }
        };

        listTask.execute();
    }

    /**
     * The path is built and checked on the calling thread. If the file does not exist, no task
     * starts and the listener gets no callback at all.
     */
    public void put(final String source) {
        String path = Util.combinePath(m_localDirectory, source);

        File file = new File(path);
        if (file.exists()) {
            BackgroundTask putTask = new BackgroundTask() {
                boolean m_result = false;
                String m_failMessage = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // path is an effectively final local, so the anonymous task can read it.
                        doPut(path);

                        m_result = true;
                        publishProgress(1.0f);
                    } catch (SyncException ex) {
                        Log.e(TAG, "An Error Occurred While Uploading File in the Background", ex);
                        m_failMessage = ex.getMessage();
                    }
                    return m_result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    if (m_syncListener != null) {
                        if (m_result) {
                            m_syncFileLogger.info("\t\tPut file " + path);
                            // Success and failure callbacks carry the full local path, not the
                            // name passed in.
                            m_syncListener.onFileUploadSucceeded(path);
                        } else {
                            m_syncFileLogger.error("!!! ERROR: Failed to put file " + path + ". " +
                                    m_failMessage);
                            m_syncListener.onFileUploadFailed(path, m_failMessage);
                        }
                    }
                }
            };

            putTask.execute();
        }
    }
    
    /**
     * The do* methods below run on a background thread and signal failure by throwing
     * SyncException, which the wrappers turn into listener failure callbacks.
     */
    abstract protected void doMkdir(String dirPath) throws SyncException;

    abstract protected void doPut(String filePath) throws SyncException;

    /**
     * localPath is the destination directory: the current local directory for Get, or the sync
     * files directory for downloadSyncFile().
     */
    abstract protected void doGet(String localPath, String remoteFile)
            throws SyncException;

    abstract public String currentRemoteDirectory();

    abstract protected void doChangeRemoteDirectory(String dir)
            throws SyncException;

    abstract protected void doConnect() throws SyncException;

    abstract protected void doDisconnect() throws SyncException;

    abstract protected List<FileInfo> doRemoteFileListing() throws SyncException;

    /**
     * Only existence is checked. On failure the current directory stays as it was and the
     * SyncException stops the calling sync.
     */
    public void changeLocalDirectory(String dir) throws SyncException {
        File file = new File(dir);
        if (!file.exists()) {
            m_syncFileLogger.error("!!! ERROR: Failed to change local directory. " +
                    "Directory " + dir + " does not exist.");

            throw new SyncException(
                    m_context.getString(R.string.sync_error_set_client_path, dir));
        }
        m_syncFileLogger.info("\t\tChanged to local directory " + dir);

        m_localDirectory = dir;
    }

    /**
     * Creates missing parent directories too. An existing path is accepted without a check that it
     * is a directory.
     */
    public void createLocalDirectory(String dir) throws SyncException {
        File file = new File(dir);
        if (!file.exists()) {
            boolean result = file.mkdirs();
            if (!result) {
                m_syncFileLogger.error("!!! ERROR: Failed to create local directory " +
                            dir);
                
                throw new SyncException(m_context.getString(
                        R.string.sync_error_create_client_path, dir));
            }

            m_syncFileLogger.info("\t\tCreated local directory " + dir);
        }
    }

    public String currentLocalDirectory() {
        return m_localDirectory;
    }

    /**
     * Changes the remote directory as a side effect, then downloads into the sync files directory
     * rather than the current local directory. Errors reach the listener, not the caller, despite
     * the throws clause.
     */
    public final void downloadSyncFile(final String remotePath,
            final String filename) throws Exception, SyncException {
    
        BackgroundTask downloadTask = new BackgroundTask() {
            boolean m_result = false;
            String m_failMessage = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String syncFilesDirectory = Util
                            .getSyncFilesDirectory(m_context);

                    doChangeRemoteDirectory(remotePath);
                    doGet(syncFilesDirectory, filename);

                    m_result = true;
                } catch (SyncException ex) {
                    Log.e(TAG, "Error downloading sync file " + filename +
                        " from " + remotePath, ex);
                    m_failMessage = ex.getMessage();
                    m_result = false;
                } catch (IOException ex) {
                    Log.e(TAG, "Error downloading sync file " + filename +
                            " from " + remotePath, ex);

                    m_failMessage = ex.getMessage();
                    m_result = false;
                }

                return m_result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (m_syncListener != null) {
                    if (m_result) {
                        m_syncFileLogger.info("\t\tDownloaded sync file " + filename);
                        m_syncListener.onSyncFileDownloadSucceeded(filename);
                    } else {
                        m_syncFileLogger.error("!!! ERROR: Failed to downloaded sync file " + filename + ". " + m_failMessage);
                        m_syncListener.onSyncFileDownloadFailed(m_failMessage);
                    }
                }
            }
        };

        downloadTask.execute();
    }

    /**
     * Server settings exchanged as a Bundle; syncClientFromBundle() feeds one into
     * setServerParameters(Bundle).
     */
    abstract public Bundle getServerParameters();

    abstract public int getIcon();

    abstract protected void setServerParameters(Bundle serverParams);

    abstract protected void setServerParameters(SyncFile syncFile);


    public SyncType getSyncType() {
        return m_syncType;
    }

    /**
     * Parses m_syncFilePath and passes the result to the subclass, so the server settings match
     * the instructions that sync() is about to run.
     */
    private void loadSyncFile() throws SyncException {
        m_syncFileLogger.info("\t\tLoading sync file " + Util.removeDirectory(m_syncFilePath));
       
        m_syncFile = new SyncFile(m_syncFilePath);
        setServerParameters(m_syncFile);
    }

    /**
     * The only wrapper besides sync() that overrides onProgressUpdate. It reports a single step of
     * 1 out of 1 once the directory has been made.
     */
    public void mkdir(final String dir) {
        BackgroundTask mkdirTask = new BackgroundTask() {
            boolean m_result = false;
            String m_failMessage = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    doMkdir(dir);
                    m_result = true;

                    publishProgress(1.0f);
                } catch (SyncException ex) {
                    Log.e(TAG, "Error in make remote directory", ex);
                    m_failMessage = ex.getMessage();
                }

                return m_result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (m_syncListener != null) {
                    if (m_result) {
                        m_syncFileLogger.info("\t\tCreated remote directory " + dir);
                        m_syncListener.onMkdirSucceeded(dir);
                    } else {
                        m_syncFileLogger.error("!!! ERROR: Failed to created remote directory " + dir +
                                ". " + m_failMessage);
                        m_syncListener.onMkdirFailed(dir, m_failMessage);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Float... progress) {
                m_syncListener.onOperationProgress(progress[0], 1);
            }
        };

        mkdirTask.execute();
    }

    protected void setSyncType(SyncType syncType) {
        m_syncType = syncType;
    }

    /**
     * Maps a scheme to a concrete client. GDRIVE yields null, and NONE (null, empty or
     * unrecognised) throws a SyncException naming the scheme.
     */
    private static SyncClient schemeToClientFactory(Context context,
            String scheme, String rootDirectory) throws SyncException {
        SyncClient syncClient = null;

        SyncType syncType = schemeToSyncType(scheme);
        if (syncType == SyncType.FTP) {
            syncClient = new FTPSyncClient(context, rootDirectory);
        }
        else if (syncType == SyncType.GDRIVE) {
            // No client is created for Google Drive; null is returned
        }
        else if (syncType == SyncType.LOCAL) {
            syncClient = new LocalFileSyncClient(context, rootDirectory);
        }
        else if (syncType == SyncType.BLUETOOTH) {     
            syncClient = new BluetoothSyncClient(context, rootDirectory);
        }
        else {
            throw new SyncException(context.getString(
                    R.string.sync_error_bad_scheme, scheme));
        }

        return syncClient;
    }

    /**
     * Returns NONE for null, empty or unrecognised input; the comparison ignores case, so "FTP"
     * and "ftp" both give FTP.
     */
    public static SyncType schemeToSyncType(String scheme) {
        SyncType syncType = SyncType.NONE;
        if (!Util.stringIsNullOrEmpty(scheme)) {
            if (scheme.compareToIgnoreCase(FTP_SCHEME) == 0) { 
                syncType = SyncType.FTP;
            } else if (scheme.compareToIgnoreCase(GOOGLE_DRIVE_SCHEME) == 0) {
                syncType = SyncType.GDRIVE;
            } else if (scheme.compareToIgnoreCase(LOCAL_FILE_SCHEME) == 0) {
                syncType = SyncType.LOCAL;
            } else if (scheme.compareToIgnoreCase(BLUETOOTH_SCHEME) == 0) {
                syncType = SyncType.BLUETOOTH;
            }
        }

        return syncType;
    }

    protected ICSSyncListener getSyncListener() {
        return m_syncListener;
    }
    
    public void setSyncListener(ICSSyncListener listener) {
        m_syncListener = listener;
    }

    /**
     * Loads the sync file if needed, then runs connect, every instruction and disconnect in one
     * background task. An empty instruction list throws straight away and starts no task. Outcome,
     * progress and cancellation reach the listener on the main thread.
     */
    public void sync() throws SyncException {
        try {
            m_cancelRunningSync = false;

            if (m_syncFile == null) {
                loadSyncFile();
            }

            final String appName = m_syncFile.getAppName();
            // Logger will prepend the time and date
            m_syncFileLogger.info("-------------------------------------------------------------------------------");
            m_syncFileLogger.info("Starting sync "+appName);
           
            List<String> instructions = m_syncFile.getInstructions();

            // max is += 2 to account for the connect and disconnect operations
            final float max = instructions.size() + 2;
            if (instructions != null && instructions.size() > 0) {   
                BackgroundTask syncTask = new BackgroundTask() {
                    String m_failMessage = null;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        float step = 0;
                        boolean result = true;

                        try {
                            m_syncListener.onConnecting();
                            doConnect();
                            // The post-increment reports 0 for the connect and leaves step at 1,
                            // so the first instruction reports 2/max.
                            publishProgress(step++ / max);

                            if (isConnected()) {
                                for (String instruction : instructions) {
                                    if (m_cancelRunningSync)
                                        break;

                                    // Placeholders in each line are replaced by the sync file
                                    // before the line is parsed.
                                    executeInstruction(m_syncFile
                                            .replaceWildcards(instruction));

                                    publishProgress(++step / max);
                                }
                            } else {
                                // A connect that returns without throwing but leaves the client
                                // disconnected still fails the sync, with a message that describes
                                // the server.
                                m_failMessage = m_context.getString(
                                        R.string.sync_error_connect_failed,
                                        m_syncFile.describeServer());
                            }

                        } catch (SyncException ex) {
                            Log.e(TAG, "Sync error", ex);
                            m_failMessage = ex.getMessage();
                            m_syncFileLogger.error("!!! ERROR: " + m_failMessage);
                        } finally {
                            try {
                                doDisconnect();
                                publishProgress(++step / max);
                            } catch (SyncException ex) {
                                // A disconnect error is kept only when nothing failed earlier, so
                                // the first cause is what gets reported.
                                if (m_failMessage == null)
                                    m_failMessage = ex.getMessage();
                                Log.d(TAG, "An error occurred while attempting to disconnect from the sync client.", ex);
                            }
                        }

                        if (m_failMessage != null)
                            result = false;

                        return result;
                    }
 
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        if (m_syncListener != null) {
                            // Cancellation takes precedence: a cancelled sync reports
                            // onSynchronizationCancelled even if an instruction also failed.
                            if (m_cancelRunningSync) {
                                m_syncListener.onSynchronizationCancelled();
                            }
                            else if (m_failMessage == null) {
                                m_syncFileLogger.info("Completed sync "+appName);
                                m_syncListener.onSynchronizationSucceeded();
                            } else {
                                m_syncListener.onSynchronizationFailed(m_failMessage);
                            }
                        }
                    }

                    @Override
                    protected void onProgressUpdate(Float... progress) {
                        m_syncListener.onOperationProgress(progress[0], max);
                    }
                };

                syncTask.execute();
            } else {
                throw new SyncException(m_context.getString(
                        R.string.sync_error_bad_sync_file, Util.removeDirectory(m_syncFilePath)));
            }
        } catch (SyncException se) {
            throw se;
        }
    }

    /**
     * Takes effect at the next check between instructions or files; the current transfer and the
     * final disconnect still run.
     */
    public void cancelSync() {
        m_cancelRunningSync = true;
    }

    /**
     * Setting m_syncFile here means sync() uses this object and does not reload from
     * m_syncFilePath.
     */
    public static SyncClient syncClientFromFile(final Context context,
            SyncFile syncFile) throws SyncException {
        SyncClient client = schemeToClientFactory(context, syncFile.getScheme(),
            syncFile.getRootFolder());

        client.m_syncFile = syncFile;
        client.setServerParameters(syncFile);

        return client;
    }

    public static SyncClient syncClientFromBundle(final Context context,
            Bundle bundle) throws SyncException {
        // Reads the keys "scheme" and "rootFolder". A missing root falls back to the data
        // directory, while a missing scheme makes the factory throw.
        String scheme = bundle.getString("scheme");
        String rootFolder = bundle.getString("rootFolder");

        if (rootFolder == null)
            rootFolder = Util.getCSEntryDataDirectory();

        SyncClient client = schemeToClientFactory(context, scheme, rootFolder);
        client.setServerParameters(bundle);

        return client;
    }

    /**
     * Resets the process-wide logback context, which drops every appender configured before. It
     * then attaches an appending file writer to the TAG logger, formatting each line as the date
     * followed by the message. Non-additive output keeps these events out of the root logger's
     * appenders.
     */
    private void setupSyncFileLog(String filePathName) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();
        FileAppender<ILoggingEvent> fileAppender = new FileAppender<ILoggingEvent>();
        fileAppender.setAppend(true);
        fileAppender.setContext(lc);
        fileAppender.setFile(filePathName);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%date - %msg%n");
        encoder.setContext(lc);
        encoder.start();

        fileAppender.setEncoder(encoder);
        fileAppender.start();

        ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory
                .getLogger(TAG);
        logger.addAppender(fileAppender);
        logger.setLevel(Level.DEBUG);
        logger.setAdditive(false);
    }

    /**
     * Only clients that open an authorization screen of their own act on its result.
     */
    @Override
    public void onSyncActivityApplicationAuthorized() {
    }

    /**
     * Also a no-op by default; the result code is ignored unless a subclass overrides this.
     */
    @Override
    public void onSyncActivityApplicationUnAuthorized(int activityResultCode) {
    }

    /**
     * cancel(true) also interrupts the worker thread. Each task removes itself later in
     * onCancelled, not during this loop. The sync cancel flag is not set here.
     */
    public void cancelPendingOperations() {

        for (BackgroundTask task : m_backgroundTasks) {
            task.cancel(true);
        }
    }
    
    /**
     * Tracks itself in m_backgroundTasks for its whole run. AsyncTask calls onPreExecute,
     * onPostExecute and onCancelled on the main thread, so the list is changed only there.
     * Subclasses call super.onPostExecute first, so a task leaves the list before its listener
     * callback runs.
     */
    private abstract class BackgroundTask extends AsyncTask<Void, Float, Boolean> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_backgroundTasks.add(this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            m_backgroundTasks.remove(this);
        }

        @Override
        protected void onCancelled(Boolean result) {
            // A cancelled task gets this call instead of onPostExecute, so it must leave the list
            // here, and its listener receives no outcome.
            m_backgroundTasks.remove(this);
        }
    }
}
