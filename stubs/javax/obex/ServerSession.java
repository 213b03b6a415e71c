/*
 * Stand-in for Android's hidden javax.obex.ServerSession: serves OBEX requests from one
 * transport on a thread of its own, handing each to the ServerRequestHandler, until the
 * transport ends or the session is closed.
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class ServerSession implements Runnable {
    private static final byte[] CONNECT_FIELDS = { 0x10, 0x00, (byte) 0xFF, (byte) 0xFF };

    private final ObexTransport m_transport;
    private final ServerRequestHandler m_handler;
    private final InputStream m_input;
    private final OutputStream m_output;

    /**
     * The authenticator argument is ignored, so this session never handles OBEX authentication,
     * unlike Android's ServerSession, which uses the Authenticator for authentication challenges.
     */
    public ServerSession(ObexTransport transport, ServerRequestHandler handler, Authenticator authenticator)
            throws IOException {
        m_transport = transport;
        m_handler = handler;
        m_input = transport.openInputStream();
        m_output = transport.openOutputStream();
        Thread thread = new Thread(this, "ObexServerSession");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        try {
            m_transport.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            ObexPacket request;
            while ((request = ObexPacket.read(m_input, -1)) != null)
                serve(request);
        } catch (IOException ignored) {
            // the transport ended
        } finally {
            close();
        }
    }

    private void serve(ObexPacket request) throws IOException {
        HeaderSet reply = new HeaderSet();
        switch (request.code) {
        case ObexPacket.CONNECT:
            respond(m_handler.onConnect(request.headers, reply), CONNECT_FIELDS, reply, null, 0);
            break;
        case ObexPacket.DISCONNECT:
            m_handler.onDisconnect(request.headers, reply);
            respond(reply.responseCode < 0 ? ResponseCodes.OBEX_HTTP_OK : reply.responseCode, null, reply, null, 0);
            break;
        case ObexPacket.SETPATH: {
            int flags = request.fields.length > 0 ? request.fields[0] : 0;
            int code = m_handler.onSetPath(request.headers, reply, (flags & 1) != 0, (flags & 2) == 0);
            respond(code, null, reply, null, 0);
            break;
        }
        case ObexPacket.GET:
        case ObexPacket.GET | ObexPacket.FINAL:
            serveGet(request);
            break;
        case ObexPacket.PUT:
        case ObexPacket.PUT | ObexPacket.FINAL:
            servePut(request);
            break;
        default:
            respond(ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED, null, null, null, 0);
            break;
        }
    }

    /**
     * Answers "continue" to each packet of a request until its final one; returns the request's
     * headers and gathers its body into body.
     */
    private HeaderSet receive(ObexPacket request, ByteArrayOutputStream body) throws IOException {
        HeaderSet received = request.headers;
        request.body.writeTo(body);
        while ((request.code & ObexPacket.FINAL) == 0) {
            respond(ResponseCodes.OBEX_HTTP_CONTINUE, null, null, null, 0);
            request = ObexPacket.read(m_input, 0);
            if (request == null)
                throw new IOException("OBEX connection closed");
            received.putAll(request.headers);
            request.body.writeTo(body);
        }
        return received;
    }

    private void serveGet(ObexPacket request) throws IOException {
        ServerOperation operation = new ServerOperation(receive(request, new ByteArrayOutputStream()), new byte[0]);
        int code = m_handler.onGet(operation);
        if (code != ResponseCodes.OBEX_HTTP_OK) {
            respond(code, null, operation.replyHeaders, null, 0);
            return;
        }
        byte[] body = operation.replyBody.toByteArray();
        HeaderSet headers = operation.replyHeaders;
        int offset = 0;
        while (body.length - offset > ObexPacket.MAX_BODY) {
            respond(ResponseCodes.OBEX_HTTP_CONTINUE, null, headers,
                    Arrays.copyOfRange(body, offset, offset + ObexPacket.MAX_BODY), HeaderSet.BODY);
            headers = null;
            offset += ObexPacket.MAX_BODY;
            if (ObexPacket.read(m_input, 0) == null)
                throw new IOException("OBEX connection closed");
        }
        respond(ResponseCodes.OBEX_HTTP_OK, null, headers, Arrays.copyOfRange(body, offset, body.length),
                HeaderSet.END_OF_BODY);
    }

    private void servePut(ObexPacket request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HeaderSet received = receive(request, body);
        ServerOperation operation = new ServerOperation(received, body.toByteArray());
        int code = m_handler.onPut(operation);
        respond(code, null, operation.replyHeaders, null, 0);
    }

    private void respond(int code, byte[] fields, HeaderSet headers, byte[] body, int bodyId) throws IOException {
        ObexPacket.write(m_output, code, fields, headers, body, bodyId);
    }
}
