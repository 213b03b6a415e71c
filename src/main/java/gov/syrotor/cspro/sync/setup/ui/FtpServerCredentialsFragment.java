/*
 * Collects an FTP server address, user name, password and security mode from three text fields and
 * a spinner, and hands them to the hosting activity through FtpServerCredentialsListener. Each
 * edit re-checks all three fields and enables the connect button only when all are filled and the
 * server text parses as a URI with a host or a path. Tapping connect, or the Go action on the
 * password field while the button is enabled, saves the server, user name and security mode to the
 * activity's private preferences, normalizes the URI and calls the listener. Those saved values
 * refill the form the next time the view is created; the password is not among them.
 */
package gov.syrotor.cspro.sync.setup.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * A {@link Fragment} that gets credentials from the user for an ftp server.
 */
public class FtpServerCredentialsFragment extends Fragment implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener {

	// Activities that use this fragment must implement this interface
	public interface FtpServerCredentialsListener {
		/**
		 * Receives the parsed server URI, the user name and password as typed, and one of "none",
		 * "implicit" or "explicit", chosen by spinner position.
		 */
		public void onCredentialsEntered( URI syncService, String username, String password, String securityType);
	}
	
	// Preference keys for the previously used connection info
	private static final String syncPathPref = "sync_path_pref";
	private static final String syncUsernamePref = "pref_username";
	private static final String syncFtpSecurityPref = "pref_ftp_security";
	/**
	 * Indexed by spinner position, so this order has to match the entries of the
	 * sync_setup_ftp_security array resource: position 0 is stored as "none", 1 as "implicit" and
	 * 2 as "explicit".
	 */
	private static final String[] securityTypes = {"none", "implicit", "explicit"};
			
    /**
     * Set in onAttach and cleared in onDetach, which is why connectClicked checks it for null
     * before using it.
     */
    private FtpServerCredentialsListener m_listener = null;
	
    public FtpServerCredentialsFragment() {
        // Required empty public constructor
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
	}

