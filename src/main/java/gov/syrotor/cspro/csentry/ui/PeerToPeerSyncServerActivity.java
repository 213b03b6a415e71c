/*
 * Runs a Bluetooth sync server screen. onCreate reads the sync file path from the intent, derives
 * a title, checks that the scheme is bluetoothserver, builds a BluetoothObexServer and starts it
 * on a background task, then asks the user to make the device discoverable. The server reports
 * progress, success, errors and client connections as Messages to SyncMessageHandler, which
 * updates the status text or title or ends the screen. The cancel button, the error dialog's OK
 * and a successful sync all lead to end, which stops the server off the UI thread and then sets
 * the result and finishes. Back is ignored, leaving Cancel as the user's way out.
 */
package gov.syrotor.cspro.csentry.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.SyncException;
import gov.syrotor.cspro.sync.SyncFile;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncServer;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncServerException;
import gov.syrotor.cspro.sync.p2p.bluetooth.BluetoothObexServer;

import java.lang.ref.WeakReference;

public class PeerToPeerSyncServerActivity extends FragmentActivity implements OnClickListener {
    private static final String TAG = "PeerToPeerSyncServerActivity";

    public static final String DEVICE_NAME_PARAM = "BLUETOOTH_SERVER_NAME";
    public static final String NATIVE_OBEX_HANDLER_PARAM = "NATIVE_OBEX_HANDLER";

