/*
 * Runs peer-to-peer syncs over Robolectric's Bluetooth shadows, with the server screen, the server
 * service and the sync client all in one process. The test plays the host's part.
 * CapturingBluetoothAdapter catches the socket the service listens on, join copies bytes between
 * the shadow sockets in both directions, and an ACTION_FOUND broadcast reports the server device
 * to the scanning client. Other tests cover a service started without extras, a scan that finds
 * nothing, rebuilding a client from its parameters, and the dialog the server screen shows for a
 * sync file it cannot use.
 */
package gov.syrotor.cspro.sync.p2p.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import gov.syrotor.cspro.MainLooper;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.csentry.ui.PeerToPeerSyncServerActivity;
import gov.syrotor.cspro.sync.RecordingSyncListener;
import gov.syrotor.cspro.sync.SyncClient;
import gov.syrotor.cspro.sync.SyncFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothSyncTest.CapturingBluetoothAdapter.class)
public class BluetoothSyncTest {

    /** Keeps the server socket that the service listens on, which the host hands connections. */
    @Implements(BluetoothAdapter.class)
    public static class CapturingBluetoothAdapter extends ShadowBluetoothAdapter {
        /**
         * It is static so the test can reach it without the shadow instance, and volatile so a
         * value set on another thread is seen by the polling test. setUp clears it so a socket
         * from an earlier test does not count.
         */
        static volatile BluetoothServerSocket serverSocket;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            // The shadow's own socket is kept unchanged, so the service listens on the same object
            // the test later connects devices to.
            serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
            return serverSocket;
        }
    }

    private Application m_context;
    private BluetoothAdapter m_adapter;
    private File m_serverRoot;
    private File m_clientRoot;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        // Both runtime Bluetooth permissions are granted so the code under test may scan and
        // connect.
        shadowOf(m_context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Settings.Secure.putString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        m_adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled so the client and the service find a working adapter.
        shadowOf(m_adapter).setEnabled(true);
        CapturingBluetoothAdapter.serverSocket = null;
        m_serverRoot = Files.createTempDirectory("btserver").toFile();
        m_clientRoot = Files.createTempDirectory("btclient").toFile();
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private ActivityController<PeerToPeerSyncServerActivity> startServerScreen(String syncFileText) throws Exception {
        Intent intent = new Intent(m_context, PeerToPeerSyncServerActivity.class);
        if (syncFileText != null) {
            // The sync file is written beside the server root, not inside it, and named after the
            // root folder.
            File syncFile = new File(m_serverRoot.getParentFile(), m_serverRoot.getName() + ".pnc");
            write(syncFile, syncFileText);
            intent.putExtra("SYNC_FILE", syncFile.getPath());
        }
        // setup() drives the activity through create, start and resume, so its start-up code has
        // run when this returns.
        return Robolectric.buildActivity(PeerToPeerSyncServerActivity.class, intent).setup();
    }

    /** Copies what one socket writes into what the other reads, until either closes. */
    private static void join(final InputStream from, final OutputStream to) {
        // Each direction runs on its own thread, since read blocks until the other side writes.
        // The thread ends quietly at end of stream or when either socket throws an IOException.
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                int read;
                while ((read = from.read(buffer)) != -1) {
                    to.write(buffer, 0, read);
                    // Flushing after every chunk lets the reader see bytes as soon as they arrive,
                    // not when a buffer fills.
                    to.flush();
                }
            } catch (IOException ended) {
            }
        });
        // A daemon thread does not keep the JVM alive if a socket never closes.
        thread.setDaemon(true);
        thread.start();
    }

    private RecordingSyncListener startClient(String sync) throws Exception {
        File syncFile = new File(m_clientRoot, "Census.pnc");
        // The client is given only the server's device name, CSPRO-SERVER, which the server
        // screen's sync file sets as its DeviceName.
        write(syncFile, "[SyncFile]\nAppName=Census\nRootFolder=" + m_clientRoot.getPath()
                + "\n[Server]\nType=bluetooth\nServerDeviceName=CSPRO-SERVER\n[Sync]\n" + sync);
        RecordingSyncListener listener = new RecordingSyncListener();
        SyncClient client = SyncClient.syncClientFromFile(m_context, new SyncFile(syncFile.getPath()));
        client.setSyncListener(listener);
        client.sync();
        // Returns once the client is scanning for devices, or earlier if the sync has already
        // ended, for example with an error.
        MainLooper.idleUntil("discovery", () -> m_adapter.isDiscovering() || listener.finished());
        return listener;
    }

    @Test
    public void syncsWithTheServerScreen() throws Exception {
        // The server files sit under Census/data of the server root, matching the client's
        // ServerPath=/Census/data.
        write(new File(m_serverRoot, "Census/data/server.dat"), "server");
        write(new File(m_serverRoot, "Census/data/x.pen"), "pen");
        write(new File(m_clientRoot, "one.csdb"), "one");
        write(new File(m_clientRoot, "a.txt"), "a");
        write(new File(m_clientRoot, "b.txt"), "b");
        // The adapter-name check below shows that the server takes the DeviceName given here.
        ActivityController<PeerToPeerSyncServerActivity> screen = startServerScreen("[SyncFile]\nDescription=Census\n"
                + "DeviceName=CSPRO-SERVER\nRootFolder=" + m_serverRoot.getPath() + "\n[Server]\nType=bluetoothserver\n");
        TextView details = screen.get().findViewById(R.id.textView_sync_details);

        // The host starts the service that the screen asked for
        MainLooper.idleUntil("the service", () -> shadowOf(m_context).peekNextStartedService() != null);
        Intent service = shadowOf(m_context).getNextStartedService();
        assertEquals(BluetoothObexServerService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a service start, so the test creates the service from the
        // recorded intent and delivers one start command to it.
        Robolectric.buildService(BluetoothObexServerService.class, service).create().startCommand(0, 1);
        assertEquals(m_context.getString(R.string.sync_progress_waiting_for_connections), details.getText().toString());
        MainLooper.idleUntil("the listening socket", () -> CapturingBluetoothAdapter.serverSocket != null);
        assertEquals("CSPRO-SERVER", m_adapter.getName());

        // Puts one.csdb and both .txt files into /Census/data, then gets server.dat and x.pen from
        // it into the client root.
        RecordingSyncListener listener = startClient("CreateServerPath=/Census/data\nServerPath=/Census/data\n"
                + "ClientPath=/\nPut=one.csdb\nPut=*.txt\nGet=server.dat\nGet=*.pen\n");

        // The host's part: the server device is found, and the radio carries the bytes
        BluetoothDevice serverDevice = m_adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(serverDevice).setName("CSPRO-SERVER");
        BluetoothDevice clientDevice = m_adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(clientDevice).setName("TABLET");
        // The client-side socket toward the server's service UUID, whose streams are joined below
        // to the server side.
        BluetoothSocket clientSocket = serverDevice.createRfcommSocketToServiceRecord(BluetoothSyncConstants.SERVICE_UUID);
        // Hands the captured listening socket a connection from the client device and returns the
        // socket the service side uses.
        BluetoothSocket serverSocket = shadowOf(CapturingBluetoothAdapter.serverSocket).deviceConnected(clientDevice);
        // Client output feeds server input, and the next line feeds server output into client
        // input.
        join(shadowOf(clientSocket).getOutputStreamSink(), shadowOf(serverSocket).getInputStreamFeeder());
        join(shadowOf(serverSocket).getOutputStreamSink(), shadowOf(clientSocket).getInputStreamFeeder());
        // The broadcast comes last, once the sockets are joined. It reports the server device as
        // found, so the scanning client can go on to connect.
        m_context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, serverDevice));

        MainLooper.idleUntil("the sync", listener::finished);
        assertEquals("succeeded", listener.result);
        assertEquals("one", read(new File(m_serverRoot, "Census/data/one.csdb")));
        assertEquals("a", read(new File(m_serverRoot, "Census/data/a.txt")));
        assertEquals("b", read(new File(m_serverRoot, "Census/data/b.txt")));
        assertEquals("server", read(new File(m_clientRoot, "server.dat")));
        assertEquals("pen", read(new File(m_clientRoot, "x.pen")));

        // The screen finishes by itself after the sync, with a success toast naming the app and
        // the result RESULT_OK.
        MainLooper.idleUntil("the screen to finish", () -> screen.get().isFinishing());
        assertEquals(m_context.getString(R.string.sync_success, "Census"), ShadowToast.getTextOfLatestToast());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        // x.pen comes from the last Get, so it is the last file the server sends and the last line
        // the details view shows.
        assertEquals("Sent file x.pen", details.getText().toString());
    }

    @Test
    public void aServiceStartedTwiceWithoutExtrasServesItsClient() throws Exception {
        // An intent with no extras, started twice with start ids 1 and 2, must still leave one
        // listening socket that can take a connection.
        ServiceController<BluetoothObexServerService> service = Robolectric.buildService(BluetoothObexServerService.class,
                new Intent()).create().startCommand(0, 1).startCommand(0, 2);
        MainLooper.idleUntil("the listening socket", () -> CapturingBluetoothAdapter.serverSocket != null);
        shadowOf(CapturingBluetoothAdapter.serverSocket).deviceConnected(m_adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        // m_session is read from the service itself. It is set once the service has taken the
        // connection.
        MainLooper.idleUntil("the session", () -> service.get().m_session != null);
        // Destroyed so the listening service does not outlive the test.
        service.destroy();
    }

    @Test
    public void aServerThatIsNeverFoundFailsTheSync() throws Exception {
        RecordingSyncListener listener = startClient("Get=x.pen\n");
        // nothing answers the scan; its watchdog gives up after 30 seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // After the watchdog gives up, the client reports a failure that names the server device
        // it looked for.
        MainLooper.idleUntil("the sync", listener::finished);
        assertEquals("failed:" + m_context.getString(R.string.sync_error_connect_failed, "CSPRO-SERVER"), listener.result);
    }

    @Test
    public void aClientRebuiltFromItsParametersKeepsItsServer() throws Exception {
        File syncFile = new File(m_clientRoot, "Census.pnc");
        write(syncFile, "[SyncFile]\nAppName=Census\n[Server]\nType=bluetooth\nServerDeviceName=CSPRO-SERVER\n");
        SyncClient client = SyncClient.syncClientFromFile(m_context, new SyncFile(syncFile.getPath()));
        // The parameters carry the server device under the key device. The scheme is added under
        // scheme before the client is rebuilt from the bundle.
        Bundle parameters = client.getServerParameters();
        parameters.putString("scheme", client.respondsToScheme());
        Bundle rebuilt = SyncClient.syncClientFromBundle(m_context, parameters).getServerParameters();
        assertEquals("CSPRO-SERVER", rebuilt.getString("device"));
    }

    private void assertScreenRefuses(String syncFileText, String error) throws Exception {
        ActivityController<PeerToPeerSyncServerActivity> screen = startServerScreen(syncFileText);
        // Idling lets the screen show the dialog it posts when it rejects the sync file.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(m_context.getString(R.string.sync_p2p_server_error_message, error),
                shadowOf(dialog).getMessage().toString());
        // Pressing the positive button must close the screen with RESULT_CANCELED.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.idleUntil("the screen to finish", () -> screen.get().isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void theServerScreenRefusesABadSyncFile() throws Exception {
        // Three refusals in turn: no sync file at all, a file with no Type, and a local type that
        // the server screen does not serve.
        assertScreenRefuses(null, m_context.getString(R.string.sync_error_no_sync_file));
        assertScreenRefuses("[SyncFile]\nDeviceName=x\n", m_context.getString(R.string.sync_error_bad_sync_file,
                m_context.getString(R.string.sync_file_error_missing_type)));
        assertScreenRefuses("[Server]\nType=local\n", m_context.getString(R.string.sync_error_bad_scheme, "local"));
        assertTrue(ShadowAlertDialog.getLatestDialog() != null);
    }
}
