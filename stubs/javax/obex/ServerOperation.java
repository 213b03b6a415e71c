/*
 * Stand-in for Android's hidden javax.obex.ServerOperation: a GET or PUT as the server's handler
 * sees it. The request's body has fully arrived; what the handler writes is sent once it returns.
 */
package javax.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class ServerOperation implements Operation {
    private final HeaderSet m_received;
    private final byte[] m_requestBody;
    final HeaderSet replyHeaders = new HeaderSet();
    final ByteArrayOutputStream replyBody = new ByteArrayOutputStream();

    ServerOperation(HeaderSet received, byte[] requestBody) {
        m_received = received;
        m_requestBody = requestBody;
    }

    @Override
    public HeaderSet getReceivedHeader() {
        return m_received;
    }

    @Override
    public void sendHeaders(HeaderSet headers) {
        replyHeaders.putAll(headers);
    }

    @Override
    public InputStream openInputStream() {
        return new ByteArrayInputStream(m_requestBody);
    }

    @Override
    public OutputStream openOutputStream() {
        return replyBody;
    }

    @Override
    public void close() {
    }
}
