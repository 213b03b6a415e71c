/*
 * Runs whole syncs end to end, against a real FTP server from TestFtpServer or against a folder of
 * the device, and checks the files and messages they leave behind. Each test writes a sync file
 * with syncFile. Its server part comes from ftpServer or is the text Type=local. The sync helper
 * then builds a SyncClient from that file and runs the main looper until RecordingSyncListener has
 * a result. m_root is both the sync file's RootFolder and the folder the client side works in.
 * makeFiles and assertFullSyncDone set up and check the same layout for FULL_SYNC, so the FTP and
 * local tests share their expectations.
 */
package gov.syrotor.cspro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import gov.syrotor.cspro.MainLooper;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FtpAndLocalSyncTest {

    private Context m_context;
    private File m_root;
    private TestFtpServer m_server;

    @Before
    public void setUp() throws Exception {
        m_context = RuntimeEnvironment.getApplication();
        // The device id is fixed so that %DEVICEID% expands to device1, which
        // syncsTwiceIntoARelativeFolderWithAccentedNames expects in its server folder name.
        Settings.Secure.putString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        // A fresh temporary folder for each test keeps one test's synced files from satisfying
        // another test's checks.
        m_root = Files.createTempDirectory("client").toFile();
    }

    @After
    public void tearDown() {
        // m_server stays null in tests that use only Type=local, because nothing calls ftpServer
        // there.
        if (m_server != null)
            m_server.stop();
    }

    private static void write(File file, String text) throws Exception {
        // Missing folders are created first, so callers can name nested paths such as
        // Census/data/server.dat directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String syncFile(String server, String sync) throws Exception {
        File file = new File(m_root, "Census.pnc");
        // The text starts with U+FEFF, the byte order mark, so every sync here also goes through
        // the reader's handling of it. Each call overwrites the same Census.pnc in m_root.
        write(file, "\uFEFF[SyncFile]\nAppName=Census\nRootFolder=" + m_root.getPath() + "\n[Server]\n" + server + "\n[Sync]\n" + sync);
        return file.getPath();
    }

    private String ftpServer(String security, String password) throws Exception {
        // Each call starts a new server and keeps the newest one in m_server, for the test's later
        // paths and for tearDown.
        m_server = new TestFtpServer(security);
        return "Type=ftp\nHost=" + m_server.uri() + "\nUsername=" + TestFtpServer.USER + "\nPassword=" + password
                + "\nSSLTLS=" + security;
    }

    private RecordingSyncListener sync(String syncFilePath) throws Exception {
        RecordingSyncListener listener = new RecordingSyncListener();
        // The client comes from the sync file's contents, so this one helper drives FTP and local
        // syncs alike.
        SyncClient client = SyncClient.syncClientFromFile(m_context, new SyncFile(syncFilePath));
        client.setSyncListener(listener);
        client.sync();
        // sync() may return before the work is done. The loop keeps the main looper running until
        // a result callback, such as onSynchronizationSucceeded or onSynchronizationFailed, has
        // set the listener's result.
        MainLooper.idleUntil("the sync", listener::finished);
        return listener;
    }

    /**
     * Worked through: files go up from client /Census into server /Census/data, where Put=*.txt
     * takes a.txt and b.txt but leaves skip.log, and server.dat comes down into /Census. Then
     * ServerPath=../apps moves from /Census/data to /Census/apps, the relative ClientPath=apps
     * moves to /Census/apps, and Get=*.* fetches x.pen and x.pff there.
     */
    private static final String FULL_SYNC = "CreateServerPath=/%APPNAME%/data\nServerPath=/%APPNAME%/data\n"
            + "CreateClientPath=/%APPNAME%\nClientPath=/%APPNAME%\nPut=one.csdb\nPut=*.txt\nGet=server.dat\n"
            + "ServerPath=../apps\nClientPath=apps\nGet=*.*\n";

    /** Client files in /Census of the root, server files in /Census of the server's folder. */
    private void makeFiles(File serverFolder) throws Exception {
        write(new File(m_root, "Census/one.csdb"), "one");
        write(new File(m_root, "Census/a.txt"), "a");
        write(new File(m_root, "Census/b.txt"), "b");
        write(new File(m_root, "Census/skip.log"), "skip");
        // The client's apps folder is made up front, since a ClientPath that does not exist fails
        // the sync (see keepsLocalServerPathsInsideItsFolder).
        new File(m_root, "Census/apps").mkdirs();
        write(new File(serverFolder, "Census/data/server.dat"), "server");
        write(new File(serverFolder, "Census/apps/x.pen"), "pen");
        write(new File(serverFolder, "Census/apps/x.pff"), "pff");
    }

    private void assertFullSyncDone(File serverFolder, RecordingSyncListener listener) throws Exception {
        assertEquals("succeeded", listener.result);
        assertEquals("one", read(new File(serverFolder, "Census/data/one.csdb")));
        assertEquals("a", read(new File(serverFolder, "Census/data/a.txt")));
        assertEquals("b", read(new File(serverFolder, "Census/data/b.txt")));
        // skip.log matches neither Put=one.csdb nor Put=*.txt, so it must stay on the client only.
        assertFalse(new File(serverFolder, "Census/data/skip.log").exists());
        assertEquals("server", read(new File(m_root, "Census/server.dat")));
        assertEquals("pen", read(new File(m_root, "Census/apps/x.pen")));
        assertEquals("pff", read(new File(m_root, "Census/apps/x.pff")));
        assertTrue(listener.events.contains("putting:one.csdb"));
        assertTrue(listener.events.contains("getting:x.pen"));
        // Only the soFar value is recorded, so this checks that some progress report reached 1.0,
        // not what total it was measured against.
        assertTrue(listener.events.contains("progress:1.0"));
    }

    @Test
    public void syncsWithAnFtpServer() throws Exception {
        String path = syncFile(ftpServer("none", TestFtpServer.PASSWORD), FULL_SYNC);
        makeFiles(m_server.home);

        RecordingSyncListener listener = sync(path);

        assertFullSyncDone(m_server.home, listener);
        // The sync also writes a log in the CSEntry data directory. The checks cover its start and
        // end lines, one put and one get.
        String log = read(new File(Util.getCSEntryDataDirectory(), "synclog.txt"));
        assertTrue(log, log.contains("Starting sync Census"));
        assertTrue(log, log.contains("Putting file a.txt"));
        assertTrue(log, log.contains("Getting file x.pff"));
        assertTrue(log, log.contains("Completed sync Census"));
    }

    @Test
    public void syncsWithAFolderOfTheDevice() throws Exception {
        // Type=local has no host, so the server paths are moved under /server, which resolves to
        // m_root/server where makeFiles puts the server's files. The relative ../apps becomes the
        // absolute /server/Census/apps.
        String path = syncFile("Type=local", FULL_SYNC.replace("/%APPNAME%/data", "/server/%APPNAME%/data")
                .replace("../apps", "/server/Census/apps"));
        makeFiles(new File(m_root, "server"));

        assertFullSyncDone(new File(m_root, "server"), sync(path));
    }

    @Test
    public void reportsAWrongPasswordAndAMissingFile() throws Exception {
        // A wrong password fails at login, before the Get is tried, and the message names the host
        // uri.
        RecordingSyncListener listener = sync(syncFile(ftpServer("none", "wrong"), "Get=server.dat\n"));
        assertEquals("failed:" + m_context.getString(R.string.sync_error_login_failed, m_server.uri()), listener.result);

        // ClientPath=/ is the root folder itself. A missing server file fails the whole sync and
        // must leave no file behind on the client.
        listener = sync(syncFile(ftpServer("none", TestFtpServer.PASSWORD), "ClientPath=/\nGet=missing.dat\n"));
        assertEquals("failed:" + m_context.getString(R.string.sync_error_get, "missing.dat", "/"), listener.result);
        assertFalse(new File(m_root, "missing.dat").exists());
    }

    @Test
    public void connectsWithExplicitAndImplicitTls() throws Exception {
        // Both TLS modes run in one test. Each round uses its own server, which is stopped before
        // the next round starts another.
        for (String security : new String[] { "explicit", "implicit" }) {
            String path = syncFile(ftpServer(security, TestFtpServer.PASSWORD), "ClientPath=/\nPut=up.txt\nGet=down.txt\n");
            write(new File(m_root, "up.txt"), "up " + security);
            write(new File(m_server.home, "down.txt"), "down " + security);

            assertEquals(security, "succeeded", sync(path).result);
            assertEquals("up " + security, read(new File(m_server.home, "up.txt")));
            assertEquals("down " + security, read(new File(m_root, "down.txt")));
            m_server.stop();
        }
    }

    @Test
    public void syncsTwiceIntoARelativeFolderWithAccentedNames() throws Exception {
        // The second CreateServerPath and ServerPath have no leading slash, so they resolve under
        // the current server path /Census. With device id device1, the upload lands in
        // Census/device1/<today's date>, as serverFolder states.
        String path = syncFile(ftpServer("none", TestFtpServer.PASSWORD), "ServerPath=/%APPNAME%\nClientPath=/\n"
                + "Get=Donn\u00e9es.pen\nCreateServerPath=%DEVICEID%/%DATE%\nServerPath=%DEVICEID%/%DATE%\nPut=R\u00e9gion.csdb\n");
        write(new File(m_server.home, "Census/Donn\u00e9es.pen"), "pen");
        File serverFolder = new File(m_server.home, "Census/device1/" + Util.getTodayDefaultDateString());
        // The second run meets the folders the first run created and the file it uploaded. It must
        // still succeed and replace Région.csdb with the new content.
        for (String run : new String[] { "first", "second" }) {
            write(new File(m_root, "R\u00e9gion.csdb"), run);
            assertEquals(run, "succeeded", sync(path).result);
            assertEquals("pen", read(new File(m_root, "Donn\u00e9es.pen")));
            assertEquals(run, read(new File(serverFolder, "R\u00e9gion.csdb")));
        }
    }

    @Test
    public void aHostWithAPathStartsInThatFolder() throws Exception {
        String server = ftpServer("none", TestFtpServer.PASSWORD).replace(m_server.uri(), m_server.uri() + "/surveys");
        write(new File(m_server.home, "surveys/s.dat"), "s");
        assertEquals("succeeded", sync(syncFile(server, "ClientPath=/\nGet=s.dat\n")).result);
        assertEquals("s", read(new File(m_root, "s.dat")));
    }

    @Test
    public void keepsLocalServerPathsInsideItsFolder() throws Exception {
        // A file beside m_root, outside it, which the first two syncs below try to reach through
        // "..".
        write(new File(m_root.getParentFile(), "outside-" + m_root.getName() + ".txt"), "secret");
        RecordingSyncListener listener = sync(syncFile("Type=local", "ServerPath=/../\n"));
        assertEquals("failed:" + m_context.getString(R.string.sync_error_set_server_path, "/../"), listener.result);

        String outside = "../outside-" + m_root.getName() + ".txt";
        listener = sync(syncFile("Type=local", "ClientPath=/\nGet=" + outside + "\n"));
        assertEquals("failed:" + m_context.getString(R.string.sync_error_get, outside, "/"), listener.result);

        // A client path that does not exist is refused, and the message quotes it resolved against
        // the root folder.
        listener = sync(syncFile("Type=local", "ClientPath=/nowhere\n"));
        assertEquals("failed:" + m_context.getString(R.string.sync_error_set_client_path, m_root.getPath() + "/nowhere"),
                listener.result);
    }
}
