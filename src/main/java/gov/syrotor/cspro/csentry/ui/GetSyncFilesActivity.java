/*
 * Runs a screen where the user picks a remote storage scheme, enters a server path and, for ftp, a
 * user name and password, then connects through a SyncClient, lists the remote folder, checks
 * files with a configured extension and downloads them before closing with RESULT_OK. Control
 * moves through listener callbacks: connectToServer calls connect, onConnectionSucceeded changes
 * to the URI's path, onDirectoryChangeSucceeded requests a listing, onFileListingSucceeded fills
 * the multiple-choice list, and getSyncFiles starts the downloads that onSyncFileDownloadSucceeded
 * counts down. The fields m_syncClient, m_serverURI and m_pendingDownloads carry state between
 * these steps, so m_serverURI must be set before the connection callback arrives. Path, scheme and
 * user name are kept in this activity's private preferences and restored on creation or when the
 * saved scheme is chosen again. Failure callbacks all go through showErrorDialog, which posts its
 * work to the UI thread.
 */
package gov.syrotor.cspro.csentry.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import gov.syrotor.cspro.commonui.SegmentControl;
import gov.syrotor.cspro.commonui.SegmentControlItem;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.ICSSyncListener;
import gov.syrotor.cspro.sync.SyncClient;
import gov.syrotor.cspro.util.FileInfo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GetSyncFilesActivity extends FragmentActivity implements ICSSyncListener, View.OnClickListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, TextWatcher, SegmentControl.OnSegmentClickedListener {

	/**
	 * Set to true only in onConnectionSucceeded, when the client reports the dropbox or gdrive
	 * scheme; while it is false and a client exists, onResume checks the connection and reports
	 * the authorization result to the client.
	 */
	private boolean m_oaLoopCompleted = false;
	/**
	 * Dismissed, when non-null, by the download callback and by showErrorDialog.
	 */
	private ProgressDialog m_progressDialog = null;
	/**
	 * The last segment given to the segment click handler; it starts as null, so the first click
	 * always runs the full reset, and later clicks on the same segment do nothing but store it
	 * again.
	 */
	private SegmentControlItem m_selectedSegment = null;
	
	//Sync Client Info
	private SyncClient m_syncClient = null;
	/**
	 * Parsed in connectToServer and read again in onConnectionSucceeded to find the remote folder
	 * to change to.
	 */
	private URI m_serverURI = null;
	/**
	 * Set in getSyncFiles to the number of checked files and decremented in
	 * onSyncFileDownloadSucceeded; with 3 files it goes 3, 2, 1, and only the callback that brings
	 * it to 0 closes the screen.
	 */
	private int m_pendingDownloads = 0;
	
	//List Element Keys
	private final static String LIST_FILE_NAME_KEY = "LIST_FILE_NAME";
	/**
	 * LIST_FILE_NAME_KEY holds the text shown in the list (the file name with the extension
	 * stripped), while this key holds the full remote file name, which is what getSyncFiles passes
	 * to the download call.
	 */
	private final static String LIST_FILE_DESC_KEY = "LIST_FILE_DESC";
	
	//If the user name, password, and server path are present, turn on the connect button, otherwise turn it off.
	private void activateConnectButton() {
	  boolean activateConnectButton = false;

    Button connectButton = (Button)findViewById(R.id.button_sync_connect);
    
    EditText userText = (EditText)findViewById(R.id.edittext_sync_username);
    EditText passText = (EditText)findViewById(R.id.edittext_sync_password);
    EditText serverPath = (EditText)findViewById(R.id.edittext_sync_file_path);
    
    SegmentControl segmentControl = (SegmentControl)findViewById(R.id.segment_control_scheme_type);
    // Decisions below compare the selected segment's text, so the strings tested here must match
    // the titles given to addSegment in onCreate.
    SegmentControlItem scheme = segmentControl.getSegmentAtIndex(segmentControl.getSelectedIndex());

    String schemeString = scheme.getText().toString();
    
    //If the chosen scheme is FTP
    if(schemeString.equals("ftp"))
    {
      //Make sure there is text in all the input fields.
      if(userText.getText().length() > 0 && passText.getText().length() > 0 && serverPath.getText().length() > 0) {
        try {
          //Clean the server path of spaces.
          String serverPathStr = serverPath.getText().toString();
          serverPathStr = serverPathStr.replace(' ', '+');
          
          //Get the URL of the file path
          URI serverURI = new URI(serverPathStr);
  
          // Both parts are required: "host/dir" parses but has no scheme, and "ftp:dir" has a
          // scheme but no host, so in both cases the button stays disabled.
          if(!Util.stringIsNullOrEmpty(serverURI.getScheme()) && !Util.stringIsNullOrEmpty(serverURI.getHost())) {
            //If the server URI is valid, activate the button.
            activateConnectButton = true;
          }
        }
        catch(Exception ex) {
          // An unparsable path, such as one with illegal characters, is only logged and leaves the
          // button disabled.
          Log.d("GetSyncFilesActivity", "An Invalid URI Was Passed", ex);
        }
      }
    }
    //If the chosen scheme is dropbox or google drive
    else if(schemeString.equals("dropbox") || schemeString.equals("gdrive"))
    {
      // For these schemes the user name and password fields are hidden, so only non-blank path
      // text is needed.
      activateConnectButton = !Util.stringIsNullOrEmptyTrim(serverPath.getText().toString());
    }

    // Any scheme text other than those tested above leaves the flag false, so the button is
    // disabled.
    connectButton.setEnabled(activateConnectButton);
	}
	
	/**
	 * Restores the values that saveConnectionInfo wrote; the password is never stored, so it is
	 * never restored. A missing or blank value leaves its field unchanged rather than clearing it,
	 * and the scheme is reselected only when changeSchemeType is true, which the segment click
	 * handler passes as false because the segment is already chosen there.
	 */
	private void populatePreviousConnectionInfo(boolean changeSchemeType) {
    //Restore any previous input that the user used for this app.
    String sync_path_pref_label = getString(R.string.sync_path_pref);
    String sync_scheme_pref_label = getString(R.string.sync_scheme_pref);
    String sync_username_pref_label = getString(R.string.sync_username_pref);
    
    // getPreferences is keyed to this activity, so saving and restoring must both use this call
    // with the same labels to find each other's values.
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    
    String syncPathPrefVal = sharedPref.getString(sync_path_pref_label, null);
    String syncSchemePrefVal = sharedPref.getString(sync_scheme_pref_label, null);
    String syncUserNamePrefVal = sharedPref.getString(sync_username_pref_label, null);
    
    if(!Util.stringIsNullOrEmptyTrim(syncUserNamePrefVal)) {
      EditText userNameEdit = (EditText)findViewById(R.id.edittext_sync_username);
      userNameEdit.setText(syncUserNamePrefVal);
    }
    if(!Util.stringIsNullOrEmptyTrim(syncPathPrefVal)) {
      EditText syncPathEdit = (EditText)findViewById(R.id.edittext_sync_file_path);
      syncPathEdit.setText(syncPathPrefVal);
    }
    if(changeSchemeType && !Util.stringIsNullOrEmptyTrim(syncSchemePrefVal)) {
      SegmentControl segmentControl = (SegmentControl)findViewById(R.id.segment_control_scheme_type);
      segmentControl.selectSegmentWithTitle(syncSchemePrefVal);
    }
	}
	
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only forwards to the base class; no request code is handled here.
    super.onActivityResult(requestCode, resultCode, data);
  }

	//View.OnClickListener for Connect and Get Sync Files Button
	@Override
	public void onClick(View v) {
		//If the Connect Button was Clicked
	    if(v.getId() == R.id.button_sync_connect)
		{
	        // One button serves as both Connect and Disconnect, and its current label decides
	        // which action runs; onConnectionSucceeded sets the disconnect label and the segment
	        // click handler sets the connect label back.
	        Button connectButton = (Button)v;
		    //If we are to connect
		    if(connectButton.getText().toString().compareTo(getString(R.string.connect_button_label)) == 0) {
              connectToServer();
		    }
		    //otherwise, disconnect
		    else {
		        // With no client there is nothing to disconnect, and the UI is left as it is.
		        if(m_syncClient != null) {
		            try {
		                m_syncClient.disconnect();
		            }
		            catch(Exception ex) {
		                Log.d("GetSyncFilesActivity", "An Error Occurred While Attempting to Disconnect.", ex);
		            }
		            finally {
		                //Re-initialize our UI
		                connectButton.setText(R.string.connect_button_label);
		                
		                // This reset runs even if disconnect throws, hiding the download button
		                // and the file list along with restoring the Connect label.
		                Button downloadAndSaveButton = (Button)findViewById(R.id.button_sync_download_and_save_sync_files);
		                downloadAndSaveButton.setEnabled(false);
		                downloadAndSaveButton.setVisibility(View.GONE);
		                
		                ListView syncFilesListView = (ListView)findViewById(R.id.listview_sync_filenames);
		                syncFilesListView.setVisibility(View.GONE);
		            }
		        }
		    }
		}
	    //Otherwise, it was the get files button
	    else if (v.getId() == R.id.button_sync_download_and_save_sync_files) {
	        getSyncFiles();
	    }
	}

	
	//Called When The Activity Is Created
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sync_connect);
		
		//Get Handles to UI Elements
		EditText userText = (EditText)findViewById(R.id.edittext_sync_username);
		EditText passText = (EditText)findViewById(R.id.edittext_sync_password);
		EditText serverPath = (EditText)findViewById(R.id.edittext_sync_file_path);
		Button downloadAndSaveButton = (Button)findViewById(R.id.button_sync_download_and_save_sync_files);
		Button connectButton = (Button)findViewById(R.id.button_sync_connect);
		ListView syncFilesListView = (ListView)findViewById(R.id.listview_sync_filenames);
		
		//Wire Up Event Handlers
		userText.addTextChangedListener(this);
		userText.setOnEditorActionListener(this);
		// KEYCODE_ENTER is used as the custom IME action id, and onEditorAction compares the
		// action id against that same value, so the keyboard's action key on any field triggers a
		// connect.
		userText.setImeActionLabel(getString(R.string.connect_button_label), KeyEvent.KEYCODE_ENTER);
		
		passText.addTextChangedListener(this);
		passText.setOnEditorActionListener(this);
		passText.setImeActionLabel(getString(R.string.connect_button_label), KeyEvent.KEYCODE_ENTER);
		
		serverPath.addTextChangedListener(this);
		serverPath.setOnEditorActionListener(this);
		serverPath.setImeActionLabel(getString(R.string.connect_button_label), KeyEvent.KEYCODE_ENTER);
		
		//Wire up action events
		connectButton.setOnClickListener(this);
		// Connect starts disabled until activateConnectButton finds valid input.
		connectButton.setEnabled(false);
		downloadAndSaveButton.setOnClickListener(this);
		
		//Initialize the list view that will hold selections of the files to download.
		syncFilesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// In multiple-choice mode the ListView tracks checked rows itself; onItemClick reads that
		// state to enable or disable the download button.
		syncFilesListView.setOnItemClickListener(this);
		
		//Initialize the segment control type
		SegmentControl segmentControl = (SegmentControl)findViewById(R.id.segment_control_scheme_type);
		segmentControl.setOnSegmentClickedListener(this);
		segmentControl.addSegment("ftp");
		segmentControl.addSegment("dropbox");
		// ftp is selected first as the default, so if no scheme was saved it stays selected; a
		// saved scheme then replaces it in populatePreviousConnectionInfo.
		segmentControl.setSelectedSegmentIndex(0);
		populatePreviousConnectionInfo(true);
	}
	
	//Editor Done Action Pressed On Text Fields
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handledAction = false; 

		// The button's enabled state is checked first, so the keyboard follows the same input
		// validation as the button; returning false leaves the key to default handling.
		if(actionId == KeyEvent.KEYCODE_ENTER) {
			Button button = (Button)findViewById(R.id.button_sync_connect);
			if(button.isEnabled()) {
			  connectToServer();
				handledAction = true;
			}
		}
		
		return handledAction;
	}

	//OnItemClickListener For A List Of Files To Download
	@Override
	public void onItemClick(AdapterView<?> adapterView, View selectedView, int pos, long id) {
		//get a handle for the button.
		Button downloadAndSaveButton = (Button)findViewById(R.id.button_sync_download_and_save_sync_files);
		
		//If we have items selected
		ListView listView = (ListView)adapterView;
		// The checked count already includes the row that was just clicked, so unchecking the last
		// row disables the button.
		if(listView.getCheckedItemCount() > 0) {
			downloadAndSaveButton.setEnabled(true);
		}
		else {
			downloadAndSaveButton.setEnabled(false);
		}
	}

	//OnItemSelectedListener, Something Was Selected
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	}

	//OnItemSelectedListener, Nothing Was Selected
	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		// Disables downloading when the list reports no selection.
		Button downloadAndSaveButton = (Button)findViewById(R.id.button_sync_download_and_save_sync_files);
		downloadAndSaveButton.setEnabled(false);
	}
	
	//Complete the authorization loop when returning to this activity.
	@Override
	protected void onResume() {
	  super.onResume();
	  // Runs on every resume while a client exists and the flag is still false; a connected client
	  // is told it is authorized and the inputs are saved, otherwise it is told it is unauthorized
	  // with code -1.
	  if(m_syncClient != null && !m_oaLoopCompleted) {
	    if(m_syncClient.isConnected()) {
	      Log.d("GetSyncFilesActivity", "Authentication Loop Completed After Return");
	      m_syncClient.onSyncActivityApplicationAuthorized();
	      saveConnectionInfo();
	    }
	    else {
	      m_syncClient.onSyncActivityApplicationUnAuthorized(-1);
	    }
	  }
	}

  @Override
  public void afterTextChanged(Editable s) {
      // Re-validates on every change, so the Connect button follows the text as it is typed or
      // cleared.
      activateConnectButton();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
  
  private void connectToServer() {
    ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
    // The progress bar is shown before connecting; the connection callbacks or showErrorDialog
    // hide it again.
    progressBar.setVisibility(View.VISIBLE);
          
    Util.hideInputMethod(this);
    EditText userText = (EditText)findViewById(R.id.edittext_sync_username);
    EditText passText = (EditText)findViewById(R.id.edittext_sync_password);
    EditText serverPath = (EditText)findViewById(R.id.edittext_sync_file_path);
    SegmentControl segmentControl = (SegmentControl)findViewById(R.id.segment_control_scheme_type);
    SegmentControlItem scheme = segmentControl.getSegmentAtIndex(segmentControl.getSelectedIndex());
    
    String schemeString = scheme.getText().toString();
    String hostNamePort = "";
    String user = userText.getText().toString();
    String password = passText.getText().toString();
    String serverPathStr = serverPath.getText().toString();
    String remotePath = "";
    int port = 0;

    try {
      Log.d("GetSyncFilesActivity", "Starting Connection Process.");
      serverPathStr = serverPathStr.replace(" ", "%20");
      m_serverURI = new URI(serverPathStr);

      m_serverURI.getScheme();
      String host = m_serverURI.getHost();
      // URI.getPort returns -1 when the path has no explicit port; host and port are only logged
      // here, the client reads them from the server path itself.
      port = m_serverURI.getPort();
      // Used here only in the OAuth log text; onConnectionSucceeded reads the path again from
      // m_serverURI.
      remotePath = m_serverURI.getPath();

      //Create a client for the chosen scheme.
      Bundle serverParameters = new Bundle();
      serverParameters.putString("scheme", schemeString);
      // The "host" entry receives the whole encoded server path, not just the host part.
      serverParameters.putString("host", serverPathStr);
      serverParameters.putString("username", user);
      serverParameters.putString("password", password);
      // The client type is chosen from the bundle; a null result skips connecting and shows no
      // message.
      m_syncClient = SyncClient.syncClientFromBundle(this, serverParameters);
      if(m_syncClient != null) {
          // The listener is set before connect so that every callback from this connection reaches
          // this activity.
          m_syncClient.setSyncListener(this);
          
          if(schemeString.equals("dropbox") || schemeString.equals("gdrive")) {
            //Build the host name port combo for error logging.
            hostNamePort = schemeString + ":" + remotePath;
            Log.d("GetSyncFileActivity", "Connecting to Server OAuth Service: " + hostNamePort);

            //For google drive and dropbox, we don't need all this information.
            m_syncClient.connect();
          }
          else {
            Log.d("GetSyncFileActivity", "Connecting to Server: " + user + "@" + host + ":" + port);
            //Build the host name port combo for error logging.
            hostNamePort = user + "@" + host + ":" + port;
            // Both branches call connect in the same way and differ only in the text they log.
            m_syncClient.connect();
          }
      }
    }
    catch(Exception ex) {
      // Catches parse errors and exceptions thrown directly by client creation or connect;
      // failures reported later arrive through onConnectionFailed instead.
      Log.e("GetSyncFilesActivity","An Error Occurred While Attempting to Connect to Server:", ex);
      
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

      String title = "Connection Error";
      String msg = "An error occurred while connecting to server: " + hostNamePort + ", Exception: " + ex;

      //Setup Alert Dialog Title and Message
      alertDialogBuilder.setTitle(title);
      alertDialogBuilder.setMessage(msg);

      //Handler for position response on presenting dialog
      alertDialogBuilder.setPositiveButton(getString(R.string.modal_dialog_helper_ok_text), new DialogInterface.OnClickListener() {
        // The OK button only closes the dialog.
        @Override
        public void onClick(DialogInterface dialog, int which) {}});

      //Present Dialog
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
    }
  }
  
  private void getSyncFiles() {
    // Does nothing unless a client exists and reports being connected.
    if(m_syncClient != null && m_syncClient.isConnected()) {
          try {
              ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
              progressBar.setVisibility(View.VISIBLE);

              Log.d("GetSyncFilesActivity", "Starting Sync File Retrieval.");
              ArrayList<String> fileNameList = new ArrayList<String>();
              
              ListView syncFileListView = (ListView)findViewById(R.id.listview_sync_filenames);
              // The returned array can hold positions mapped to false for rows that were checked
              // and then unchecked, which is why each value is tested before its key is used.
              SparseBooleanArray checkedItems = syncFileListView.getCheckedItemPositions();
              
              ListAdapter listAdapter = syncFileListView.getAdapter();
              
              for(int x=0;  x < checkedItems.size(); x++) {
                boolean isItemChecked = checkedItems.valueAt(x);    
                
                if(isItemChecked) {
                  int checkedIndex = checkedItems.keyAt(x);
                  // The cast holds because onFileListingSucceeded builds a SimpleAdapter over a
                  // list of HashMaps.
                  HashMap<String,String> map =  (HashMap<String, String>) listAdapter .getItem(checkedIndex);
                  //get the associative list key value.
                  String fileInfoStr = map.get(LIST_FILE_DESC_KEY);
                  fileNameList.add(fileInfoStr);
                }
              }
              
              Log.d("GetSyncFilesActivity", "Downloading " + fileNameList.size() + " Files");
              // Only the full remote names of the checked rows are downloaded, each from the
              // folder that was listed; the screen finishes once all of them have arrived.
              m_pendingDownloads = fileNameList.size();
              for(String syncFileToGet : fileNameList) {
                  // Each file is fetched from the folder the client last changed to, which
                  // onConnectionSucceeded set to the URI's path.
                  m_syncClient.downloadSyncFile(m_syncClient.currentRemoteDirectory(), syncFileToGet);
              }
          }
          catch(Exception ex) {
              Log.e("GetSyncFilesActivity", "An Error Occurred While Downloading Sync Files: " + ex);
          }
      }
  }
  
  /**
   * Called after a successful connection and after an authorized return in onResume; the password
   * is not written.
   */
  private void saveConnectionInfo() {
    //Save the server path, scheme and user name to the shared prefs.
    EditText userText = (EditText)findViewById(R.id.edittext_sync_username);
    EditText serverPath = (EditText)findViewById(R.id.edittext_sync_file_path);
    SegmentControl segmentControl = (SegmentControl)findViewById(R.id.segment_control_scheme_type);
    
    String sync_path_pref_label = getString(R.string.sync_path_pref);
    String sync_scheme_pref_label = getString(R.string.sync_scheme_pref);
    String sync_username_pref_label = getString(R.string.sync_username_pref);
    
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
    
    sharedPrefsEditor.putString(sync_path_pref_label, serverPath.getText().toString());
    // The scheme is stored as the segment title, which populatePreviousConnectionInfo passes to
    // selectSegmentWithTitle and the segment click handler compares with the clicked item's text.
    sharedPrefsEditor.putString(sync_scheme_pref_label, segmentControl.getSelectedItem().getText().toString());
    sharedPrefsEditor.putString(sync_username_pref_label, userText.getText().toString());
    // commit writes the values synchronously before returning.
    sharedPrefsEditor.commit();
  }
  
  //ICSSyncListener
  @Override
  public void onConnectionFailed(String misc) {
      // Like every failure callback here, this goes through showErrorDialog, which is built to be
      // called from any thread.
      showErrorDialog("Connection Error", "An Error Occurred During Connection", misc);
  }

  //On Connection Succeeded
  @Override
  public void onConnectionSucceeded() {
      //Get a handle to our progress bar.
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
      progressBar.setVisibility(View.GONE);
      
      Log.d("GetSyncFilesActivity", "Connection Succeeded.");
      //Turn the connect button into a disconnect button
      Button connectButton = (Button)findViewById(R.id.button_sync_connect);
      // After this, the next Connect click takes the disconnect branch in onClick.
      connectButton.setText(R.string.disconnect_button_label);
    
      
      ListView syncFilesListView = (ListView)findViewById(R.id.listview_sync_filenames);
      syncFilesListView.setVisibility(View.VISIBLE);
      
      try {
          progressBar.setVisibility(View.VISIBLE);
          
          String remotePath = m_serverURI.getPath();
          if(Util.stringIsNullOrEmpty(remotePath)) {
              remotePath = "/";
          }
          
          Log.d("GetSyncFilesActivity", "Changing to Remote Path: " + remotePath);
          
          // The result arrives in onDirectoryChangeSucceeded or onDirectoryChangeFailed, which
          // continue or stop the chain.
          m_syncClient.changeRemoteDirectory(remotePath);
          
          //Save the connection information
          saveConnectionInfo();
          
          String schemeName =  m_syncClient.respondsToScheme();
          if((schemeName == "dropbox") || (schemeName == "gdrive")) {
            // Marks the OAuth connection as finished, so later calls to onResume no longer report
            // authorization to the client.
            m_oaLoopCompleted = true;
          }
      }
      catch(Exception ex) {
          Log.d("GetSyncFilesActivity", "An Error Occurred While Attempting a Directory Listing.", ex);
      }
  }

  //ICSSync Directory Change Listener
  @Override
  public void onDirectoryChangeFailed(String directoryName, String misc) {
      showErrorDialog("Remote Directory Error", "Could not change to remote dir " + directoryName, misc);
  }

  @Override
  public void onDirectoryChangeSucceeded(String directory) {
      //Get a handle to our progress bar.
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
      progressBar.setVisibility(View.GONE);
      
      Log.d("GetSyncFilesActivity", "Directory Change Succeeded.");
      //On Directory Change, get a list of the files that are there.
      Log.d("GetSyncFilesActivity", "Retrieving File List...");
      progressBar.setVisibility(View.VISIBLE);
      // The listing result arrives in onFileListingSucceeded or onFileListingFailed.
      m_syncClient.getRemoteFileListing();
  }

  @Override
  public void onDisconnectionFailed(String misc) {
      // Disconnect results are only logged; the UI was already reset in onClick.
      Log.d("GetSyncFilesActivity", "Disconnection Failed: " + misc);
  }

  @Override
  public void onDisconnectionSucceeded() {
      Log.d("GetSyncFilesActivity", "Disconnection Succeeded");
  }

  @Override
  public void onFileDownloadFailed(String fileName, String misc) {
      showErrorDialog("Download Error", "An Error Occurred While Downloading File " + fileName, misc);
  }

  @Override
  public void onFileDownloadSucceeded(String fileName) {
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
      // Handles a single file download; the batch count is kept in onSyncFileDownloadSucceeded
      // instead.
      progressBar.setVisibility(View.GONE);
      
      Log.d("GetSyncFilesActivity", "Successfully Downloaded " + fileName + ".");
      
      if(m_progressDialog != null) {
          m_progressDialog.dismiss();
      }
  }

  @Override
  public void onFileListingFailed(String misc) {
      // Reported through the shared error dialog, which also hides the progress bar.
      showErrorDialog("Connection Error", "An Error Occurred LST", misc);
  }

  @Override
  public void onFileListingSucceeded(List<FileInfo> fileList) {
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
      progressBar.setVisibility(View.GONE);  
      
      Log.d("GetSyncFilesActivity", "Successfully Listed " + fileList.size() + " Files.");
      
      if(fileList != null) {
          //Construct the list view for selection.
          ArrayList<HashMap<String, String>> fileNames = new ArrayList<HashMap<String, String>>();
          
          //Filter out all un-interesting files.
          Pattern searchPattern = Pattern.compile(Pattern.quote(getString(R.string.pff_sync_file_extension)) + "$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE); 
          
          for(FileInfo remoteFile : fileList) {
              String remoteFileName = remoteFile.getName();
              HashMap<String, String> listItem = new HashMap<String, String>();
                 
              //Do the pattern search
              Matcher matchPattern = searchPattern.matcher(remoteFileName);
              
              if(matchPattern.find()) {
                  //Remove the match
                  String fName = matchPattern.replaceAll("");
                  listItem.put(LIST_FILE_NAME_KEY, fName);
                  listItem.put(LIST_FILE_DESC_KEY, remoteFileName);
                  fileNames.add(listItem);
              }
          }
          
          //Fill the view with the names of the files.
          if(fileNames.size() > 0) {
              //Attempt to construct a list view out of the remote file listing filtered by PFF name.
              SimpleAdapter listAdapter = new SimpleAdapter(this, fileNames, android.R.layout.simple_list_item_multiple_choice, new String[]{LIST_FILE_NAME_KEY}, new int[]{android.R.id.text1});
              
              Button downloadAndSaveButton = (Button)findViewById(R.id.button_sync_download_and_save_sync_files);
              ListView listView = (ListView)findViewById(R.id.listview_sync_filenames);
              listView.setAdapter(listAdapter);
              
              //Show our GUI elements
              Log.d("GetSyncFilesActivity", "Showing File Controls");
              listView.setVisibility(View.VISIBLE);
              downloadAndSaveButton.setVisibility(View.VISIBLE);
          }
      }
  }

  @Override
  public void onFileUploadFailed(String fileName, String misc) {
      // Uploads are not started on this screen, but the listener interface requires this handler.
      showErrorDialog("Upload Error", "An Error Occurred While Uploading File " + fileName, misc);
  }

  @Override
  public void onFileUploadSucceeded(String fileName) {
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
      // Only hides the progress bar and logs the file name.
      progressBar.setVisibility(View.GONE);  
      
      Log.d("GetSyncFilesActivity", "Successfully Uploaded " + fileName + ".");
  }

  @Override
  public void onSynchronizationFailed(String misc) {
      // Shown through the same error dialog as the other failures.
      showErrorDialog("Connection Error", "An Error Occurred During Synchronization", misc);
  }

  @Override
  public void onSynchronizationSucceeded() {
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
      // Only hides the progress bar and logs.
      progressBar.setVisibility(View.GONE);  
      
      Log.d("GetSyncFilesActivity", "Successfully Synchronized.");
  }
  

  //Shows an error dialog.
  private void showErrorDialog(final String title, final String premsg, final String error) {
      // The activity is kept as a Context because inside the Runnable, this refers to the Runnable
      // rather than the activity.
      final Context activity = this;
      
      Runnable showErrorDialogRunnable = new Runnable() {
          public void run() {
              
              // Progress UI is cleared first so the error is not shown behind a running indicator.
              if(m_progressDialog != null) {
                  m_progressDialog.dismiss();
              }
              ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
              progressBar.setVisibility(View.GONE);
              
              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
              
              // For example, onConnectionFailed("timeout") produces "An Error Occurred During
              // Connection : timeout".
              String msg = premsg + " : " + error;
              
              //Setup Alert Dialog Title and Message
              alertDialogBuilder.setTitle(title);
              alertDialogBuilder.setMessage(msg);
              
              //Handler for position response on presenting dialog
              alertDialogBuilder.setPositiveButton(getString(R.string.modal_dialog_helper_ok_text),new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      }});
              
              //Present Dialog
              AlertDialog alertDialog = alertDialogBuilder.create();
              alertDialog.show();
          }};
      
          // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
          // otherwise, so callbacks from background threads can still build dialogs.
          runOnUiThread(showErrorDialogRunnable);
  }
  
  //ICSSync Directory Listener
  @Override
  public void onMkdirFailed(String dir, String error) {
      // Directory creation results are only logged.
      Log.d("GetSyncFilesActivity", "Failed to Create Directory: " + dir + ", Error: " + error);
  }

  @Override
  public void onMkdirSucceeded(String dir) {
      Log.d("GetSyncFilesActivity", "Successfully Created Directory: " + dir);
  }

  //ICSSync Listener 
  @Override
  public void onOperationProgress(float cur, float total) {
          ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
          // The bar is hidden on each progress report, and cur and total only appear in the log.
          progressBar.setVisibility(View.GONE);  
          
          Log.d("GetSyncFilesActivity", "Operation Progress: " + cur + "/" + total);
  }

  //ICSSyncFileDownload Listener
  @Override
  public void onSyncFileDownloadFailed(String misc) {
      // A failure here does not change m_pendingDownloads, so the screen stays open after the
      // error dialog.
      showErrorDialog("Sync File Error", "An Error Occurred While Downloading Sync Files", misc);
  }

  @Override
  public void onSyncFileDownloadSucceeded(String file) {
      // Decrements before testing, so with 2 pending the first call leaves 1 and returns, and the
      // second reaches 0 and continues.
      if(--m_pendingDownloads > 0) {
          return;
      }
      //Hide the progress bar.
      ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressbar_download);
      progressBar.setVisibility(View.GONE);  
      
      Log.d("GetSyncFilesActivity", "Successfully Retrieved.");
      setResult(RESULT_OK);
      // finish does not stop this method, so the disconnect below still runs after the result is
      // set.
      finish();
     
      if(m_syncClient != null)
      {
          m_syncClient.disconnect();
      }
  }
  
  /**
   * These progress and cancellation notices need no reaction on this screen.
   */
  @Override
  public void onConnecting() {
  }

  @Override
  public void onGetting(String file) {
  }

  @Override
  public void onPutting(String file) {
  }

  @Override
  public void onSynchronizationCancelled() {
  }

  //SegmentControl.OnSegmentClickedListener
  @Override
  public void onClick(SegmentControlItem item) {
      // Skips the reset when the current segment is clicked again, so input is not cleared.
      if(!item.equals(m_selectedSegment)) {
          String pathHintStr = getString(R.string.sync_path_hint);
          String schemeName = item.getText().toString();
          
          //If this is not a dropbox or google drive, turn on the user name and password
          EditText userTxt = (EditText)findViewById(R.id.edittext_sync_username);
          EditText passTxt = (EditText)findViewById(R.id.edittext_sync_password);
          EditText serverPathEdit = (EditText)findViewById(R.id.edittext_sync_file_path);
          Button connectBtn = (Button)findViewById(R.id.button_sync_connect);
          Button downloadBtn = (Button)findViewById(R.id.button_sync_download_and_save_sync_files);
          ListView dpyFileView = (ListView)findViewById(R.id.listview_sync_filenames);
          
          // OAuth schemes hide the credential fields and keep the path hint, while ftp shows them
          // and uses the URI hint.
          if(schemeName.equals("dropbox") || schemeName.equals("gdrive")) {
              userTxt.setVisibility(View.GONE);
              passTxt.setVisibility(View.GONE);
          }
          else {
              userTxt.setVisibility(View.VISIBLE);
              passTxt.setVisibility(View.VISIBLE);
              pathHintStr = getString(R.string.sync_uri_hint);
          }
          
          serverPathEdit.setHint(pathHintStr);
          
          // A connection belongs to the previous scheme, so any live client is disconnected before
          // switching.
          if(m_syncClient != null && m_syncClient.isConnected()) {
              m_syncClient.disconnect();
          }
          
          String sync_scheme_pref_label = getString(R.string.sync_scheme_pref);
          SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
          String syncSchemePrefVal = sharedPref.getString(sync_scheme_pref_label, null);

          // Switching back to the scheme that was saved restores its path and user name, without
          // reselecting the segment; any other scheme starts with all three fields empty.
          if(!Util.stringIsNullOrEmpty(syncSchemePrefVal) && item.getText().toString().compareTo(syncSchemePrefVal) == 0) {
              populatePreviousConnectionInfo(false);
          }
          else {
              //Clear the input
            userTxt.setText("");
            passTxt.setText("");
            serverPathEdit.setText("");
          }

          connectBtn.setText(getString(R.string.connect_button_label));
          downloadBtn.setVisibility(View.GONE);
          // Dropping the adapter removes the old listing, so no stale rows can be checked under
          // the new scheme.
          dpyFileView.setAdapter(null);
          dpyFileView.setVisibility(View.GONE);
          
          // Re-validates after the fields are cleared or restored; cleared fields leave Connect
          // disabled.
          activateConnectButton();
      }
      m_selectedSegment = item;
  }
}
