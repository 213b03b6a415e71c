/*
 * Stand-in for Android's hidden javax.obex.ClientSession: the client end of an OBEX session over
 * an ObexTransport. Each request waits for its response.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Get, put and setPath run without any check that connect came first, while Android's
 * ClientSession throws IOException for them before a connect.
 */
public final class ClientSession {
    private static final byte[] CONNECT_FIELDS = { 0x10, 0x00, (byte) 0xFF, (byte) 0xFF };

    private final ObexTransport m_transport;
    private final InputStream m_input;
    private final OutputStream m_output;

    public ClientSession(ObexTransport transport) throws IOException {
        m_transport = transport;
        m_input = transport.openInputStream();
        m_output = transport.openOutputStream();
    }

    public HeaderSet connect(HeaderSet headers) throws IOException {
        return exchange(ObexPacket.CONNECT, CONNECT_FIELDS, headers, null, 0, 4).headers;
    }

    public HeaderSet setPath(HeaderSet headers, boolean backup, boolean create) throws IOException {
        byte[] fields = { (byte) ((backup ? 1 : 0) | (create ? 0 : 2)), 0 };
        return exchange(ObexPacket.SETPATH, fields, headers, null, 0, 0).headers;
    }

    public Operation get(HeaderSet headers) throws IOException {
        return new ClientOperation(this, ObexPacket.GET, headers);
    }

    public Operation put(HeaderSet headers) throws IOException {
        return new ClientOperation(this, ObexPacket.PUT, headers);
    }

    public HeaderSet disconnect(HeaderSet headers) throws IOException {
        return exchange(ObexPacket.DISCONNECT, null, headers, null, 0, 0).headers;
    }

    public void close() throws IOException {
        m_transport.close();
    }

    /**
     * Sends one request packet and reads its response; the response's code is also set as the
     * responseCode of its headers.
     */
    synchronized ObexPacket exchange(int code, byte[] fields, HeaderSet headers, byte[] body, int bodyId,
            int responseFieldCount) throws IOException {
        ObexPacket.write(m_output, code, fields, headers, body, bodyId);
        ObexPacket response = ObexPacket.read(m_input, responseFieldCount);
        if (response == null)
            throw new IOException("OBEX connection closed");
        response.headers.responseCode = response.code;
        return response;
    }
}
