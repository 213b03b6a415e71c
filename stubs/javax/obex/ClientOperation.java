/*
 * Stand-in for Android's hidden javax.obex.ClientOperation: a GET or PUT from the client. A GET
 * runs when its body or response is first asked for; a PUT sends its body when the output stream
 * closes (or the response is asked for), in packets of at most ObexPacket.MAX_BODY bytes.
 */
package javax.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class ClientOperation implements Operation {
    private final ClientSession m_session;
    private final int m_opcode;
    private final HeaderSet m_requestHeaders = new HeaderSet();
    private HeaderSet m_response = null;
    private byte[] m_body = null;
    private ByteArrayOutputStream m_output = null;

    ClientOperation(ClientSession session, int opcode, HeaderSet headers) {
        m_session = session;
        m_opcode = opcode;
        if (headers != null)
            m_requestHeaders.putAll(headers);
    }

    @Override
    public void sendHeaders(HeaderSet headers) {
        m_requestHeaders.putAll(headers);
    }

    @Override
    public HeaderSet getReceivedHeader() throws IOException {
        run();
        return m_response;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        run();
        return new ByteArrayInputStream(m_body);
    }

    /**
     * Each call makes a new buffer and drops any earlier one, while Android's ClientOperation
     * throws an IOException when an output stream is asked for a second time.
     */
    @Override
    public OutputStream openOutputStream() {
        m_output = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                run();
            }
        };
        return m_output;
    }

    @Override
    public void close() throws IOException {
    }

    private void run() throws IOException {
        if (m_response != null)
            return;
        if (m_opcode == ObexPacket.GET)
            runGet();
        else
            runPut();
    }

    private void runGet() throws IOException {
        HeaderSet received = new HeaderSet();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HeaderSet request = m_requestHeaders;
        ObexPacket response;
        do {
            response = m_session.exchange(m_opcode | ObexPacket.FINAL, null, request, null, 0, 0);
            received.putAll(response.headers);
            response.body.writeTo(body);
            request = null;
        } while (response.code == ResponseCodes.OBEX_HTTP_CONTINUE);
        received.responseCode = response.code;
        m_body = body.toByteArray();
        m_response = received;
    }

    private void runPut() throws IOException {
        byte[] body = m_output == null ? new byte[0] : m_output.toByteArray();
        HeaderSet request = m_requestHeaders;
        int offset = 0;
        ObexPacket response;
        while (true) {
            int end = Math.min(body.length, offset + ObexPacket.MAX_BODY);
            boolean last = end == body.length;
            byte[] chunk = Arrays.copyOfRange(body, offset, end);
            response = m_session.exchange(last ? m_opcode | ObexPacket.FINAL : m_opcode, null, request, chunk,
                    last ? HeaderSet.END_OF_BODY : HeaderSet.BODY, 0);
            if (last || response.code != ResponseCodes.OBEX_HTTP_CONTINUE)
                break;
            offset = end;
            request = null;
        }
        m_body = new byte[0];
        m_response = response.headers;
    }
}
