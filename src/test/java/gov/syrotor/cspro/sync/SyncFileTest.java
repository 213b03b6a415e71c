/*
 * Reads sync files from disk into SyncFile and checks the values it exposes and how it fills in
 * wildcards. It also checks that writing and a second read give back the same values, and which
 * faulty files it refuses with a SyncException. setUp fixes the device id and makes a temporary
 * folder for each test. writeFile puts raw bytes or Cp1252 text there, so the reader is tested on
 * single-byte text and on UTF-8 with a byte order mark.
 */
package gov.syrotor.cspro.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import gov.syrotor.cspro.csentry.CSEntry;
import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncFileTest {

    private File m_folder;

    @Before
    public void setUp() throws Exception {
        // With ANDROID_ID set to A1B2C3, %DEVICEID% is expected to expand to a1b2c3, in lower
        // case.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "A1B2C3");
        m_folder = Files.createTempDirectory("syncfile").toFile();
    }

    private String writeFile(String name, byte[] content) throws Exception {
        File file = new File(m_folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file.getPath();
    }

    private String writeFile(String name, String text) throws Exception {
        // Cp1252 stores é as one byte, so the description check shows the reader accepts this
        // encoding when the file has no byte order mark.
        return writeFile(name, text.getBytes(Charset.forName("Cp1252")));
    }

    @Test
    public void readsWritesAndFillsWildcards() throws Exception {
        // This file uses a [Connection] section, an upper-case Type=FTP, no SSLTLS line and a
        // password containing '='. The asserts expect the host to be read, security to default to
        // none, and the password split only at its first '=' into p=q.
        String path = writeFile("Census.pnc", "[SyncFile]\r\nVersion=CSPro 7.0\r\nDescription=Census caf\u00e9\r\n\r\n"
                + "[Connection]\r\nHost=ftp://example.org:2121/surveys\r\nType=FTP\r\nUsername=u\r\nPassword=p=q\r\n\r\n"
                + "[Sync]\r\nServerPath=/%APPNAME%/%DEVICEID%\r\nPut=%DATE%.csdb\r\n");
        SyncFile syncFile = new SyncFile(path);

        // There is no AppName line, so the name comes from the file name Census.pnc.
        assertEquals("Census", syncFile.getAppName());
        assertEquals("Census caf\u00e9", syncFile.getDescription());
        assertEquals("ftp://example.org:2121/surveys", syncFile.getHost().toString());
        assertEquals("none", syncFile.getSslTls());
        assertEquals(2, syncFile.getInstructions().size());
        // /%APPNAME%/%DEVICEID% becomes /Census/a1b2c3, from the file name and the device id set
        // in setUp.
        assertEquals("ServerPath=/Census/a1b2c3", syncFile.replaceWildcards(syncFile.getInstructions().get(0)));
        assertEquals("Put=" + Util.getTodayDefaultDateString() + ".csdb",
                syncFile.replaceWildcards(syncFile.getInstructions().get(1)));
        // %UID% has no value here and becomes the word Undefined, while %DATETIME% must give
        // exactly 14 digits.
        assertEquals("Undefined", syncFile.replaceWildcards("%UID%"));
        assertTrue(syncFile.replaceWildcards("%DATETIME%").matches("\\d{14}"));

        String copy = new File(m_folder, "copy.pnc").getPath();
        // Writing and rereading must keep the host, the credentials and the instructions, in
        // order.
        syncFile.write(copy);
        SyncFile reread = new SyncFile(copy);
        assertEquals(syncFile.getHost(), reread.getHost());
        assertEquals("u", reread.getUsername());
        assertEquals("p=q", reread.getPassword());
        assertEquals(syncFile.getInstructions(), reread.getInstructions());
    }

    @Test
    public void keepsDeviceNamesWhenWrittenAndReadAgain() throws Exception {
        // A bluetooth sync file with both DeviceName and ServerDeviceName, which the round trip
        // through write must carry.
        SyncFile syncFile = new SyncFile(writeFile("bt.pnc", "[SyncFile]\nDescription=Census\nAppName=Census\n"
                + "DeviceName=TABLET\n[Server]\nType=bluetooth\nServerDeviceName=CSPRO-SERVER\n"));
        String copy = new File(m_folder, "bt-copy.pnc").getPath();
        syncFile.write(copy);
        SyncFile reread = new SyncFile(copy);
        assertEquals("Census", reread.getDescription());
        assertEquals("Census", reread.getAppName());
        assertEquals("TABLET", reread.getDeviceName());
        assertEquals("bluetooth", reread.getScheme());
        assertEquals("CSPRO-SERVER", reread.getServerDeviceName());
    }

    @Test
    public void readsUtf8WithBom() throws Exception {
        // Δ is not in Cp1252, so only a UTF-8 reading of the bytes after the three-byte prefix
        // gives back this name.
        byte[] text = "[SyncFile]\nAppName=\u00c9tude \u0394\n[Server]\nType=local\n[Sync]\nGet=a.txt\n".getBytes("UTF-8");
        byte[] content = new byte[text.length + 3];
        content[0] = (byte) 0xEF;
        content[1] = (byte) 0xBB;
        content[2] = (byte) 0xBF;
        System.arraycopy(text, 0, content, 3, text.length);
        SyncFile syncFile = new SyncFile(writeFile("bom.pnc", content));
        assertEquals("\u00c9tude \u0394", syncFile.getAppName());
        assertEquals("local", syncFile.getScheme());
        String copy = new File(m_folder, "bom-copy.pnc").getPath();
        syncFile.write(copy);
        assertEquals("\u00c9tude \u0394", new SyncFile(copy).getAppName());
    }

    /**
     * Passes only if reading throws a SyncException whose message contains the expected text. fail
     * throws an AssertionError, which the catch of SyncException lets through.
     */
    private void assertRefused(String text, String expectedMessage) throws Exception {
        try {
            new SyncFile(writeFile("bad.pnc", text));
            fail("accepted " + text);
        } catch (SyncException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expectedMessage));
        }
    }

    @Test
    public void refusesBadFiles() throws Exception {
        CSEntry context = (CSEntry) RuntimeEnvironment.getApplication();
        assertRefused("[SyncFile]\nAppName=x\n[Bogus]\n",
                context.getString(R.string.sync_file_error_invalid_tag, "[Bogus]", 3));
        assertRefused("[Server]\nType=ftp\nPort=21\n", context.getString(R.string.sync_file_error_invalid_tag, "Port", 3));
        assertRefused("[SyncFile]\nAppName=x\n[Sync]\nGet=a\n", context.getString(R.string.sync_file_error_missing_type));
        assertRefused("[Server]\nType=ftp\nSSLTLS=sometimes\n", context.getString(R.string.sync_file_error_tlsssl, "sometimes"));
        assertRefused("[Server]\nType=ftp\nHost=example.org\n", context.getString(R.string.sync_file_error_host_url, "example.org"));
    }
}
