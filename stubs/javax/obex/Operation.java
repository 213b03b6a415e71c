/*
 * Stand-in for Android's hidden javax.obex.Operation: one GET or PUT, seen from the client
 * (ClientOperation) or the server (ServerOperation).
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Operation {
    HeaderSet getReceivedHeader() throws IOException;

    void sendHeaders(HeaderSet headers) throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
