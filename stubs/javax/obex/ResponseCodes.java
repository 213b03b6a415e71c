/*
 * Stand-in for Android's hidden javax.obex.ResponseCodes: the OBEX response codes used here.
 */
package javax.obex;

/**
 * Holds only a few of the response codes that Android's ResponseCodes defines.
 */
public final class ResponseCodes {
    public static final int OBEX_HTTP_CONTINUE = 0x90;
    public static final int OBEX_HTTP_OK = 0xA0;
    public static final int OBEX_HTTP_BAD_REQUEST = 0xC0;
    public static final int OBEX_HTTP_FORBIDDEN = 0xC3;
    public static final int OBEX_HTTP_NOT_FOUND = 0xC4;
    public static final int OBEX_HTTP_NOT_ACCEPTABLE = 0xC6;
    public static final int OBEX_HTTP_INTERNAL_ERROR = 0xD0;
    public static final int OBEX_HTTP_NOT_IMPLEMENTED = 0xD1;

    private ResponseCodes() {
    }
}
