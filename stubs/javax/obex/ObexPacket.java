/*
 * Part of the javax.obex stand-in: one OBEX packet, a code byte, a two byte length, the fields
 * that CONNECT (4 bytes) and SETPATH (2 bytes) carry, then headers. BODY and END_OF_BODY
 * headers are kept apart from the HeaderSet.
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ObexPacket {
    static final int CONNECT = 0x80;
    static final int DISCONNECT = 0x81;
    static final int PUT = 0x02;
    static final int GET = 0x03;
    static final int SETPATH = 0x85;
    static final int FINAL = 0x80;
    /** Body bytes per packet, so that a packet stays below the 64 KiB the length field allows. */
    static final int MAX_BODY = 32 * 1024;

    final int code;
    final byte[] fields;
    final HeaderSet headers = new HeaderSet();
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    private ObexPacket(int code, byte[] fields) {
        this.code = code;
        this.fields = fields;
    }

    static void write(OutputStream out, int code, byte[] fields, HeaderSet headers, byte[] body, int bodyId)
            throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (fields != null)
            content.write(fields, 0, fields.length);
        if (headers != null)
            headers.encode(content);
        if (body != null)
            HeaderSet.writeSequence(content, bodyId, body);
        int length = content.size() + 3;
        out.write(code);
        out.write(length >> 8);
        out.write(length);
        content.writeTo(out);
        out.flush();
    }

    /**
     * Reads one packet; fieldCount is the number of bytes before the headers. Returns null when
     * the stream ends before a packet starts.
     */
    static ObexPacket read(InputStream in, int fieldCount) throws IOException {
        int code = in.read();
        if (code < 0)
            return null;
        DataInputStream data = new DataInputStream(in);
        int length = data.readUnsignedShort();
        if (length < 3)
            throw new IOException("Malformed OBEX packet");
        byte[] content = new byte[length - 3];
        try {
            data.readFully(content);
        } catch (EOFException e) {
            throw new IOException("OBEX connection closed in a packet", e);
        }
        if (fieldCount < 0)
            fieldCount = code == CONNECT ? 4 : code == SETPATH ? 2 : 0;
        byte[] fields = new byte[Math.min(fieldCount, content.length)];
        System.arraycopy(content, 0, fields, 0, fields.length);
        ObexPacket packet = new ObexPacket(code, fields);
        packet.headers.decode(content, fields.length, packet.body);
        return packet;
    }
}
