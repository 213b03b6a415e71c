/*
 * Drives the screen that downloads sync files, against a local FTP server holding three .pnc files
 * in mixed case and two other files. The tests cover listing and downloading the checked files,
 * restoring the connection fields, the login error dialog and how the scheme segments change the
 * fields. Network work finishes off the main thread, so every result is awaited with MainLooper.
 */
package gov.syrotor.cspro.csentry.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import gov.syrotor.cspro.MainLooper;
import gov.syrotor.cspro.commonui.SegmentControl;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.TestFtpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GetSyncFilesActivityTest {

    private TestFtpServer m_server;
    private GetSyncFilesActivity m_activity;

    @Before
    public void setUp() throws Exception {
        m_server = new TestFtpServer("none");
        // The folder name holds a space, which the error test expects escaped as %20.
        new File(m_server.home, "sync files").mkdirs();
        // Each file's content is its own name, so a download can be checked by content.
        for (String name : new String[] { "Census.pnc", "Listing.pnc", "Pilot.PNC", "notes.txt", "data_pnc.csv" })
            Files.write(new File(m_server.home, "sync files/" + name).toPath(), name.getBytes());
        m_activity = Robolectric.buildActivity(GetSyncFilesActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        m_server.stop();
    }

    private void type(int id, String text) {
        ((EditText) m_activity.findViewById(id)).setText(text);
    }

    private View connectButton() {
        return m_activity.findViewById(R.id.button_sync_connect);
    }

    /**
     * Types path, user and password, then taps Connect.
     */
    private void connect(String password) {
        type(R.id.edittext_sync_file_path, m_server.uri() + "/sync files");
        type(R.id.edittext_sync_username, TestFtpServer.USER);
        type(R.id.edittext_sync_password, password);
        connectButton().performClick();
    }

    private List<String> listed(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((Map<?, ?>) list.getItemAtPosition(i)).get("LIST_FILE_NAME").toString());
        return names;
    }

    @Test
    public void downloadsTheCheckedSyncFiles() throws Exception {
        type(R.id.edittext_sync_file_path, "ftp://127.0.0.1:" + m_server.port + "/sync files");
        type(R.id.edittext_sync_username, TestFtpServer.USER);
        // With no password typed, Connect stays disabled.
        assertFalse(connectButton().isEnabled());
        connect(TestFtpServer.PASSWORD);

        ListView list = m_activity.findViewById(R.id.listview_sync_filenames);
        MainLooper.idleUntil("the listing", () -> list.getCount() > 0);
        List<String> names = listed(list);
        // Only names ending in .pnc, in any case, are listed, without the extension; notes.txt and
        // data_pnc.csv are left out. Sorting keeps the check independent of listing order.
        assertEquals(List.of("Census", "Listing", "Pilot"), names.stream().sorted().toList());

        View download = m_activity.findViewById(R.id.button_sync_download_and_save_sync_files);
        // Download stays disabled until a row is checked.
        assertFalse(download.isEnabled());
        // Indexes come from the listing itself, so the clicks hit the intended rows whatever order
        // they arrived in.
        list.performItemClick(list, names.indexOf("Census"), 0);
        list.performItemClick(list, names.indexOf("Pilot"), 0);
        assertTrue(download.isEnabled());
        download.performClick();

        MainLooper.idleUntil("the screen to finish", m_activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(m_activity).getResultCode());
        File syncFiles = new File(Util.getSyncFilesDirectory(m_activity));
        assertEquals("Census.pnc", new String(Files.readAllBytes(new File(syncFiles, "Census.pnc").toPath())));
        // Pilot.PNC keeps its upper-case extension, and the unchecked Listing.pnc is not
        // downloaded.
        assertTrue(new File(syncFiles, "Pilot.PNC").exists());
        assertFalse(new File(syncFiles, "Listing.pnc").exists());

        // The next time the screen opens, the server, scheme and user are back
        GetSyncFilesActivity again = Robolectric.buildActivity(GetSyncFilesActivity.class).setup().get();
        assertEquals(m_server.uri() + "/sync files", ((EditText) again.findViewById(R.id.edittext_sync_file_path)).getText().toString());
        assertEquals(TestFtpServer.USER, ((EditText) again.findViewById(R.id.edittext_sync_username)).getText().toString());
        // Index 0 is the ftp segment, as the last test shows.
        assertEquals(0, ((SegmentControl) again.findViewById(R.id.segment_control_scheme_type)).getSelectedIndex());
    }

    @Test
    public void showsAConnectionError() throws Exception {
        connect("wrong");
        MainLooper.idleUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connection Error", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString()
                .endsWith(m_activity.getString(R.string.sync_error_login_failed, m_server.uri() + "/sync%20files")));
    }

    @Test
    public void theSchemeSegmentsSetTheFields() throws Exception {
        SegmentControl segments = m_activity.findViewById(R.id.segment_control_scheme_type);
        type(R.id.edittext_sync_file_path, "dropbox-folder");
        segments.getSegmentAtIndex(1).performClick();
        assertEquals(1, segments.getSelectedIndex());
        // Segment 1 hides the user name and clears the path typed before.
        assertEquals(View.GONE, m_activity.findViewById(R.id.edittext_sync_username).getVisibility());
        assertEquals("", ((EditText) m_activity.findViewById(R.id.edittext_sync_file_path)).getText().toString());
        type(R.id.edittext_sync_file_path, "/surveys");
        // Under this scheme a path alone enables Connect.
        assertTrue(connectButton().isEnabled());

        segments.selectSegmentWithTitle("ftp");
        assertEquals(0, segments.getSelectedIndex());
        assertEquals(View.VISIBLE, m_activity.findViewById(R.id.edittext_sync_username).getVisibility());
        type(R.id.edittext_sync_file_path, "127.0.0.1/syncs");
        type(R.id.edittext_sync_username, "u");
        type(R.id.edittext_sync_password, "p");
        assertFalse(connectButton().isEnabled());
    }
}
