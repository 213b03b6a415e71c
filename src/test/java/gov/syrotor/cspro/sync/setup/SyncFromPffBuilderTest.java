/*
 * Checks how SyncFromPffBuilder reads a pff written to a temporary folder and turns it into sync
 * instructions against the server folder /surveys. builder writes a minimal Entry pff with the
 * given [Files] lines and asks the builder to get the application as well; this can throw before
 * build is called. The tests cover a pff with no Application entry, an application path that
 * points outside the pff's folder, and a data path that climbs above the server root.
 */
package gov.syrotor.cspro.sync.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import gov.syrotor.cspro.csentry.R;
import gov.syrotor.cspro.engine.PathException;
import gov.syrotor.cspro.sync.SyncException;
import gov.syrotor.cspro.util.FileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncFromPffBuilderTest {

    @Before
    public void setUp() {
        // Gives the device the fixed Android ID "d1", so any code reading it sees the same value
        // in every test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
    }

    private static SyncFromPffBuilder builder(String files) throws Exception {
        File pff = new File(Files.createTempDirectory("pff").toFile(), "Survey.pff");
        // Lines end in CRLF, as in a pff written on Windows.
        Files.write(pff.toPath(), ("[Run Information]\r\nAppType=Entry\r\n[Files]\r\n" + files).getBytes());
        return new SyncFromPffBuilder().pff(pff.getPath()).remoteDirectory("/surveys").getApplication(true);
    }

    @Test
    public void refusesAFileThatIsNoPff() throws Exception {
        try {
            builder("InputData=data.csdb\r\n");
            fail("accepted a pff without an application");
        } catch (SyncException e) {
            // The message is the not-pff string with the pff's file name filled in.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sync_error_not_pff, "Survey.pff"), e.getMessage());
        }
    }

    @Test
    public void takesAMisplacedApplicationFromBesideThePff() throws Exception {
        // ..\apps\Census.pen, taken from /surveys, resolves to /apps on the server, and the app
        // name is the file name without .pen.
        SyncFromPffBuilder builder = builder("Application=..\\apps\\Census.pen\r\n");
        assertEquals("Census", builder.getAppName());
        assertTrue(builder.build().getInstructions().contains("ServerPath=/apps"));

        // Given a listing of /surveys that holds Census.pen, the builder takes the application
        // from beside the pff instead: the instructions make and use client folder /Census and get
        // both files from /surveys.
        List<String> instructions = builder.checkMisplacedPenFile(List.of(new FileInfo("Census.pen", false))).build()
                .getInstructions();
        assertEquals(List.of("CreateClientPath=/Census", "ClientPath=/Census", "ServerPath=/surveys", "Get=Survey.pff",
                "Get=Census.pen"), instructions);
    }

    @Test
    public void refusesPathsThatLeaveTheirRoot() throws Exception {
        try {
            // ..\..\ from /surveys climbs above the server root, so build throws PathException.
            builder("Application=Census.pen\r\nInputData=..\\..\\data.csdb\r\n").build();
            fail("accepted a data file above the server root");
        } catch (PathException expected) {
        }
    }
}