    /**
     * Null until onCreate accepts the sync file, and set back to null by end once stopped; the
     * null checks in onDestroy and end rely on this.
     */
    private PeerToPeerSyncServer server;
    private ProgressBar m_progressBar;
    private TextView m_tvDetails;
    private String m_syncTitle;
    /**
     * Created in onCreate on the UI thread, so messages the server posts to it are handled on that
     * thread and can touch views.
     */
    private SyncMessageHandler handler;
    /**
     * Kept so that stopServer can cancel a start that is still in progress.
     */
    AsyncTask<Void, Void, Exception> m_startServerTask = null;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_sync);
        // Touches outside this dialog-styled window do not close it.
        setFinishOnTouchOutside(false);

        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(this);

        m_progressBar = (ProgressBar) findViewById(R.id.progressbar_applications_sync);
        m_progressBar.setVisibility(View.GONE);

        m_tvDetails = (TextView) findViewById(R.id.textView_sync_details);
        handler = new SyncMessageHandler(this);

        showLogMessage( getString( R.string.sync_progress_starting_bluetooth ) );

        // Check if a SyncFile has been defined in the Intent
        String syncFileName = getIntent().getStringExtra("SYNC_FILE");
        // Without a SYNC_FILE extra there is no server to start, so only the error is shown.
        if (syncFileName == null) {
            onError( getString( R.string.sync_error_no_sync_file ) );
            return;
        }
        else {
            // Create SyncFile instance from syncFileName
            SyncFile syncFile;
            try
            {
                syncFile = new SyncFile(syncFileName);
            }
            catch( SyncException e )
            {
                onError( getString( R.string.sync_error_bad_sync_file, e.getMessage() ) );
                return;
            }

            // Check if Sync file contains description
            if (syncFile.getDescription() != null) {
                // The description becomes both the window title and the name shown in the success
                // toast.
                m_syncTitle = syncFile.getDescription();
                setTitle(syncFile.getDescription());
            }
            else {
                // if Sync file doesn't have description, use file name instead
                m_syncTitle = Util.removeDirectory(syncFileName).replace(getString(R.string.pff_sync_file_extension), "");
                setTitle(String.format(getString(R.string.sync_activity_title), m_syncTitle));

            }

            // Check if the scheme from Sync file is bluetoothserver
            String scheme = syncFile.getScheme();
            // The comparison ignores case, so "BluetoothServer" is accepted as well.
            if (!scheme.equalsIgnoreCase("bluetoothserver")) {
                onError(getString(R.string.sync_error_bad_scheme, scheme));
                return;
            }

            // Initiate PeerToPeerSyncServer object
            server = new BluetoothObexServer(syncFile.getDeviceName(), syncFile.getRootFolder(),
            		getApplicationContext(), handler);
        }
        // Reached only once a server exists. Starting comes before the discoverable prompt, so the
        // server is already starting while the system dialog is shown.
        startServer();

        // Prompt the user to register the device as discoverable
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // Asks the system to keep the device discoverable for 60 seconds.
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
        startActivity(discoverableIntent);
    }

    @Override
    public void onBackPressed() {
        // Disable going back unless user hits the cancel button
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_cancel) {
            ((Button)findViewById(R.id.button_cancel)).setVisibility(View.INVISIBLE);

            showLogMessage( getString( R.string.sync_progress_canceling ) );
            end(RESULT_CANCELED);
        }
    }

    @Override
    protected void onDestroy() {
        if( server != null ) {
            // Covers ways of finishing that do not go through end; after end, server is null and
            // no second stop happens.
            stopServer();
        }
        super.onDestroy();
    }


    private void startServer() {
        // start runs off the UI thread. A PeerToPeerSyncServerException is returned rather than
        // thrown, so onPostExecute, back on the UI thread, can show it in the error dialog.
        m_startServerTask = new AsyncTask<Void,Void, Exception>() {
            @Override
            protected Exception doInBackground( Void... params )
            {
                try
                {
                    server.start();
                    return null;
                }
                catch( PeerToPeerSyncServerException e )
                {
                    return e;
                }
            }

            @Override
            protected void onPostExecute( Exception error )
            {
                if( error == null ) {
                    showLogMessage( getString( R.string.sync_progress_waiting_for_connections ) );
                }
                else {
                    onError( error.getMessage() );
                }
            }
        };
        m_startServerTask.execute();
    }

    void stopServer()
    {
        try {
            // Cancels a start that may still be running before stopping the server; a failure to
            // stop is only logged.
            m_startServerTask.cancel( true );
            server.stop();
        }
        catch( PeerToPeerSyncServerException e )
        {
            Log.e( TAG, "Error stopping server", e );
        }
    }

    private void onError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The error text is inserted into a fixed message format.
        String msg = String.format( getString( R.string.sync_p2p_server_error_message ), error );

        builder.setTitle(getString(R.string.sync_p2p_server_error_dialog_title));
        builder.setMessage( msg );
        builder.setPositiveButton(getString(R.string.modal_dialog_helper_ok_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Acknowledging an error ends the screen with RESULT_CANCELED, the same result as
                // the cancel button.
                end(RESULT_CANCELED);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showLogMessage(String message) {
        m_tvDetails.setText(message);
    }

    /**
     * Triggered by MSG_SHUTDOWN; the toast uses the current title, which a connected client may
     * have replaced.
     */
    public void onSynchronizationSucceeded() {
        Toast.makeText(this, String.format(getString(R.string.sync_success), m_syncTitle), Toast.LENGTH_LONG).show();
        end(RESULT_OK);
    }

    private void end(final int result) {
        // stopServer runs in doInBackground, off the UI thread. The server is cleared, the result
        // set and the activity finished only in onPostExecute, after stopping completes.
        AsyncTask<Void,Void,Void> stopServerTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground( Void... params )
            {
                // After a bad sync file no server was started, as in onDestroy.
                if( server != null ) {
                    stopServer();
                }
                return null;
            }

            @Override
            protected void onPostExecute( Void ignored )
            {
                server = null;
                setResult( result );
                finish();
            }
        };
        stopServerTask.execute();
    }

    private static class SyncMessageHandler extends Handler {
        /**
         * A weak reference keeps a pending message from holding a finished activity in memory.
         */
        private final WeakReference<PeerToPeerSyncServerActivity> m_activity;

        public SyncMessageHandler(PeerToPeerSyncServerActivity activity) {
            this.m_activity = new WeakReference<PeerToPeerSyncServerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PeerToPeerSyncServerActivity activity = m_activity.get();
            super.handleMessage(msg);
            
            switch (msg.what) {
            case PeerToPeerSyncMessage.MSG_PROGRESS: // show message
                activity.showLogMessage((String) msg.obj);
                break;

            case PeerToPeerSyncMessage.MSG_SHUTDOWN: // synchronization succeeded
                activity.onSynchronizationSucceeded();
                break;

            case PeerToPeerSyncMessage.MSG_ERROR: // show error
                // For MSG_ERROR the object is an Exception, and its message is shown in the error
                // dialog.
                activity.onError( ((Exception)msg.obj).getMessage() );
                break;

            case PeerToPeerSyncMessage.MSG_CLIENT_CONNECTED: // set title
            	// For MSG_CLIENT_CONNECTED the object is a string that replaces the sync title, so
            	// the later success toast uses it too.
            	activity.m_syncTitle = (String) msg.obj;
            	activity.setTitle(String.format(activity.getString(R.string.sync_p2p_connected_activity_title), activity.m_syncTitle));
            	break;

            default:
                // Unknown message codes are only logged and change nothing on screen.
                Log.e(TAG, "Invalid message type: " + msg.what);
                break;
            }
        }

    }
}
