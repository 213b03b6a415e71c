/*
 * Stand-in for Android's hidden javax.obex.HeaderSet: the OBEX headers of a request or response,
 * encoded as OBEX encodes them (the top two bits of a header id give its form).
 */
package javax.obex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class HeaderSet {
    public static final int NAME = 0x01;
    public static final int TYPE = 0x42;
    public static final int LENGTH = 0xC3;
    public static final int TIME_ISO_8601 = 0x44;
    public static final int TARGET = 0x46;
    public static final int HTTP = 0x47;

    static final int BODY = 0x48;
    static final int END_OF_BODY = 0x49;

    public int responseCode = -1;

    private final Map<Integer, Object> m_headers = new LinkedHashMap<Integer, Object>();

    /**
     * Any id and value are stored unchecked, while Android's HeaderSet throws
     * IllegalArgumentException for a value of the wrong type, such as a NAME that is not a String.
     */
    public void setHeader(int headerId, Object value) {
        m_headers.put(headerId, value);
    }

    public Object getHeader(int headerId) {
        return m_headers.get(headerId);
    }

    void putAll(HeaderSet other) {
        m_headers.putAll(other.m_headers);
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    void encode(ByteArrayOutputStream out) {
        for (Map.Entry<Integer, Object> header : m_headers.entrySet()) {
            int id = header.getKey();
            Object value = header.getValue();
            switch (id & 0xC0) {
            case 0x00: {
                byte[] text = (value + "\0").getBytes(StandardCharsets.UTF_16BE);
                writeSequence(out, id, text);
                break;
            }
            case 0x40: {
                byte[] bytes;
                if (value instanceof byte[])
                    bytes = (byte[]) value;
                else if (value instanceof Calendar)
                    bytes = isoFormat().format(((Calendar) value).getTime()).getBytes(StandardCharsets.US_ASCII);
                else
                    bytes = (value + "\0").getBytes(StandardCharsets.US_ASCII);
                writeSequence(out, id, bytes);
                break;
            }
            case 0x80:
                out.write(id);
                out.write(((Number) value).intValue());
                break;
            default:
                long number = ((Number) value).longValue();
                out.write(id);
                for (int shift = 24; shift >= 0; shift -= 8)
                    out.write((int) (number >> shift));
                break;
            }
        }
    }

    static void writeSequence(ByteArrayOutputStream out, int id, byte[] bytes) {
        int length = bytes.length + 3;
        out.write(id);
        out.write(length >> 8);
        out.write(length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Reads headers from data[offset..], keeping BODY and END_OF_BODY out of the set: their bytes
     * go to body.
     */
    void decode(byte[] data, int offset, ByteArrayOutputStream body) throws IOException {
        while (offset < data.length) {
            int id = data[offset] & 0xFF;
            switch (id & 0xC0) {
            case 0x00:
            case 0x40: {
                int length = ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
                if (length < 3 || offset + length > data.length)
                    throw new IOException("Malformed OBEX header " + id);
                int start = offset + 3, count = length - 3;
                if (id == BODY || id == END_OF_BODY) {
                    body.write(data, start, count);
                } else if ((id & 0xC0) == 0x00) {
                    m_headers.put(id, new String(data, start, Math.max(0, count - 2), StandardCharsets.UTF_16BE));
                } else if (id == TYPE) {
                    m_headers.put(id, new String(data, start, Math.max(0, count - 1), StandardCharsets.US_ASCII));
                } else if (id == TIME_ISO_8601) {
                    Calendar calendar = Calendar.getInstance();
                    try {
                        // Only the UTC form ending in Z parses here, and any other time raises
                        // IOException, while Android also reads a time without Z as local time.
                        calendar.setTime(isoFormat().parse(new String(data, start, count, StandardCharsets.US_ASCII)));
                    } catch (ParseException e) {
                        throw new IOException("Malformed OBEX time header", e);
                    }
                    m_headers.put(id, calendar);
                } else {
                    byte[] bytes = new byte[count];
                    System.arraycopy(data, start, bytes, 0, count);
                    m_headers.put(id, bytes);
                }
                offset += length;
                break;
            }
            case 0x80:
                m_headers.put(id, (byte) data[offset + 1]);
                offset += 2;
                break;
            default: {
                long number = 0;
                for (int i = 1; i <= 4; i++)
                    number = (number << 8) | (data[offset + i] & 0xFF);
                m_headers.put(id, number);
                offset += 5;
                break;
            }
            }
        }
    }
}
