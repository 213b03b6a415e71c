/*
 * Stand-in for Android's hidden javax.obex.Authenticator: the type of ServerSession's
 * authenticator argument. This replacement does no OBEX authentication.
 */
package javax.obex;

/**
 * Empty here, unlike Android's, which declares the challenge and response callbacks.
 */
public interface Authenticator {
}
