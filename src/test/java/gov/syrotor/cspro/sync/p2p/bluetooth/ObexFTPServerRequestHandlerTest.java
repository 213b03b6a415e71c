/*
 * Drives ObexFTPServerRequestHandler through an OBEX client session and server session joined by
 * in-memory pipes. It checks the folder-browsing connect target, that paths stay inside a
 * temporary root, the XML folder listing and MD5-checked uploads. setUp builds a fresh root and a
 * fresh pair of sessions for each test, so no test sees another's files or current folder. Each
 * test except the first connects with the folder-browsing target before its other requests, and
 * the helpers named, connect and put build the header sets those requests carry.
 */
package gov.syrotor.cspro.sync.p2p.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.ObexTransport;
import javax.obex.Operation;
import javax.obex.ResponseCodes;
import javax.obex.ServerSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObexFTPServerRequestHandlerTest {

    /**
     * Temporary folder that the handler serves as its root; tests inspect it directly to see what
     * requests changed on disk.
     */
    private File m_root;
    private ClientSession m_client;

    private static ObexTransport transport(final InputStream in, final OutputStream out) {
        return new ObexTransport() {
            public InputStream openInputStream() { return in; }
            public OutputStream openOutputStream() { return out; }
            // The transport's close does nothing, so shutting a transport down never closes the
            // pipes.
            public void close() { }
        };
    }

    @Before
    public void setUp() throws Exception {
        m_root = Files.createTempDirectory("obexroot").toFile();
        // Two pipes, each with a 64 KiB (1 << 16) buffer; with the next line, bytes the client
        // writes arrive at serverIn and bytes the server writes arrive at clientIn.
        PipedInputStream serverIn = new PipedInputStream(1 << 16), clientIn = new PipedInputStream(1 << 16);
        PipedOutputStream clientOut = new PipedOutputStream(serverIn), serverOut = new PipedOutputStream(clientIn);
        // The handler gets the temporary root path, and the server session is given no
        // authenticator (the last argument is null).
        new ServerSession(transport(serverIn, serverOut), new ObexFTPServerRequestHandler(m_root.getPath(), null), null);
        m_client = new ClientSession(transport(clientIn, clientOut));
    }

    private HeaderSet named(String name) {
        HeaderSet headers = new HeaderSet();
        headers.setHeader(HeaderSet.NAME, name);
        return headers;
    }

    /**
     * Returns only the response code, so tests can compare it with ResponseCodes constants.
     */
    private int connect(byte[] target) throws Exception {
        HeaderSet headers = new HeaderSet();
        headers.setHeader(HeaderSet.TARGET, target);
        return m_client.connect(headers).responseCode;
    }

    /**
     * The sixteen target bytes are the folder-browsing UUID, most significant half first;
     * ByteBuffer writes big-endian by default, which gives the UUID's usual byte order.
     */
    private byte[] folderBrowsing() {
        ByteBuffer target = ByteBuffer.allocate(16);
        target.putLong(BluetoothSyncConstants.OBEX_FOLDER_BROWSING_UUID.getMostSignificantBits());
        target.putLong(BluetoothSyncConstants.OBEX_FOLDER_BROWSING_UUID.getLeastSignificantBits());
        return target.array();
    }

    /**
     * Uploads content under name with a Content-MD5 line in the HTTP header, ended by CRLF CRLF as
     * HTTP headers are; the body goes out when the output stream is closed, and the response code
     * is read back through getReceivedHeader.
     */
    private int put(String name, byte[] content, String md5) throws Exception {
        HeaderSet headers = named(name);
        headers.setHeader(HeaderSet.HTTP, ("Content-MD5:" + md5 + "\r\n\r\n").getBytes("US-ASCII"));
        Operation op = m_client.put(headers);
        OutputStream out = op.openOutputStream();
        out.write(content);
        out.close();
        return op.getReceivedHeader().responseCode;
    }

    @Test
    public void acceptsOnlyTheFolderBrowsingTarget() throws Exception {
        // A sixteen-byte target other than the folder-browsing UUID is refused, and the right one
        // is then accepted on the same client.
        assertEquals(ResponseCodes.OBEX_HTTP_NOT_ACCEPTABLE, connect(new byte[16]));
        assertEquals(ResponseCodes.OBEX_HTTP_OK, connect(folderBrowsing()));
    }

    @Test
    public void keepsPathsInsideTheRootFolder() throws Exception {
        connect(folderBrowsing());
        // setPath takes (headers, backup, create): asking to create ".." is forbidden rather than
        // climbing above the root.
        assertEquals(ResponseCodes.OBEX_HTTP_FORBIDDEN, m_client.setPath(named(".."), false, true).responseCode);
        // Backing up while already at the root has nowhere to go.
        assertEquals(ResponseCodes.OBEX_HTTP_NOT_FOUND, m_client.setPath(null, true, false).responseCode);
        // Without the create flag a missing folder is reported and is not made.
        assertEquals(ResponseCodes.OBEX_HTTP_NOT_FOUND, m_client.setPath(named("missing"), false, false).responseCode);
        assertFalse(new File(m_root, "missing").exists());
        // With create the folder is made and becomes current, so the put below starts from
        // root/made, where ../../ lands beside the root.
        assertEquals(ResponseCodes.OBEX_HTTP_OK, m_client.setPath(named("made"), false, true).responseCode);
        assertTrue(new File(m_root, "made").isDirectory());
        assertEquals(ResponseCodes.OBEX_HTTP_FORBIDDEN, put("../../escaped.txt", "x".getBytes(), "9dd4e461268c8034f5c8564e155c67a6"));
        // Backing up from made returns to the root.
        assertEquals(ResponseCodes.OBEX_HTTP_OK, m_client.setPath(null, true, false).responseCode);
        // A name that climbs to a sibling of the root is forbidden for reads as well as writes.
        assertEquals(ResponseCodes.OBEX_HTTP_FORBIDDEN, m_client.get(named("../" + m_root.getName() + ".pnc"))
                .getReceivedHeader().responseCode);
    }

    @Test
    public void listsTheCurrentFolder() throws Exception {
        connect(folderBrowsing());
        // sub holds one folder and one two-byte file whose name has an ampersand, which the XML
        // listing has to escape as &amp;.
        new File(m_root, "sub/inner").mkdirs();
        Files.write(new File(m_root, "sub/a & b.txt").toPath(), "ab".getBytes());
        m_client.setPath(named("sub"), false, false);

        HeaderSet headers = new HeaderSet();
        // The folder-listing type asks for the current folder, sub, which is why a parent-folder
        // element is expected.
        headers.setHeader(HeaderSet.TYPE, "x-obex/folder-listing");
        Operation op = m_client.get(headers);
        ByteArrayOutputStream listing = new ByteArrayOutputStream();
        op.openInputStream().transferTo(listing);
        assertEquals(ResponseCodes.OBEX_HTTP_OK, op.getReceivedHeader().responseCode);
        String xml = listing.toString("UTF-8");
        assertTrue(xml, xml.contains("<parent-folder/>"));
        assertTrue(xml, xml.contains("<folder name=\"inner\"/>"));
        assertTrue(xml, xml.contains("<file name=\"a &amp; b.txt\" size=\"2\"/>"));
    }

    @Test
    public void refusesAPutThatDoesNotMatchItsContentMD5AndAMissingGet() throws Exception {
        connect(folderBrowsing());
        // A Content-MD5 that does not match the body gives bad request, and nothing is saved.
        assertEquals(ResponseCodes.OBEX_HTTP_BAD_REQUEST, put("a.txt", "hello".getBytes(), "0123456789abcdef0123456789abcdef"));
        assertFalse(new File(m_root, "a.txt").exists());
        // 100000 bytes is more than either pipe's 64 KiB buffer; the 7 in the last byte means a
        // file of the right length holding only zeros would not match the checksum.
        byte[] large = new byte[100000];
        large[99999] = 7;
        // The expected MD5 is computed by FileMetadata.computeMD5 over a copy of the bytes written
        // to a temporary file, since that method takes a file.
        assertEquals(ResponseCodes.OBEX_HTTP_OK, put("large.bin", large, gov.syrotor.cspro.sync.p2p.FileMetadata
                .computeMD5(writeTemp(large))));
        assertEquals(100000, new File(m_root, "large.bin").length());
        // A GET for a file that does not exist gives not found.
        assertEquals(ResponseCodes.OBEX_HTTP_NOT_FOUND, m_client.get(named("missing.txt")).getReceivedHeader().responseCode);
    }

    /**
     * createTempFile with a null suffix names the file with ".tmp".
     */
    private static File writeTemp(byte[] content) throws Exception {
        File file = File.createTempFile("content", null);
        Files.write(file.toPath(), content);
        return file;
    }
}
