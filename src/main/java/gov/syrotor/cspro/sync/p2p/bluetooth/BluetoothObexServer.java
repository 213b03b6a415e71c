/*
 * Runs the Bluetooth OBEX server through BluetoothObexServerService instead of doing the work
 * itself. start places the device name, the root directory and a Messenger built on the caller's
 * Handler into an Intent and starts the service. The service reports progress back through that
 * Messenger, so messages arrive on the Handler's thread. stop asks the system to stop the same
 * service component.
 */
package gov.syrotor.cspro.sync.p2p.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncServer;

public class BluetoothObexServer implements PeerToPeerSyncServer {
	private final String m_fileRoot;
	private final String m_deviceName;
	private final Context m_context;
	private final Messenger m_fromServiceMessenger;
	private final static String TAG = BluetoothObexServer.class.getSimpleName();

	public BluetoothObexServer(final String inDeviceName, final String inFileRootDirectory, final Context inContext,
			final Handler inResponseHandler) {
		m_deviceName = inDeviceName;
		m_fileRoot = inFileRootDirectory;
		/*
		 * protect against activity leaks by using application context
		 */
		m_context = inContext.getApplicationContext();
		// The Messenger can be put into the Intent, letting the service send PeerToPeerSyncMessage
		// messages back to inResponseHandler.
		m_fromServiceMessenger = new Messenger(inResponseHandler);
	}

	@Override
	public void start() {
		Intent bluetoothServerIntent = new Intent(m_context, BluetoothObexServerService.class);
		bluetoothServerIntent.putExtra(BluetoothObexServerService.EXTRA_DEVICE_NAME, m_deviceName);
		bluetoothServerIntent.putExtra(BluetoothObexServerService.EXTRA_ROOT_FILE_DIRECTORY, m_fileRoot);
		bluetoothServerIntent.putExtra(BluetoothObexServerService.EXTRA_MESSENGER, m_fromServiceMessenger);
		// The returned component names the started service and is only used in the log line.
		ComponentName comp = m_context.startService(bluetoothServerIntent);
		android.util.Log.d(TAG, "Starting service " + comp.flattenToString());
	}

	@Override
	public void stop() {
		Intent bluetoothServerIntent = new Intent(m_context, BluetoothObexServerService.class);
		// stopService stops the service however many times it was started, which triggers its
		// onDestroy cleanup.
		m_context.stopService(bluetoothServerIntent);
	}
}
