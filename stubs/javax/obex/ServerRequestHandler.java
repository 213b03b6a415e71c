/*
 * Stand-in for Android's hidden javax.obex.ServerRequestHandler: what a ServerSession calls for
 * each request. Requests a handler does not take are answered "not implemented".
 */
package javax.obex;

public abstract class ServerRequestHandler {

    protected ServerRequestHandler() {
    }

    public int onConnect(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public void onDisconnect(HeaderSet request, HeaderSet reply) {
        reply.responseCode = ResponseCodes.OBEX_HTTP_OK;
    }

    public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onGet(Operation operation) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onPut(Operation operation) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }
}