	/**
     * {@inheritDoc}
     */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_ftp_server_info_layout, container, false );
		return view;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		EditText userEditText = (EditText)view.findViewById( R.id.edittext_sync_username );
		EditText passEditText = (EditText)view.findViewById( R.id.edittext_sync_password );
		EditText serverEditText = (EditText)view.findViewById( R.id.edittext_sync_server_uri );
        Button connectButton = (Button)view.findViewById( R.id.button_sync_connect );
        Spinner spinner = (Spinner)view.findViewById( R.id.spinner_ftp_security );
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( getActivity(), R.array.sync_setup_ftp_security, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        spinner.setAdapter( adapter );

        // The three text fields share one watcher, so any edit re-validates the whole form.
        serverEditText.addTextChangedListener( this );
        userEditText.addTextChangedListener( this );
        passEditText.addTextChangedListener( this );
        passEditText.setOnEditorActionListener( this );
        connectButton.setOnClickListener( this );
        
        // Starts disabled; the watchers and the prefilled text decide whether it becomes enabled.
        connectButton.setEnabled( false );
        
        // Runs after the watchers are attached, so restoring saved text fires afterTextChanged and
        // the button state follows the prefilled fields. Since the password is never restored, the
        // button stays disabled until one is typed.
        populatePreviousConnectionInfo();
    }
	
	/**
     * {@inheritDoc}
     */
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        try {
            // The activity must implement the listener; a failed cast is rethrown with a message
            // naming the activity.
            m_listener = (FtpServerCredentialsListener)activity;
        }
        catch ( ClassCastException e ) {
            throw new ClassCastException( activity.toString() + " must implement FtpServerCredentialsListener" );
        }
    }
    
	/**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }
    
	/**
     * {@inheritDoc}
     */
	@Override
	public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
        // Only the Go action is handled; any other action returns false so the editor's default
        // handling runs.
        if( actionId == EditorInfo.IME_ACTION_GO ) {
        	Button connectButton = (Button)getView().findViewById( R.id.button_sync_connect );
        	// Go follows the same validation as the button, so it does nothing while the button is
        	// disabled.
        	if ( connectButton.isEnabled() )
        	{
        		connectClicked();
        		return true;
        	}
        }
		return false;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
		
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count ) {
		
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void afterTextChanged( Editable s ) {
		activateConnectButton();		
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public void onClick( View view ) {
		connectClicked();
	}
	
	/**
	 * Preferences are saved before the URL is parsed, so even a server text that fails parsing is
	 * remembered for next time.
	 */
	private void connectClicked() {
		saveConnectionInfo();
		
		if( m_listener != null ) {
			
			EditText serverEditText = (EditText) getView().findViewById( R.id.edittext_sync_server_uri );
			URI serverURI;
			try {
				// Spaces are not legal in a URI, so they are escaped as in a URI path.
				String url = serverEditText.getText().toString().replace( " ", "%20" );
				serverURI = new URI( url );
				
				// Default to ftp when no scheme was entered
				if( serverURI.getScheme() == null ) {				
					serverURI = new URI( "ftp://" + url );
				}
			}
			catch ( URISyntaxException e ) {
				// Flag the invalid URL on the server field
				serverEditText.setError( "Invalid URL" );
				// Returns without calling the listener; the error stays shown on the server field.
				return;
			}

			EditText userEditText = (EditText) getView().findViewById( R.id.edittext_sync_username );
			EditText passEditText = (EditText) getView().findViewById( R.id.edittext_sync_password );
			Spinner securitySpinner = (Spinner) getView().findViewById( R.id.spinner_ftp_security );
			
			// The security value is the spinner position mapped through securityTypes, the same
			// string that saveConnectionInfo stores.
			m_listener.onCredentialsEntered( serverURI, userEditText.getText().toString(), passEditText.getText().toString(), securityTypePosToString(securitySpinner.getSelectedItemPosition()) );
		}
	}
			

	private void activateConnectButton() {
		boolean enableConnect = false;
		
		Button connectButton = (Button)getView().findViewById( R.id.button_sync_connect );
		EditText userEditText = (EditText)getView().findViewById( R.id.edittext_sync_username );
		EditText passEditText = (EditText)getView().findViewById( R.id.edittext_sync_password );
		EditText serverEditText = (EditText)getView().findViewById( R.id.edittext_sync_server_uri );
		if( userEditText.getText().length() > 0 && 
				passEditText.getText().length() > 0 && 
				serverEditText.getText().length() > 0 ) {
			try {
				String url = serverEditText.getText().toString();
		
		    	// Spaces are not legal in a URI, so replace them before parsing
		    	url = url.replace( ' ', '+' );
		    	
	    		URI uri = new URI( url );
	    		if( !Util.stringIsNullOrEmpty( uri.getHost() ) || !Util.stringIsNullOrEmpty( uri.getPath() ) ) {				
	    			enableConnect = true;
	    		}
			}
    		catch ( Exception ex ) {
				// A parse failure is only logged at debug level, and enableConnect stays false.
				Log.d( "GetSyncFilesActivity", "An Invalid URI Was Passed", ex );
			}
		}
		
        connectButton.setEnabled( enableConnect );	
	}
	
	
    /**
     * Reads from the activity's own preferences file; a value that is missing, empty or only
     * whitespace leaves its field unchanged.
     */
    private void populatePreviousConnectionInfo() {
    	// Put the previously saved server info (if any) in the corresponding text fields
        SharedPreferences sharedPref = getActivity().getPreferences( Context.MODE_PRIVATE );
        String path = sharedPref.getString( syncPathPref, null );
        String username = sharedPref.getString( syncUsernamePref, null );
        String ftpSecurity = sharedPref.getString( syncFtpSecurityPref, null );
        if( !Util.stringIsNullOrEmptyTrim( username ) ) {
        	EditText userEditText = (EditText)getView().findViewById( R.id.edittext_sync_username );
        	userEditText.setText( username );
        }
        if( !Util.stringIsNullOrEmptyTrim( path ) ) {
        	EditText pathEditText = (EditText)getView().findViewById( R.id.edittext_sync_server_uri );
        	pathEditText.setText( path );
        }
        if( !Util.stringIsNullOrEmptyTrim( ftpSecurity ) ) {
        	Spinner spinner = (Spinner)getView().findViewById( R.id.spinner_ftp_security );
        	spinner.setSelection( securityTypeStringToPos( ftpSecurity ) );
        }
    }

    private void saveConnectionInfo() {
    	// Save the username, server and security type in the user's preferences
    	EditText userEditText = (EditText)getView().findViewById( R.id.edittext_sync_username );
    	EditText serverEditText = (EditText)getView().findViewById( R.id.edittext_sync_server_uri );
    	Spinner securitySpinner = (Spinner)getView().findViewById( R.id.spinner_ftp_security );
    	
		SharedPreferences sharedPref = getActivity().getPreferences( Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString( syncPathPref, serverEditText.getText().toString() );
		editor.putString( syncUsernamePref, userEditText.getText().toString() );
		editor.putString( syncFtpSecurityPref, securityTypePosToString( securitySpinner.getSelectedItemPosition() ) );
		// commit writes synchronously, so the values are stored before connectClicked goes on to
		// parse and notify the listener.
		editor.commit();
    }
    
    private String securityTypePosToString( int pos ) {
    	// pos is a spinner position and must be 0, 1 or 2 to index the array.
    	return securityTypes[ pos ];
    }
    
    private int securityTypeStringToPos( String type ) {
    	// Inverse of securityTypePosToString; for example "explicit" gives 2, and a string not in
    	// the array gives -1.
    	return Arrays.asList( securityTypes ).indexOf( type );
    }

}
