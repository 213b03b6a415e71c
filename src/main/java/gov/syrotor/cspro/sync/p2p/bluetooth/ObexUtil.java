package gov.syrotor.cspro.sync.p2p.bluetooth;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for the OBEX file transfer.
 */
public final class ObexUtil {

    private ObexUtil() {
    }

    /**
     * Parses the lines "Name: value" of an OBEX HTTP header, up to the first blank line.
     *
     * @return the values by name, or null when there is no header
     */
    public static Map<String, String> parseHttpHeaders(byte[] header) {
        // A null header gives null, while a header with no "Name: value" lines gives an empty map.
        if (header == null) {
            return null;
        }
        Map<String, String> values = new HashMap<String, String>();
        for (String line : new String(header, Charset.forName("US-ASCII")).split("\r\n")) {
            // A blank line ends the header, so nothing after it is read.
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            // colon > 0 skips lines with no colon or an empty name. A repeated name keeps the last
            // value.
            if (colon > 0) {
                values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return values;
    }
}
