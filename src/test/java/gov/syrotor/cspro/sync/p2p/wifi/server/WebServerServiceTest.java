/*
 * Starts WebServerService under Robolectric on a free local port, with a temporary root folder and
 * a Messenger, then sends it real HTTP requests to check the session, folder, file and
 * file-metadata routes. A main-looper Handler copies each message the service sends into
 * m_messages, and those messages only arrive when messageKinds idles that looper. request retries
 * refused connections and returns the status, body and Content-MD5 header together. The last test
 * checks that PeerToPeerWifiSyncServer fails to start without a hotspot and starts no service.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WebServerServiceTest {

    /**
     * Content-MD5 sent with the five-byte body "hello"; the server accepts it on upload and sends
     * it back on download.
     */
    private static final String MD5_HELLO = "5d41402abc4b2a76b9719d911017c592";

    /**
     * Filled on the main looper with copies of the service's messages, in the order they arrive.
     */
    private final List<Message> m_messages = new ArrayList<Message>();
    private File m_root;
    private int m_port;
    private ServiceController<WebServerService> m_service;

    @Before
    public void setUp() throws Exception {
        m_root = Files.createTempDirectory("wifiroot").toFile();
        // Port 0 lets the system pick a free port; the socket is closed at once so that the
        // service can bind the same port itself.
        ServerSocket socket = new ServerSocket(0);
        m_port = socket.getLocalPort();
        socket.close();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because Android recycles a Message once handleMessage
                // returns, which would clear the fields the tests read later.
                m_messages.add(Message.obtain(msg));
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebServerService.class);
        intent.putExtra(WebServerService.EXTRA_PORT, m_port);
        intent.putExtra(WebServerService.EXTRA_ROOT_FILE_DIRECTORY, m_root.getPath());
        intent.putExtra(WebServerService.EXTRA_MESSENGER, new Messenger(handler));
        // create, then startCommand with flags 0 and start id 1, hands the service the intent
        // carrying port, root and messenger.
        m_service = Robolectric.buildService(WebServerService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        m_service.destroy();
    }

    private static final class Response {
        int status;
        byte[] body;
        String contentMD5;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends one request and reads the reply; body and contentMD5 may be null to leave them out.
     * Calling getResponseCode inside the loop makes the connection happen there, so a refused
     * connection is caught: attempts 0 to 51 give 52 tries with 100 ms pauses, about five seconds,
     * before the exception is rethrown.
     */
    private Response request(String method, String path, byte[] body, String contentMD5) throws Exception {
        HttpURLConnection connection = null;
        for (int attempt = 0; connection == null; attempt++) {
            try {
                connection = (HttpURLConnection) new URL("http://127.0.0.1:" + m_port + path).openConnection();
                connection.setRequestMethod(method);
                if (contentMD5 != null)
                    connection.setRequestProperty("Content-MD5", contentMD5);
                if (body != null) {
                    // Any non-null body is written, so an empty array still makes a PUT with a
                    // zero-length body.
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
                connection.getResponseCode();
            } catch (java.net.ConnectException e) {
                // the server thread may not be listening yet
                connection = null;
                if (attempt > 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        Response response = new Response();
        response.status = connection.getResponseCode();
        response.contentMD5 = connection.getHeaderField("Content-MD5");
        // getInputStream throws for status 400 and above, so error bodies come from
        // getErrorStream, which gives null when there is no body; hence the null check.
        InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null)
            in.transferTo(bytes);
        response.body = bytes.toByteArray();
        connection.disconnect();
        return response;
    }

    /**
     * Percent-encodes a raw path: characters a URI path does not allow, such as a space (which
     * becomes %20), and every non-ASCII character as UTF-8 bytes, while '/' and '+' stay as they
     * are.
     */
    private static String encoded(String path) throws Exception {
        return new URI(null, null, path, null).toASCIIString();
    }

    private List<Integer> messageKinds() {
        // Idling the main looper first delivers the messages the service has posted so far, so the
        // list is complete when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> kinds = new ArrayList<Integer>();
        for (Message message : m_messages)
            kinds.add(message.what);
        return kinds;
    }

    @Test
    public void servesASessionOverHttp() throws Exception {
        // POST with a JSON name opens a session; the id in the JSON reply is used to delete the
        // session at the end.
        Response session = request("POST", "/api/0.1/session", "{\"name\":\"tablet2\"}".getBytes(), null);
        assertEquals(200, session.status);
        long id = new JSONObject(session.text()).getLong("id");
        assertTrue(messageKinds().contains(PeerToPeerSyncMessage.MSG_CLIENT_CONNECTED));
        // indexOf finds the first connect message, and kinds and m_messages share one order, so
        // the same index picks that message; its obj is the client's name.
        assertEquals("tablet2", m_messages.get(messageKinds().indexOf(PeerToPeerSyncMessage.MSG_CLIENT_CONNECTED)).obj);

        // PUT on the folder route creates the directory and needs no body.
        assertEquals(200, request("PUT", "/api/0.1/folder/data", new byte[0], null).status);
        assertTrue(new File(m_root, "data").isDirectory());

        assertEquals(200, request("PUT", "/api/0.1/file/data/a.txt", "hello".getBytes(), MD5_HELLO).status);
        assertEquals("hello", new String(Files.readAllBytes(new File(m_root, "data/a.txt").toPath())));

        JSONArray listing = new JSONArray(request("GET", "/api/0.1/folder/data", null, null).text());
        assertEquals(1, listing.length());
        assertEquals("a.txt", listing.getJSONObject(0).getString("name"));

        Response file = request("GET", "/api/0.1/file/data/a.txt", null, null);
        assertEquals("hello", file.text());
        // A download carries the file's MD5 in its Content-MD5 header.
        assertEquals(MD5_HELLO, file.contentMD5);

        JSONObject metadata = new JSONObject(request("GET", "/api/0.1/filemetadata/data/a.txt", null, null).text());
        assertEquals(MD5_HELLO, metadata.getString("md5"));
        assertEquals(5, metadata.getLong("size"));
        // The directory is given relative to the root, with a leading slash.
        assertEquals("/data", metadata.getString("directory"));

        // Deleting the session by its id leads to a shutdown message.
        assertEquals(200, request("DELETE", "/api/0.1/session/" + id, null, null).status);
        assertTrue(messageKinds().contains(PeerToPeerSyncMessage.MSG_SHUTDOWN));
    }

    @Test
    public void keepsNamesInOtherScriptsAndBelowFoldersNamedLikeTheApi() throws Exception {
        // The folder name has non-Latin letters and ends in a copy of the file route, so the
        // server has to strip only the leading route prefix; the file name adds accented letters
        // and a plus sign, which must not turn into a space.
        String folder = "/\u6570\u636e/api/0.1/file";
        String file = folder + "/r\u00e9sum\u00e9+\u0394.txt";
        assertEquals(200, request("PUT", encoded("/api/0.1/folder" + folder), new byte[0], null).status);
        Response put = request("PUT", encoded("/api/0.1/file" + file), "hello".getBytes(), MD5_HELLO);
        // The PUT reply reports the decoded folder path as its directory.
        assertEquals(folder, new JSONObject(put.text()).getString("directory"));
        assertEquals("hello", new String(Files.readAllBytes(new File(m_root, file).toPath())));

        JSONArray listing = new JSONArray(request("GET", encoded("/api/0.1/folder" + folder), null, null).text());
        // The listing returns the file name decoded, with its plus sign intact.
        assertEquals("r\u00e9sum\u00e9+\u0394.txt", listing.getJSONObject(0).getString("name"));
        JSONObject metadata = new JSONObject(request("GET", encoded("/api/0.1/filemetadata" + file), null, null).text());
        assertEquals(folder, metadata.getString("directory"));
    }

    @Test
    public void refusesBadUploadsAndPathsOutsideTheRoot() throws Exception {
        // A wrong Content-MD5 and a missing one are both refused with 400, and neither file is
        // left behind.
        assertEquals(400, request("PUT", "/api/0.1/file/b.txt", "hello".getBytes(), "0123456789abcdef0123456789abcdef").status);
        assertEquals(400, request("PUT", "/api/0.1/file/c.txt", "hello".getBytes(), null).status);
        assertFalse(new File(m_root, "b.txt").exists());
        assertFalse(new File(m_root, "c.txt").exists());

        // The target is a file beside the root, addressed through %2e%2e, an encoded "..", so the
        // path only climbs out of the root after it is decoded.
        File secret = new File(m_root.getParentFile(), m_root.getName() + "-secret.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        String outside = "/%2e%2e/" + secret.getName();
        assertEquals(403, request("GET", "/api/0.1/file" + outside, null, null).status);
        // The metadata route answers 404 for this path, where the file routes answer 403.
        assertEquals(404, request("GET", "/api/0.1/filemetadata" + outside, null, null).status);
        assertEquals(403, request("PUT", "/api/0.1/file" + outside, "hello".getBytes(), MD5_HELLO).status);
        // The refused PUT left the outside file unchanged.
        assertEquals("secret", new String(Files.readAllBytes(secret.toPath())));
        // An unknown session id gives 404.
        assertEquals(404, request("DELETE", "/api/0.1/session/7", null, null).status);
    }

    @Test
    public void wifiServerNeedsTheHotspotFirst() {
        // The server gets the root path, a network name and password, the application context and
        // a main-looper handler.
        PeerToPeerWifiSyncServer server = new PeerToPeerWifiSyncServer(m_root.getPath(), "csentry", "secret123",
                RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        try {
            server.start();
            fail("started without a hotspot");
        } catch (PeerToPeerSyncServerException e) {
            assertEquals("Couldn't call setWifiApEnabled", e.getMessage());
        }
        // getNextStartedService gives null, so start threw before any intent was sent to start a
        // service.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
