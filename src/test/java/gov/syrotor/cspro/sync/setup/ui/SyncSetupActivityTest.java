/*
 * Walks SyncSetupActivity's wizard against a local TestFtpServer: choosing a source, logging in,
 * browsing to folders and files, reading the summary and confirming. As the wizard advances, the
 * fragment in R.id.step_fragment changes, so each helper first idles the main looper through
 * MainLooper.idleUntil until the step it works on is shown. The tests cover a ready sync file on
 * the server, a sync made from a pff on the server or on the device, login and file errors shown
 * as dialogs, and replacing a local sync file. One test then runs the written sync with SyncClient
 * to show that it moves the files.
 */
package gov.syrotor.cspro.sync.setup.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import gov.syrotor.cspro.MainLooper;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.RecordingSyncListener;
import gov.syrotor.cspro.sync.SyncClient;
import gov.syrotor.cspro.sync.SyncFile;
import gov.syrotor.cspro.sync.TestFtpServer;
import gov.syrotor.cspro.util.FileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncSetupActivityTest {

    /**
     * The pff names the application and the input data relative to its own folder (.\), with the
     * data in a Data subfolder.
     */
    private static final String PFF = "[Run Information]\r\nVersion=CSPro 7.7\r\nAppType=Entry\r\n\r\n[Files]\r\n"
            + "Application=.\\Census.pen\r\nInputData=.\\Data\\Census.csdb\r\n";

    private TestFtpServer m_server;
    private Activity m_activity;

    @Before
    public void setUp() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
        // A fresh FTP server for each test; files written under its home folder are what the
        // wizard browses.
        m_server = new TestFtpServer("none");
        // setup() creates, starts, resumes and shows the activity, so the first step is in place.
        m_activity = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the FTP server so the next test can start its own.
        m_server.stop();
    }

    private static void write(File file, String text) throws Exception {
        // Missing parent folders are created, so tests can write nested paths in one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private Fragment step() {
        return m_activity.getFragmentManager().findFragmentById(R.id.step_fragment);
    }

    /**
     * Waits until the step is of the given kind and, when path is not null, until the browser
     * shows that path; the cast to FileBrowserFragment only happens when a path is given, so
     * callers pass null for any other kind.
     */
    private void waitForStep(Class<?> kind, String path) throws InterruptedException {
        MainLooper.idleUntil(kind.getSimpleName() + " " + path, () -> kind.isInstance(step())
                && (path == null || path.equals(((FileBrowserFragment) step()).getPath())));
    }

    private void choose(String source) throws InterruptedException {
        waitForStep(ChooseSyncSourceFragment.class, null);
        LinearLayout sources = step().getView().findViewById(R.id.layout_sources);
        // Clicks each child whose tag equals source, such as "ftp" or "local".
        for (int i = 0; i < sources.getChildCount(); i++)
            if (source.equals(sources.getChildAt(i).getTag()))
                sources.getChildAt(i).performClick();
    }

    private void enterCredentials(String password) throws InterruptedException {
        waitForStep(FtpServerCredentialsFragment.class, null);
        View view = step().getView();
        ((EditText) view.findViewById(R.id.edittext_sync_server_uri)).setText(m_server.uri());
        ((EditText) view.findViewById(R.id.edittext_sync_username)).setText(TestFtpServer.USER);
        ((EditText) view.findViewById(R.id.edittext_sync_password)).setText(password);
        // With all three fields filled, the connect button has to be enabled.
        assertTrue(view.findViewById(R.id.button_sync_connect).isEnabled());
        view.findViewById(R.id.button_sync_connect).performClick();
    }

    /**
     * Waits for the browser to show path, then clicks the first entry named name; the id passed to
     * performItemClick is the position, and a name not listed fails the test.
     */
    private void pick(String path, String name) throws InterruptedException {
        waitForStep(FileBrowserFragment.class, path);
        ListView list = step().getView().findViewById(R.id.list_view_files);
        for (int i = 0; i < list.getCount(); i++)
            if (((FileInfo) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(list, i, i);
                return;
            }
        throw new AssertionError(name + " not listed in " + path);
    }

    /**
     * Flattens the summary into lines: each group title, then each of its files as "name from ->
     * to", taken from the child view's three text views; child views are built with no view to
     * reuse and no parent.
     */
    private List<String> summary() throws InterruptedException {
        waitForStep(SummarizeSyncFragment.class, null);
        ExpandableListAdapter adapter = ((ExpandableListView) step().getView().findViewById(R.id.expandable_list_view))
                .getExpandableListAdapter();
        List<String> lines = new ArrayList<String>();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            lines.add((String) adapter.getGroup(group));
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View item = adapter.getChildView(group, child, false, null, null);
                lines.add(((android.widget.TextView) item.findViewById(R.id.text_view_filename)).getText() + " "
                        + ((android.widget.TextView) item.findViewById(R.id.text_view_from)).getText() + " -> "
                        + ((android.widget.TextView) item.findViewById(R.id.text_view_to)).getText());
            }
        }
        return lines;
    }

    /**
     * Pressing OK has to end the wizard with RESULT_OK.
     */
    private void confirm() throws InterruptedException {
        step().getView().findViewById(R.id.button_ok).performClick();
        MainLooper.idleUntil("the wizard to finish", m_activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(m_activity).getResultCode());
    }

    /**
     * Waits for any dialog and returns the last one shown; Robolectric keeps returning that dialog
     * until ShadowAlertDialog.reset, so a test that expects a second dialog resets first.
     */
    private AlertDialog latestDialog() throws InterruptedException {
        MainLooper.idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private File syncFilesFolder() throws Exception {
        return new File(Util.getSyncFilesDirectory(m_activity));
    }

    @Test
    public void setsUpASyncFileFromTheServer() throws Exception {
        // A ready sync file on the server with one upload and one download in /surveys.
        write(new File(m_server.home, "surveys/Census.pnc"), "[SyncFile]\nAppName=Census\n[Server]\nType=ftp\nHost="
                + m_server.uri() + "\n[Sync]\nServerPath=/surveys\nPut=Census.csdb\nGet=Census.pen\n");
        choose("ftp");
        enterCredentials(TestFtpServer.PASSWORD);
        pick("/", "surveys");
        pick("/surveys", "Census.pnc");

        // The client side of both transfers is /, and the server side is /surveys.
        assertEquals(List.of("Sync: Census", "Server: " + m_server.uri(), "Uploads", "Census.csdb / -> /surveys",
                "Downloads", "Census.pen /surveys -> /"), summary());
        // The chosen sync file has already been copied to the local sync folder before OK is
        // pressed.
        assertTrue(new File(syncFilesFolder(), "Census.pnc").exists());
        confirm();
    }

    @Test
    public void makesASyncFromAPffOnTheServer() throws Exception {
        write(new File(m_server.home, "surveys/Census.pff"), PFF);
        write(new File(m_server.home, "surveys/Census.pen"), "application");
        choose("ftp");
        enterCredentials(TestFtpServer.PASSWORD);
        pick("/", "surveys");
        pick("/surveys", "Census.pff");

        // Built from the pff: client folder /Census is named for the app, the data follows the
        // pff's .\Data on both sides, and both the pff and the pen are downloaded from the pff's
        // server folder.
        assertEquals(List.of("Sync: Census", "Server: " + m_server.uri(), "Uploads", "Census.csdb /Census/Data -> /surveys/Data",
                "Downloads", "Census.pff /surveys -> /Census", "Census.pen /surveys -> /Census"), summary());
        confirm();

        // The sync that was written gets the application and puts the data
        write(new File(Util.getCSEntryDataDirectory(), "Census/Data/Census.csdb"), "data");
        // The sync reports through this listener, so the looper is idled until the listener says
        // it has finished.
        RecordingSyncListener listener = new RecordingSyncListener();
        SyncClient client = SyncClient.syncClientFromFile(m_activity,
                new SyncFile(new File(syncFilesFolder(), "Census.pnc").getPath()));
        client.setSyncListener(listener);
        client.sync();
        MainLooper.idleUntil("the sync", listener::finished);
        assertEquals("succeeded", listener.result);
        assertEquals("application", new String(Files.readAllBytes(new File(Util.getCSEntryDataDirectory(), "Census/Census.pen").toPath())));
        assertTrue(new File(Util.getCSEntryDataDirectory(), "Census/Census.pff").exists());
        // The local data reached surveys/Data on the server.
        assertEquals("data", new String(Files.readAllBytes(new File(m_server.home, "surveys/Data/Census.csdb").toPath())));
    }

    @Test
    public void makesASyncFromALocalPffToAnFtpFolder() throws Exception {
        write(new File(Util.getCSEntryDataDirectory(), "survey/Census.pff"), PFF);
        new File(m_server.home, "uploads").mkdirs();
        // The local source is chosen first and browsed to the pff; ftp is then chosen for the
        // server side, where a folder is chosen with the select-folder button rather than a file.
        choose("local");
        pick("/", "survey");
        pick("/survey", "Census.pff");
        choose("ftp");
        enterCredentials(TestFtpServer.PASSWORD);
        pick("/", "uploads");
        waitForStep(FileBrowserFragment.class, "/uploads");
        step().getView().findViewById(R.id.button_select_folder).performClick();

        // There is no Downloads group: only the data goes to the server, from /survey/Data to
        // /uploads/Data.
        assertEquals(List.of("Sync: Census", "Server: " + m_server.uri(), "Uploads", "Census.csdb /survey/Data -> /uploads/Data"),
                summary());
        // The sync file is already written before confirming, with the ftp scheme and the test
        // user.
        SyncFile written = new SyncFile(new File(syncFilesFolder(), "Census.pnc").getPath());
        assertEquals("ftp", written.getScheme());
        assertEquals(TestFtpServer.USER, written.getUsername());
        confirm();
    }

    @Test
    public void showsConnectionErrorsAndRefusesOtherFiles() throws Exception {
        choose("ftp");
        // A wrong password gives a login-failed dialog naming the server URI; dismissing it leaves
        // the wizard on the credentials step, so enterCredentials can be called again.
        enterCredentials("wrong");
        AlertDialog dialog = latestDialog();
        assertEquals(m_activity.getString(R.string.sync_error_login_failed, m_server.uri()), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(m_activity.isFinishing());

        // Reset so latestDialog waits for the next dialog rather than returning the login one.
        ShadowAlertDialog.reset();
        write(new File(m_server.home, "notes.txt"), "not a sync");
        enterCredentials(TestFtpServer.PASSWORD);
        // Picking a text file that is not a sync file gives an error dialog, and dismissing it
        // ends the wizard with RESULT_CANCELED.
        pick("/", "notes.txt");
        dialog = latestDialog();
        assertEquals("Error reading sync file", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.idleUntil("the wizard to end", m_activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(m_activity).getResultCode());
    }

    @Test
    public void asksBeforeReplacingASyncFile() throws Exception {
        // A local sync file with the same name is what makes the wizard ask before replacing it.
        write(new File(syncFilesFolder(), "Census.pnc"), "old");
        write(new File(m_server.home, "Census.pnc"), "[SyncFile]\nAppName=Census\n[Server]\nType=ftp\nHost="
                + m_server.uri() + "\n[Sync]\nGet=a.txt\n");
        choose("ftp");
        enterCredentials(TestFtpServer.PASSWORD);
        pick("/", "Census.pnc");
        AlertDialog dialog = latestDialog();
        assertEquals(m_activity.getString(R.string.overwrite_sync_prompt), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no ServerPath and no client path, the download runs from the server root to the
        // client root.
        assertEquals(List.of("Sync: Census", "Server: " + m_server.uri(), "Downloads", "a.txt / -> /"), summary());
    }
}
