/*
 * Android service that serves one Bluetooth OBEX file-transfer connection over RFCOMM.
 * onStartCommand reads the root directory, device name and reply Messenger from the Intent, and
 * records whether Bluetooth was on. If it was off, the service turns it on and waits for STATE_ON
 * through a broadcast receiver before starting the listener thread. The listener may rename the
 * adapter, accepts a single client, reports it, closes the listening socket and hands the
 * connection to a ServerSession. Locking on the service instance makes that handoff and
 * onDestroy's cleanup take turns. onDestroy then restores the adapter's name and its off state.
 */
package gov.syrotor.cspro.sync.p2p.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;

import java.io.IOException;

import javax.obex.ObexTransport;
import javax.obex.ServerRequestHandler;
import javax.obex.ServerSession;

/**
 * Bluetooth OBEX File Transfer (FTP) server. The server runs in its own
 * background service so that it is not dependent on the lifecycle of the
 * activity that starts the server. This is useful for long running
 * data transfers.
 */
public class BluetoothObexServerService extends Service {
	public final static String EXTRA_DEVICE_NAME = "gov.syrotor.cspro.sync.bluetooth.BluetoothObexServerService.EXTRA_DEVICE_NAME";
	public final static String EXTRA_ROOT_FILE_DIRECTORY = "gov.syrotor.cspro.sync.bluetooth.BluetoothObexServerService.EXTRA_ROOT_FILE_DIRECTORY";
	public final static String EXTRA_NATIVE_OBEX_HANDLER = "gov.syrotor.cspro.sync.bluetooth.BluetoothObexServerService.EXTRA_NATIVE_OBEX_HANDLER";
	public final static String EXTRA_MESSENGER = "gov.syrotor.cspro.sync.bluetooth.BluetoothObexServerService.EXTRA_MESSENGER";

	private final static String TAG = BluetoothObexServerService.class.getSimpleName();
	BluetoothServerSocket m_serverSocket;
	ServerSession m_session;
	long m_nativeObexHandler;
	String m_fileRoot;
	/**
	 * m_oldDeviceName stays null unless the listener renamed the adapter, so onDestroy restores
	 * the name only in that case.
	 */
	String m_oldDeviceName = null, m_deviceName;
	/**
	 * Lets onDestroy turn off only an adapter that this service turned on.
	 */
	boolean m_wasBluetoothEnabled;
	ListenerThread m_listenerThread;
	BluetoothStateReceiver m_receiver;
	Messenger m_messenger;

	public BluetoothObexServerService() {
		// A Thread can be started only once, so one instance is created here and
		// startListenerThread checks its state.
		m_listenerThread = new ListenerThread();
		m_session = null;
		m_receiver = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		android.util.Log.d(TAG, "Stopping...");

		// m_receiver is non-null only while the service is still waiting for Bluetooth to come on.
		if (m_receiver != null)
			unregisterReceiver(m_receiver);
		// Uses the same lock as the listener's handoff, so cleanup either closes the listening
		// socket before the session exists or closes the session after it is created.
		synchronized (this) {
			if (m_serverSocket != null) {
				try {
					// Closing the server socket makes a blocked accept throw IOException, which
					// ends the listener thread through its catch.
					m_serverSocket.close();
				} catch (IOException e) {
				}
			}
			if (m_session != null) {
				m_session.close();
			}

			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (m_oldDeviceName != null) {
				adapter.setName(m_oldDeviceName);
			}

			if (!m_wasBluetoothEnabled) {
				adapter.disable();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent inIntent, int flags, int startId) {
		android.util.Log.d(TAG, "Starting service...");

		// This default applies when there is no Intent or no extras; when extras exist without the
		// root key, getString returns null and replaces it.
		m_fileRoot = Util.getCSEntryDataDirectory();
		m_messenger = null;
		m_deviceName = null;

		if (inIntent != null) {
			Bundle extras = inIntent.getExtras();
			if (extras != null) {
				m_fileRoot = extras.getString(EXTRA_ROOT_FILE_DIRECTORY);
				m_messenger = extras.getParcelable(EXTRA_MESSENGER);
				m_deviceName = extras.getString(EXTRA_DEVICE_NAME);
			}
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		m_wasBluetoothEnabled = adapter.isEnabled();

		if (!m_wasBluetoothEnabled) {
			// enable is asynchronous, so listening waits until the receiver sees STATE_ON.
			adapter.enable();

			m_receiver = new BluetoothStateReceiver();
			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(m_receiver, filter);
		} else {
			startListenerThread();
		}

		// The system will not recreate the service after killing it, because the extras would be
		// lost.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent inIntent) {
		// Binding is not supported; the only link back to the caller is the Messenger from the
		// start Intent.
		return null;
	}

	private void startListenerThread() {
		// A service started again while already listening keeps its one listener thread.
		if (m_listenerThread.getState() == Thread.State.NEW)
			m_listenerThread.start();
	}

	private void onBluetoothEnabled() {
		// The receiver is removed on the first STATE_ON, so later Bluetooth state changes do not
		// affect the service.
		unregisterReceiver(m_receiver);
		m_receiver = null;
		startListenerThread();
	}

	/**
	 * Thread that actually does the listening for the device to connect
	 *
	 */
	private class ListenerThread extends Thread {
		public void run() {
			setName("Obex FTP Server"); //$NON-NLS-1$
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			/*
			 * if the user selected a different device name, switch to it
			 * and keep track of the original device name
			 */
			if (m_deviceName != null && !m_deviceName.isEmpty()) {
				// The current name is saved before renaming so that onDestroy can restore it.
				m_oldDeviceName = adapter.getName();
				adapter.setName(m_deviceName);
			}

			try {
				m_serverSocket = adapter.listenUsingRfcommWithServiceRecord(BluetoothSyncConstants.SERVICE_NAME,
						BluetoothSyncConstants.SERVICE_UUID);
				// Blocks until one client connects; each service start serves only this one
				// connection.
				BluetoothSocket socket = m_serverSocket.accept();
				try {
					// Started without extras, the service has no messenger to report to.
					if (m_messenger != null)
						m_messenger.send(PeerToPeerSyncMessage.createProgress(
								"Connected to " + socket.getRemoteDevice().getName())); //$NON-NLS-1$
				} catch (RemoteException ignore) {
				}

				synchronized (BluetoothObexServerService.this) {
					// Closing the listening socket after the first client turns away any further
					// connections.
					m_serverSocket.close();
					m_serverSocket = null;
					ObexTransport transport = new BluetoothOppRfcommTransport(socket);
					ServerRequestHandler handler = new ObexFTPServerRequestHandler(m_fileRoot, m_messenger);
					m_session = new ServerSession(transport, handler, null);
				}
			} catch (IOException e) {
				// This also runs when onDestroy closes the socket while accept is blocked.
				android.util.Log.e(TAG, "Error connecting to client", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Receiver for listening for tablet's Bluetooth to get enabled
	 *
	 */
	private class BluetoothStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context inContext, Intent inIntent) {
			String action = inIntent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// EXTRA_STATE also reports in-between states such as turning on, so only STATE_ON
				// starts listening.
				final int state = inIntent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
				if (state == BluetoothAdapter.STATE_ON) {
					onBluetoothEnabled();
				}
			}
		}
	}
}
