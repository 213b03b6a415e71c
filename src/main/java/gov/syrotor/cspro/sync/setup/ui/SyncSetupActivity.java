/*
 * Runs a step-by-step wizard where the user picks a sync source (FTP or local), browses to a .pff
 * or sync file, picks an FTP destination folder if needed, and then writes a sync file into the
 * local sync files directory and shows a summary. Each step is a fragment placed in
 * R.id.step_fragment. The back stack entry names record which step is showing, and m_state is read
 * back from the top entry whenever the stack changes. One SyncClient is kept in a view-less
 * SyncClientFragment, and its ICSSyncListener callbacks move the wizard forward. UI work from
 * listing and download callbacks is queued while the activity is stopped. When a client exists,
 * the wizard closes through disconnect, because both disconnection callbacks call finish.
 */
package gov.syrotor.cspro.sync.setup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentManager.BackStackEntry;
import android.app.FragmentManager.OnBackStackChangedListener;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.PathException;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.ICSSyncListener;
import gov.syrotor.cspro.sync.SyncClient;
import gov.syrotor.cspro.sync.SyncClientFragment;
import gov.syrotor.cspro.sync.SyncException;
import gov.syrotor.cspro.sync.SyncFile;
import gov.syrotor.cspro.sync.setup.SyncFromPffBuilder;
import gov.syrotor.cspro.sync.setup.ui.ChooseSyncSourceFragment.ChooseSyncSourceListener;
import gov.syrotor.cspro.sync.setup.ui.FileBrowserFragment.FileBrowserListener;
import gov.syrotor.cspro.sync.setup.ui.FtpServerCredentialsFragment.FtpServerCredentialsListener;
import gov.syrotor.cspro.sync.setup.ui.SummarizeSyncFragment.SummarizeSyncListener;
import gov.syrotor.cspro.util.FileInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

	/**
	 * Hosts the wizard steps and listens both to the step fragments and to the SyncClient, so user
	 * actions and server results all come back to the fields below.
	 */
	public class SyncSetupActivity extends Activity implements OnBackStackChangedListener,
		FileBrowserListener, FtpServerCredentialsListener,
		ChooseSyncSourceListener, ICSSyncListener,
		SummarizeSyncListener {

	/* Sync Workflow States
	 * User steps are as follows:
	 * - Select source type.
	 * - (IF FTP) Enter source server info.
	 * - Browse/select source file.
	 * - Select destination type.
	 * - (IF FTP) Enter destination server info.
	 * - Browse/select destination folder.
	 * - Confirm sync information.
	 * - Exit activity if confirmed.
	 */
	private static final int CHOOSE_SYNC_SOURCE = 1;
	/**
	 * The values only need to be distinct. They are compared with == and saved as an int in the
	 * instance bundle.
	 */
	private static final int SYNC_SOURCE_FTP_CREDENTIALS = 2;
	private static final int BROWSE_SYNC_SOURCE_FILE = 4;
	private static final int CHOOSE_SYNC_DESTINATION = 5;
	private static final int SYNC_DESTINATION_FTP_CREDENTIALS = 6;
	private static final int BROWSE_SYNC_DESTINATION_FOLDER = 8;	
	private static final int SUMMARIZE_SYNC = 9;
	
	/**
	 * Current step. gotoState sets it before any fragment appears, so in a browse state it can be
	 * ahead of the back stack until the listing arrives. onBackStackChanged and onConnectionFailed
	 * reset it from the stack.
	 */
	private int m_state;
	/**
	 * Remote directory being browsed. Null means a fresh connection whose listing has not been
	 * requested yet, which onConnectionSucceeded checks.
	 */
	private String m_currentDirectory;	
	/**
	 * Sync file built by the wizard. It must be set before gotoState(SUMMARIZE_SYNC), which passes
	 * it to the summary fragment.
	 */
	private SyncFile m_syncFile;
	/**
	 * Holds a parsed .pff builder from a local source until the destination folder is chosen in
	 * onCurrentFolderSelected. It is saved as a Parcelable across recreation.
	 */
	private SyncFromPffBuilder m_syncFromPffBuilder;
	/**
	 * Starts true, so callbacks that arrive before the first onResume are queued instead of run.
	 */
	private boolean m_isStopped = true;		
	/**
	 * Deferred UI updates, drained in FIFO order by onResume.
	 */
	private final Queue<Runnable> m_runOnResumeQueue = new LinkedList<Runnable>();
	/**
	 * Source scheme string chosen in the first step, either "ftp" or "local".
	 */
	private String m_syncSource = null;
	private String m_syncDestination = null;
	/**
	 * A single credentials bundle shared by the source and the destination. Each credentials step
	 * overwrites it, and connectToServer merges its host, username, password and ftpSecurity keys
	 * into the connection parameters.
	 */
	private Bundle m_ftpCredentials = null;	
	private SyncClientFragment m_syncClientFragment;
	/**
	 * True from connectToServer until a success or failure callback. It stops onResume from
	 * starting a second connection while one is in progress.
	 */
	private boolean m_connecting;	

	/**
	 * These tags are also used as back stack entry names. stateFromBackStack matches them exactly,
	 * so renaming one breaks the mapping from the stack to a state.
	 */
	private final static String TAG_CHOOSE_SYNC_DESTINATION_FRAGMENT = "ChooseSyncDestinationFragment";
	private final static String TAG_SOURCE_FTP_SERVER_CREDENTIALS_FRAGMENT = "SourceFtpServerCredentialsFragment";
	private static final String TAG_BROWSE_SYNC_SOURCE_FILE_FRAGMENT = "BrowseSyncSourceFileFragment";
	private static final String TAG_BROWSE_SYNC_DESTINATION_FOLDER_FRAGMENT = "BrowseSyncDestinationFragment";
	private static final String TAG_DESTINATION_FTP_SERVER_CREDENTIALS_FRAGMENT = "DestinationFtpServerCredentialsFragment";
	private static final String TAG_SUMMARIZE_SYNC_FRAGMENT = "SummarizeSyncFragment";
	private static final String TAG_SYNC_CLIENT_FRAGMENT = "SyncClientFragment";

	private static final String TAG = "SyncSetupActivity";
	/**
	 * Keys for the instance state bundle, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String STATE_CURRENT_STATE = "m_state";
	private static final String STATE_CURRENT_DIRECTORY = "m_currentDirectory";
	private static final String STATE_SYNC_SOURCE = "m_syncSource";
	private static final String STATE_SYNC_DESTINATION = "m_syncDestination";
	private static final String STATE_SYNC_FROM_PFF_BUILDER = "m_syncFromPffBuilder";
	private static final String STATE_FTP_CREDENTIALS = "m_ftpCredentials";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_setup);		

		// A fresh start shows the first step. On recreation the fragment manager restores the
		// visible step itself, so only the fields are read back.
		if (savedInstanceState == null)
		{
			gotoState(CHOOSE_SYNC_SOURCE);
		}
		else
		{
			m_state = savedInstanceState.getInt(STATE_CURRENT_STATE);
			m_currentDirectory = savedInstanceState.getString(STATE_CURRENT_DIRECTORY);
			m_syncSource = savedInstanceState.getString(STATE_SYNC_SOURCE);
			m_syncDestination = savedInstanceState.getString(STATE_SYNC_DESTINATION);
			m_ftpCredentials = savedInstanceState.getBundle(STATE_FTP_CREDENTIALS);
			m_syncFromPffBuilder = savedInstanceState.getParcelable(STATE_SYNC_FROM_PFF_BUILDER);
		}
		

		FragmentManager fm = getFragmentManager();
		// The client fragment is found by tag after recreation. The existing SyncClient is then
		// pointed at this new activity instance, so its callbacks reach live UI.
		m_syncClientFragment = (SyncClientFragment) fm
				.findFragmentByTag(TAG_SYNC_CLIENT_FRAGMENT);
		if (m_syncClientFragment == null) {
			m_syncClientFragment = new SyncClientFragment();
			// It is added without a container, so it holds the client but shows nothing.
			fm.beginTransaction().add(m_syncClientFragment, TAG_SYNC_CLIENT_FRAGMENT)
					.commit();

		} 

		else if (m_syncClientFragment.syncClient != null)
			m_syncClientFragment.syncClient.setSyncListener(SyncSetupActivity.this);
		getFragmentManager().addOnBackStackChangedListener(this);		
		
	}
	
	 @Override
	 protected void onSaveInstanceState(Bundle outState) {
	     // Save UI state changes to the savedInstanceState.
	     // This bundle will be passed to onCreate if the process is
	     // killed and restarted.
	     outState.putInt(STATE_CURRENT_STATE, m_state);
	     outState.putString(STATE_CURRENT_DIRECTORY, m_currentDirectory);
	     outState.putString(STATE_SYNC_SOURCE, m_syncSource);
	     outState.putString(STATE_SYNC_DESTINATION, m_syncDestination);
	     outState.putBundle(STATE_FTP_CREDENTIALS, m_ftpCredentials);
	     // The builder is written only when present. When it is absent, getParcelable in onCreate
	     // leaves the field null.
	     if (m_syncFromPffBuilder != null)
	    	 outState.putParcelable(STATE_SYNC_FROM_PFF_BUILDER, m_syncFromPffBuilder);
	     
	     // This is needed as some callbacks are deferred until the app is started.	    	
	     m_isStopped = true;

	     // Call super last to save UI state
	     super.onSaveInstanceState(outState);
	     
	 }

	 @Override
	 protected void onResume() {
	     super.onResume();
	     m_isStopped = false;
	    
	     // Callbacks queued while stopped run here in arrival order, before the reconnect check,
	     // so a queued listing can add its browser fragment first.
	     while (!m_runOnResumeQueue.isEmpty()) {
	    	 m_runOnResumeQueue.poll().run();
	     }	  
	     
	     // If we're browsing (e.g. after a rotation) and not connected, reconnect.
	     
	     if ((m_state == BROWSE_SYNC_SOURCE_FILE || m_state == BROWSE_SYNC_DESTINATION_FOLDER ) && !m_connecting &&
	    		 (m_syncClientFragment.syncClient == null || 
	    		 	!m_syncClientFragment.syncClient.isConnected())) {
	    	 // The m_connecting guard keeps a connection that is already in progress from being
	    	 // replaced by a second one.
	    	 connectToServer();
	     }

	}
	 
	/* When the back stack changes, cancel any pending server operations and
	 * update the current state and directory to match the top of the back stack.
	 */

	@Override
	public void onBackStackChanged()
	{
		Log.d(TAG, "onBackStackChanged");		
		dumpBackStack();
		
		// May not have a syncClient if we're at an early state in user workflow.	
		if (m_syncClientFragment.syncClient != null) {
			// Pending work for the step being left is cancelled, and the progress bar is hidden
			// because no result will now arrive to hide it.
			m_syncClientFragment.syncClient.cancelPendingOperations();
			hideProgressBar();						
		}
		
		// For example, pressing back on the summary pops its entry. The top entry becomes
		// BrowseSyncDestinationFragment, and the state becomes BROWSE_SYNC_DESTINATION_FOLDER.
		int backstackState = stateFromBackStack();
		int oldState = m_state;
		m_state = backstackState;
				
		// Make sure currentDirectory has correct value.
		switch (m_state) {
			case BROWSE_SYNC_SOURCE_FILE:
			case BROWSE_SYNC_DESTINATION_FOLDER:
				// The directory is taken from the browser fragment now showing, so later downloads
				// or folder selection use the path the user sees.
				m_currentDirectory = getCurrentDirectoryFromFragment();	
				break;
			default:
				m_currentDirectory = null;
				break;
		}
		
		// When navigating back from choosing the destination to browsing the source,
		// we need to connect to the source again.
		if (m_state == BROWSE_SYNC_SOURCE_FILE && oldState == CHOOSE_SYNC_DESTINATION)
		{
			connectToServer();
		}

	}
	
	// Determine the current state from the name of the top back stack entry.

	private int stateFromBackStack() {
		
		FragmentManager fm = getFragmentManager();		
		// An empty stack means the first step, because gotoState commits that step without adding
		// a back stack entry.
		if (fm.getBackStackEntryCount() == 0 ) 		
			return CHOOSE_SYNC_SOURCE;
		
		else 	{			
			// The top of the stack is the last index. Index 0 is the oldest entry.
			BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);				

			if (entry.getName().equals(TAG_SOURCE_FTP_SERVER_CREDENTIALS_FRAGMENT)) 
				return SYNC_SOURCE_FTP_CREDENTIALS;
			else if  (entry.getName().equals(TAG_BROWSE_SYNC_SOURCE_FILE_FRAGMENT))
				return BROWSE_SYNC_SOURCE_FILE;
			else if  (entry.getName().equals(TAG_CHOOSE_SYNC_DESTINATION_FRAGMENT))
				return CHOOSE_SYNC_DESTINATION;
			else if  (entry.getName().equals(TAG_DESTINATION_FTP_SERVER_CREDENTIALS_FRAGMENT))
				return SYNC_DESTINATION_FTP_CREDENTIALS;
			else if  (entry.getName().equals(TAG_BROWSE_SYNC_DESTINATION_FOLDER_FRAGMENT))
				return BROWSE_SYNC_DESTINATION_FOLDER;
			else if  (entry.getName().equals(TAG_SUMMARIZE_SYNC_FRAGMENT))
				return SUMMARIZE_SYNC;
			else
				throw new RuntimeException("Invalid fragment on backstack.");
		}
	}
	
	/**
	 * Logs every back stack entry name from bottom to top, for debugging navigation.
	 */
	private void dumpBackStack() {
		
		Log.d(TAG, "Back stack has " + getFragmentManager().getBackStackEntryCount());
		for (int i = 0; i < getFragmentManager().getBackStackEntryCount(); i++)
			Log.d(TAG, "       " + i + ": " +  getFragmentManager().getBackStackEntryAt(i).getName());

	}

	/**
	 * The cast holds only while a FileBrowserFragment fills the step container, that is, in a
	 * browse state.
	 */
	private String getCurrentDirectoryFromFragment() {
		return ((FileBrowserFragment) getFragmentManager().findFragmentById(R.id.step_fragment)).getPath();
	}
	
	/**
	 * Returns the listing held by the visible browser fragment. createSyncFromPff passes it to the
	 * builder for the FTP source case.
	 */
	private List<FileInfo> getCurrentDirectoryFiles() {
		
		return ((FileBrowserFragment) getFragmentManager().findFragmentById(R.id.step_fragment)).getFiles();
	}

	/**
	 * The same chooser fragment serves the source and destination steps. m_state decides which
	 * field the choice fills; for example, "ftp" chosen at CHOOSE_SYNC_DESTINATION sets
	 * m_syncDestination and moves to the destination credentials step.
	 */
	@Override
	public void onSyncSourceSelected(String source) {
		if (m_state == CHOOSE_SYNC_SOURCE)
			m_syncSource = source;
		else
			m_syncDestination = source;

		// A non-FTP choice skips the credentials step and goes straight to browsing.
		if (source.equals("ftp")) {
			if (m_state == CHOOSE_SYNC_SOURCE)
			{	
				gotoState(SYNC_SOURCE_FTP_CREDENTIALS);
			}
			else if (m_state == CHOOSE_SYNC_DESTINATION)
			{
				gotoState(SYNC_DESTINATION_FTP_CREDENTIALS);
			}
		} else {
			if (m_state == CHOOSE_SYNC_SOURCE)
				gotoState(BROWSE_SYNC_SOURCE_FILE);
			else if (m_state == CHOOSE_SYNC_DESTINATION)
				gotoState(BROWSE_SYNC_DESTINATION_FOLDER);
		}
	}

	/**
	 * The credentials are stored the same way for either step. The current state decides whether
	 * browsing starts for the source or for the destination.
	 */
	@Override
	public void onCredentialsEntered(URI server, String username, String password, String Ssl) {

		m_ftpCredentials = new Bundle();
		m_ftpCredentials.putString("host", server.toString());
		m_ftpCredentials.putString("username", username);
		m_ftpCredentials.putString("password", password);
		m_ftpCredentials.putString("ftpSecurity", Ssl);

		if (m_state == SYNC_SOURCE_FTP_CREDENTIALS) {
			gotoState(BROWSE_SYNC_SOURCE_FILE);
		} else if (m_state == SYNC_DESTINATION_FTP_CREDENTIALS) {
			gotoState(BROWSE_SYNC_DESTINATION_FOLDER);
		}

	}
	/**
	 * FileBrowserListener
	 * Implementation of 
	 * FileBrowserFragment methods
	 */
    @Override
    public void onBrowseTo(String directory) {
        // The result arrives in onDirectoryChangeSucceeded, which requests the new listing. That
        // listing then pushes a new browser fragment.
        showProgressBar();
        m_syncClientFragment.syncClient.changeRemoteDirectory(directory);
    }

    @Override
    public void onFileSelected(final String filename) {
        Log.d(TAG, "onFileSelected " + filename);
        showProgressBar();

        // Selecting a file has an effect only while browsing the source. The destination step uses
        // onCurrentFolderSelected instead.
        if (m_state == BROWSE_SYNC_SOURCE_FILE) {
            // A remote file with the sync extension is checked against local sync files by its
            // exact name. A .pff file is checked later, after parsing, by its application name.
            if(filename.endsWith(getString(R.string.pff_sync_file_extension)) &&
                isExistingSyncFile(filename))
            {
                // Choosing Yes starts the download. Choosing Cancel aborts the wizard, as wired in
                // showOverwriteAlertDialog.
                showOverwriteAlertDialog( new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadSyncFile(filename);
                    }
                });
            }
            else
            {
                downloadSyncFile(filename);
            }
        }
    }

    /**
     * Only errors thrown while starting the download are handled here, with abort set. The
     * download outcome itself arrives through onSyncFileDownloadSucceeded or
     * onSyncFileDownloadFailed.
     */
    private void downloadSyncFile(String filename)
    {
        try
        {
            m_syncClientFragment.syncClient.downloadSyncFile(m_currentDirectory, filename);
        }
        catch(Exception e)
        {
            showErrorDialog("Error Downloading " + filename, e.getMessage(), true);
        }
    }

	@Override
	public void onCurrentFolderSelected() {
		// This completes the builder that createSyncFromPff stored for a local source. It adds the
		// destination server and the folder now shown.
		if (m_state == BROWSE_SYNC_DESTINATION_FOLDER) {

			m_syncFromPffBuilder.server(m_syncClientFragment.syncClient);
			m_syncFromPffBuilder.remoteDirectory(m_currentDirectory);
			try {
				m_syncFile = m_syncFromPffBuilder.build();
				String writeTo = null;
				try
				{
					// Failing to get the directory is rethrown unchecked, so the PathException and
					// IOException handlers below do not catch it.
					writeTo = Util.getSyncFilesDirectory(this);

				}
				catch(IOException e)
				{
					throw new RuntimeException("Can't get sync files directory", e);
				}

				// The output is named after the application, for example the app name plus the
				// sync extension, inside the sync files directory. A file with that name is
				// replaced.
				m_syncFile.write(Util.combinePath(writeTo, m_syncFile.getAppName() + getText(R.string.pff_sync_file_extension)));
				gotoState(SUMMARIZE_SYNC);
			} catch (PathException e) {
				Log.e(TAG, "Error converting to pnc", e);
				showErrorDialog("Error Creating Sync", e.getMessage(), true);
			}	
			catch(IOException e)
			{
				Log.e(TAG, "Error converting to pnc", e);
				showErrorDialog("Error Creating Sync", e.getMessage(), true);
			}
			
		}
	}
	
	/**
	 * SummarizeSyncListener
	 * Implementation of
	 * SummarizeSyncFragment members.
	 */

	@Override
	public void onSyncConfirmed()
	{
		// finish is not called here. With a client, it happens in the disconnection callbacks.
		setResult(Activity.RESULT_OK);
		if (m_syncClientFragment.syncClient != null) 
			m_syncClientFragment.syncClient.disconnect();
	}	
	
	/**
	 * Goto a particular phase of the syncing workflow.
	 * 
	 * @param stateToAdd State to transition to.
	 */

	private void gotoState(int stateToAdd) {
		
		// The state is set first because connectToServer, and the callbacks it triggers, read
		// m_state to pick parameters and fragment mode.
		m_state = stateToAdd;
		
		switch (stateToAdd) {
		case CHOOSE_SYNC_SOURCE:
		{
			FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			String chooseSyncSourcePrompt = getString(R.string.sync_setup_src_prompt);
			String[] availableSources = {"ftp", "local"};
			ChooseSyncSourceFragment chooseSyncSourceFragment = ChooseSyncSourceFragment.newInstance(
					chooseSyncSourcePrompt, availableSources);
			ft.replace(R.id.step_fragment, chooseSyncSourceFragment);
				
				// For choose sync source, we don't need backstack rule as we'll be going finish()
				// on back if we clicked the back button from here.   				
			ft.commit();
		}
		break;

		case CHOOSE_SYNC_DESTINATION:
		{
			FragmentTransaction ft = getFragmentManager()
			.beginTransaction();
			
			String chooseSyncDestinationPrompt = getString(R.string.sync_setup_dest_prompt);
			// Only FTP is offered as a destination.
			String[] availableDestinations = { "ftp"};
			ChooseSyncSourceFragment chooseSyncDestinationFragment = ChooseSyncSourceFragment.newInstance(
					chooseSyncDestinationPrompt, availableDestinations);
			ft.replace(R.id.step_fragment, chooseSyncDestinationFragment);
			ft.addToBackStack(TAG_CHOOSE_SYNC_DESTINATION_FRAGMENT);
			ft.commit();
		}
		break;

		case SYNC_SOURCE_FTP_CREDENTIALS:
		case SYNC_DESTINATION_FTP_CREDENTIALS:
			{
				FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
				FtpServerCredentialsFragment ftpServerCredentialsFragment = new FtpServerCredentialsFragment();
				ft.replace(R.id.step_fragment, ftpServerCredentialsFragment);
				
				// The entry name depends on the target state, so stateFromBackStack can tell
				// source credentials from destination credentials.
				ft.addToBackStack((stateToAdd == SYNC_SOURCE_FTP_CREDENTIALS ?
						TAG_SOURCE_FTP_SERVER_CREDENTIALS_FRAGMENT :
						TAG_DESTINATION_FTP_SERVER_CREDENTIALS_FRAGMENT));
				ft.commit();

			}
		break;
		

		case BROWSE_SYNC_SOURCE_FILE:
		case BROWSE_SYNC_DESTINATION_FOLDER:
			{
				// No fragment is added yet. The null directory makes onConnectionSucceeded request
				// a listing, and onFileListingSucceeded then pushes the browser.
				m_currentDirectory = null;
				connectToServer();
			}
			break;
			
		case SUMMARIZE_SYNC:
			{
				FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
				// Shows the sync file built by the earlier step, so m_syncFile must already be
				// set.
				SummarizeSyncFragment summarizeSyncFragment = SummarizeSyncFragment.newInstance(m_syncFile);
				ft.replace(R.id.step_fragment, summarizeSyncFragment);
				ft.addToBackStack(TAG_SUMMARIZE_SYNC_FRAGMENT);
				ft.commit();
			}
		break;
		}
	}
	     
	/**
	 * Parse the arguments and connect to the server.
	 */
	private void connectToServer() 
	{
		m_connecting = true;
		showProgressBar();
		Bundle syncParams = new Bundle();

		// The scheme comes from the side being browsed. The stored FTP credentials are added only
		// for "ftp", so a local connection gets only the scheme.
		if (m_state == BROWSE_SYNC_SOURCE_FILE)
		{
			syncParams.putString("scheme", m_syncSource);
			if (m_syncSource.equals("ftp"))
				syncParams.putAll(m_ftpCredentials);
		}
		else if (m_state == BROWSE_SYNC_DESTINATION_FOLDER)
		{
			syncParams.putString("scheme", m_syncDestination);
			if (m_syncDestination.equals("ftp"))
				syncParams.putAll(m_ftpCredentials);
		}

		try {	
			Log.d(TAG, "Starting Connection Process.");
			// Each connect replaces the previous client. The old one is detached from its listener,
			// so its disconnect does not end the wizard, and disconnected.
			if (m_syncClientFragment.syncClient != null) {
				m_syncClientFragment.syncClient.setSyncListener(null);
				m_syncClientFragment.syncClient.disconnect();
			}
			// The client type is chosen by SyncClient.syncClientFromBundle from the parameters
			// above. The listener is set before connect so every result reaches this activity.
			m_syncClientFragment.syncClient = SyncClient.syncClientFromBundle(this, syncParams);			
			m_syncClientFragment.syncClient.setSyncListener(this);
			m_syncClientFragment.syncClient.connect();

		}

		catch (Exception ex) {
			Log.e(TAG, "An Error Occurred While Attempting to Connect to Server:", ex);
			// An exception thrown while starting the connection ends the wizard with
			// RESULT_CANCELED once the user presses OK. This differs from onConnectionFailed,
			// which lets the user stay.
			AlertDialog.Builder dBuilder = new AlertDialog.Builder(this);
			String title = "Connection Error";
			String message = "An error occurred while connecting to server: "
					+ ex;

			dBuilder.setTitle(title);
			dBuilder.setMessage(message);
			dBuilder.setPositiveButton(getString(R.string.modal_dialog_helper_ok_text), new OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // The wizard ends once the user has read the error.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
			final AlertDialog dialog = dBuilder.create();
			dialog.show();
		}
	}

	/**
	 * ICSSyncListener messages that need to update activity's UI.
	 * -------------------------------------------
	 */

	@Override
	public void onConnectionFailed(String error) {
		m_connecting = false;
		// Restore the current state from the back stack.
		m_state = stateFromBackStack();
		// The dialog is non-aborting, so the user can correct the input and try again.
		showErrorDialog("Connection Error", error, false);

	}

	@Override
	public void onConnectionSucceeded() {
		m_connecting = false;
		Log.d(TAG, "Connection Succeeded.");
		// A non-null directory means a reconnect, such as after rotation or going back to source
		// browsing. The browser fragment already shows that listing, so only the progress bar is
		// cleared.
		if (m_currentDirectory == null)
		{
			m_currentDirectory = m_syncClientFragment.syncClient.currentRemoteDirectory();
			// Get the listing of the current remote directory
			m_syncClientFragment.syncClient.getRemoteFileListing();
		}
		else 
			hideProgressBar();
	}

	@Override
	public void onDisconnectionSucceeded() {
		Log.d(TAG, "Disconnection Succeeded");
		// Both disconnection outcomes close the activity, which makes disconnect the exit path for
		// abort and onSyncConfirmed. finish is posted to the UI thread.
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				finish();
			}}
		);
	}

	@Override
	public void onDisconnectionFailed(String error) {
		Log.d(TAG, "Disconnection Failed: " + error);
		runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				finish();
			}}
		);
	}

	@Override
	public void onDirectoryChangeSucceeded(String dir) {
		Log.d(TAG, "onDirectoryChangeSucceeded for " + dir + " getting remote file listing");
        // The directory is recorded before the listing arrives, so the next browser fragment is
        // created with the right path.
        m_currentDirectory = dir;
        // Directory has changed, now get its listing
        m_syncClientFragment.syncClient.getRemoteFileListing();
		
	}

	@Override
	public void onDirectoryChangeFailed(String dir, String error) 
	{
		// This error aborts the wizard after OK.
		showErrorDialog("Remote Directory Error", "Could not change to " + dir +
			". " + error, true);
	}

	@Override
	public void onFileListingSucceeded(final List<FileInfo> files) {

		// Each listing pushes a new browser fragment with its own back stack entry, so back steps
		// through the directories visited before.
		Runnable updateUi = new Runnable(){
			public void run()
			{
					Log.d(TAG, "onFileListingSucceeded " + m_currentDirectory);
					hideProgressBar();
					int mode;
					 String name;
					if (m_state == SyncSetupActivity.BROWSE_SYNC_SOURCE_FILE) {
						// Mode 0 lets the user pick a file for the source. Mode 1 lets them pick a
						// folder for the destination.
						mode = 0; // select a file
						name = TAG_BROWSE_SYNC_SOURCE_FILE_FRAGMENT;
					}
					else {
						mode = 1; // select a folder
						name = TAG_BROWSE_SYNC_DESTINATION_FOLDER_FRAGMENT;
					}
					
					// Maps the file extensions pff and pnc to the icons the browser shows beside
					// those files.
					HashMap<String, Integer> myMap = new HashMap<String,Integer>();
					myMap.put("pff", R.drawable.ic_pff);
					myMap.put("pnc", R.drawable.ic_pnc);
					
					FileBrowserFragment fileBrowserFragment = FileBrowserFragment.newInstance(
							mode, m_currentDirectory, m_syncClientFragment.syncClient.getIcon(), files, myMap);
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.replace(R.id.step_fragment, fileBrowserFragment);
					ft.addToBackStack(name);
					ft.commit();
			}};	
			// The transaction is deferred while stopped, because committing a fragment transaction
			// after the state is saved throws IllegalStateException.
			runWhenNotStopped(updateUi);
		}

	@Override
	public void onFileListingFailed(String error) {		
		// This error aborts the wizard after OK.
		showErrorDialog("Directory Listing Error", error, true);

	}

	@Override
	public void onSyncFileDownloadSucceeded(final String downloadedFile)
	{
		Runnable updateUi = new Runnable(){
		public void run()
			{
				hideProgressBar();
				String writeTo = null;
				try
				{
					writeTo = Util.getSyncFilesDirectory(SyncSetupActivity.this);

				}
				catch(IOException e)
				{
					throw new RuntimeException("Can't get sync files directory", e);
				}
                // The downloaded name is resolved inside the local sync files directory.
                String downloadedFilePath = Util.combinePath(writeTo, downloadedFile);
				// See if we're downloading a pff file so we can convert to pnc.
				if (downloadedFile.endsWith(".pff")) {	
					// A .pff is parsed into a builder. The finally block deletes the downloaded
					// .pff whether or not parsing succeeds.
					final SyncFromPffBuilder builder = new SyncFromPffBuilder();
				  try {
					  builder.pff(downloadedFilePath);
				  }
				  catch(SyncException e)
				  {
						Log.e(TAG, "Error converting to pnc", e);
						showErrorDialog("Error Creating Sync", e.getMessage(), true);
						return;
				  }
				  finally
				  {
					  (new File(downloadedFilePath)).delete();
				  }

				  // The overwrite check uses the application name from the parsed .pff plus the
				  // sync extension, because that is the name the sync file will be written under.
				  if(Arrays.asList(Util.getLocalSyncFilenames(SyncSetupActivity.this)).contains(builder.getAppName() + getText(R.string.pff_sync_file_extension)))
				  {
					  showOverwriteAlertDialog(new OnClickListener() {
						  @Override
						  public void onClick(DialogInterface dialog, int which) {
							  createSyncFromPff(builder);
						  }
					  });
				  }
				  else
				  {
					  createSyncFromPff(builder);
				  }
				}
				else {
					try
					{
						// Any other file is read directly as a sync file. It is deleted only when
						// it cannot be read.
						m_syncFile = new SyncFile(downloadedFilePath);
						gotoState(SUMMARIZE_SYNC);
					}
					catch(SyncException e)
					{
						Log.e(TAG, "Error reading pnc", e);
						(new File(downloadedFilePath)).delete();
						showErrorDialog("Error reading sync file", e.getMessage(), true);
					}
				}
			}
		};

		runWhenNotStopped(updateUi);
		}

	@Override
	public void onSyncFileDownloadFailed(String error) {
		showErrorDialog("Error Downloading Sync File", error, true);
	}

	@Override
	public void onSynchronizationSucceeded() { }

	@Override
	public void onSynchronizationFailed(String error) {}

	@Override
	public void onSynchronizationCancelled() {}

	@Override
	public void onOperationProgress(float soFar, float total) {}

	@Override public void onConnecting() { }

	@Override public void onGetting(String file) { }

	@Override public void onPutting(String file) { }

	@Override public void onMkdirFailed(String dir, String error) { }

	@Override public void onMkdirSucceeded(String dir) {	}

	@Override public void onFileDownloadFailed(String file, String error) { }

	@Override public void onFileDownloadSucceeded(String file) { }

	@Override public void onFileUploadFailed(String file, String error) { }

	@Override public void onFileUploadSucceeded(String file) { }

	/**
	 * Helper method to show error to user.
	 * 
	 * @param title Dialog title.
	 * @param msg Dialog message.
	 * @param abort If dialog is seen, should activity return and exit?
	 */
	private void showErrorDialog(final String title, final String msg, final boolean abort)
	{
		// The dialog is posted with runOnUiThread, so server callbacks can call this. With abort
		// false, the user stays on the current step after OK.
		final SyncSetupActivity activity = this;

		Runnable runmethod = new Runnable()
		{
			@Override
			public void run()
			{
				hideProgressBar();
				Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(title);
				dialogBuilder.setMessage(msg);
				dialogBuilder.setPositiveButton(getString(R.string.modal_dialog_helper_ok_text), new OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						if (abort)
						{
							abort();
						}
					}
				});

				final AlertDialog dialog = dialogBuilder.create();
				dialog.show();

			}
		};
		
        runOnUiThread(runmethod);
		}

	private void createSyncFromPff(final SyncFromPffBuilder builder)
	{
		// With a local source, no server exists yet to write to. The builder is kept and the
		// wizard moves on to choosing a destination.
		if(m_syncSource.equals("local"))
		{
			// If source is local, you don't know where to write to yet.
			m_syncFromPffBuilder = builder;
			m_syncFromPffBuilder.getApplication(false);
			m_syncFromPffBuilder.localDirectory(m_currentDirectory);

			gotoState(CHOOSE_SYNC_DESTINATION);
		}
		else {  // Is FTP source
			// With an FTP source, the builder gets the connected server, the current directory and
			// its listing. It then builds and writes the sync file at once.
			builder.server(m_syncClientFragment.syncClient);
			builder.remoteDirectory(m_currentDirectory);
			builder.checkMisplacedPenFile(this.getCurrentDirectoryFiles());
			builder.getApplication(true);
			try {
				m_syncFile = builder.build();
				m_syncFile.write(Util.combinePath(Util.getSyncFilesDirectory(SyncSetupActivity.this), m_syncFile.getAppName() + getText(R.string.pff_sync_file_extension)));
				gotoState(SUMMARIZE_SYNC);
			} catch (PathException e) {
				Log.e(TAG, "Error converting to pnc", e);
				showErrorDialog("Error Creating Sync", e.getMessage(), true);
			} catch (IOException e) {
				Log.e(TAG, "Error converting to pnc", e);
				showErrorDialog("Error Writing Sync", e.getMessage(), true);
			}

		}
	}

	/**
	 * Yes runs the caller's action. Cancel aborts the whole wizard rather than returning to the
	 * browser.
	 */
	private Dialog showOverwriteAlertDialog(final OnClickListener onOk) {

		AlertDialog.Builder dialogBuilder = null;
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.overwrite_sync_title);
		dialogBuilder.setMessage(R.string.overwrite_sync_prompt);
		dialogBuilder.setPositiveButton(getString(R.string.modal_dialog_helper_yes_text), onOk);
		dialogBuilder.setNegativeButton(getString(R.string.modal_dialog_helper_cancel_text), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                abort();
            }
        });

		return dialogBuilder.show();
	}

	/**
	 * Uses an exact name comparison. A null list from Util.getLocalSyncFilenames counts as no
	 * existing files.
	 */
	private boolean isExistingSyncFile(String filename)
	{
		String[] existingFilenames = Util.getLocalSyncFilenames(SyncSetupActivity.this);
		if(existingFilenames != null)
		{
			for (String existingFilename : existingFilenames)
			{
				if(existingFilename.equals(filename))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With a client, finish comes from the disconnection callback. Without one, there is nothing
	 * to disconnect, so finish runs directly.
	 */
	private void abort(){
		setResult(RESULT_CANCELED);
		if(m_syncClientFragment.syncClient == null) {		
			finish();
		}
		else
			m_syncClientFragment.syncClient.disconnect();
	}

	private void showProgressBar() {
		// So the activity looks disabled when it is doing stuff, we'll disable the fragment's UI elements.
		// They are re-enabled when the progress bar is hidden.
		View fragment = getFragmentManager().findFragmentById(R.id.step_fragment).getView();
		Util.enableDisableViewGroup((ViewGroup) fragment, false);
		// The progress bar belongs to the activity layout, not the step fragment, so it survives
		// fragment replacement.
		ProgressBar progressbar =  (ProgressBar) findViewById(R.id.progressbar_download);
		progressbar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar()	{
		View fragment = getFragmentManager().findFragmentById(R.id.step_fragment).getView();
		Util.enableDisableViewGroup((ViewGroup) fragment, true);
		ProgressBar progressbar =  (ProgressBar) findViewById(R.id.progressbar_download);
		progressbar.setVisibility(View.GONE);
	}
	
	/*
	 * Callbacks like
	 * onFileListingSucceeded update the UI through a Runnable.  
	 * However, if the activity is currently stopped, we queue that Runnable 
	 * so it is run when the Activity resumes.   
	 * \param runnable The Runnable to execute on the UI thread.
	 */
	
	private void runWhenNotStopped(Runnable runnable) {		
		// While stopped, the runnable waits for onResume to drain it. Otherwise it runs at once on
		// the calling thread.
		if (m_isStopped)		
			m_runOnResumeQueue.add(runnable);			
		else		
			runnable.run();
	}

}
