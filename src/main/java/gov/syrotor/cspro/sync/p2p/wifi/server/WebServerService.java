/*
 * Android service that starts the sync web server with a port, file root and Messenger taken from
 * its start intent, and stops the server when the service is destroyed.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import gov.syrotor.cspro.engine.Util;

public class WebServerService extends Service {
	
	public static final String EXTRA_PORT = "gov.syrotor.cspro.sync.p2p.server.EXTRA_PORT";
	public static final String EXTRA_ROOT_FILE_DIRECTORY = "gov.syrotor.cspro.sync.p2p.server.EXTRA_ROOT_FILE_DIRECTORY";
	public static final String EXTRA_MESSENGER = "gov.syrotor.cspro.sync.p2p.server.EXTRA_MESSENGER";

	private WebServer server = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.d("WebServerService", "Stopping WebServerService");
		if (this.server != null) {
			this.server.stopServer();
		}
		super.onDestroy();
	}

	/**
	 * Each start command stops any running server and starts a new one, so the settings of the
	 * latest intent win.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (this.server != null) {
			this.server.stopServer();
		}

		// These defaults hold only when the intent or its extras are null; once extras exist, a
		// missing port reads as 0 and a missing root as null.
		int port = 8080;
		String fileRoot = Util.getCSEntryDataDirectory();
		Messenger reporter = null;
		
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			
			if (bundle != null) {
				port = bundle.getInt(EXTRA_PORT);
				fileRoot = bundle.getString(EXTRA_ROOT_FILE_DIRECTORY);
				reporter = (Messenger)bundle.getParcelable(EXTRA_MESSENGER);
			}
		}
		
		this.server = new WebServer(port, fileRoot, this, reporter);
		Log.d("WebServerService", "Starting WebServerService on port " + port);
		this.server.startServer();
		// With START_NOT_STICKY the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null refuses binding, so the service is driven only by start intents.
		return null;
	}
}
