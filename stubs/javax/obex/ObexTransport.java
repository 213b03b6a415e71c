/*
 * Stand-in for Android's hidden javax.obex.ObexTransport (not in any registry reachable here):
 * the byte streams an OBEX session runs over.
 */
package javax.obex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ObexTransport {
    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void close() throws IOException;
}
