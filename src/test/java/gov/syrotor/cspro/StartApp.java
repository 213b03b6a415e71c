/*
 * Starts the screens and both sync servers under Robolectric and prints what each screen shows, as
 * a run to watch rather than a checked test: it asserts nothing itself, and only the wait for the
 * Bluetooth server can fail, by timing out. It writes a Bluetooth server sync file for the server
 * screen to open, then starts the service whose start the application recorded, and finally the
 * web server with a messenger on the main looper.
 */
package gov.syrotor.cspro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gov.syrotor.cspro.csentry.ui.GetSyncFilesActivity;
import gov.syrotor.cspro.csentry.ui.PeerToPeerSyncServerActivity;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.p2p.bluetooth.BluetoothObexServerService;
import gov.syrotor.cspro.sync.p2p.wifi.server.WebServerService;
import gov.syrotor.cspro.sync.setup.ui.SyncSetupActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example: Robolectric plays the host, starting each activity and service of the
 * manifest as Android would, and this prints what each screen shows. Run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Prints depth first, two spaces deeper per level; a hidden view hides its whole subtree
     * because the return comes before the recursion. Text views show their text, else their hint
     * in parentheses, and containers print no line of their own.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " [disabled]") + ": " + shown);
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static void show(Class<? extends Activity> screen, Intent intent) {
        // setup drives the activity through create, start, resume and becoming visible; the idle
        // then runs work it posted to the main thread before anything is printed.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
        // Printing starts at the content frame, so the window decor above the layout is left out.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    @Test
    public void start() throws Exception {
        // A fixed device ID and an enabled Bluetooth adapter are set before any screen starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        show(GetSyncFilesActivity.class, null);
        show(SyncSetupActivity.class, null);

        File syncFile = new File(Util.getSyncFilesDirectory(RuntimeEnvironment.getApplication()), "Server.pnc");
        // The sync file names a Bluetooth server type and a device name; the wait below checks for
        // that device name.
        Files.write(syncFile.toPath(), ("[SyncFile]\nDescription=Census server\nDeviceName=CSPRO-SERVER\nRootFolder="
                + Util.getCSEntryDataDirectory() + "\n[Server]\nType=bluetoothserver\n").getBytes());
        show(PeerToPeerSyncServerActivity.class, new Intent().putExtra("SYNC_FILE", syncFile.getPath()));

        // Replays the service start that the application recorded, instead of building that intent
        // by hand.
        Intent bluetoothService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BluetoothObexServerService.class, bluetoothService).create().startCommand(0, 1);
        // The service's work comes back through the main looper, so the wait keeps idling it until
        // the adapter's name equals the DeviceName from the sync file.
        MainLooper.idleUntil("the Bluetooth server", () -> "CSPRO-SERVER".equals(BluetoothAdapter.getDefaultAdapter().getName()));
        System.out.println("== BluetoothObexServerService started as " + BluetoothAdapter.getDefaultAdapter().getName()
                + ", serving " + Util.getCSEntryDataDirectory());

        Intent webService = new Intent().putExtra(WebServerService.EXTRA_PORT, 8080)
                .putExtra(WebServerService.EXTRA_ROOT_FILE_DIRECTORY, Util.getCSEntryDataDirectory())
                .putExtra(WebServerService.EXTRA_MESSENGER, new Messenger(new Handler(Looper.getMainLooper())));
        Robolectric.buildService(WebServerService.class, webService).create().startCommand(0, 1).destroy();
        System.out.println("== WebServerService started on port 8080, serving " + Util.getCSEntryDataDirectory());
    }
}
