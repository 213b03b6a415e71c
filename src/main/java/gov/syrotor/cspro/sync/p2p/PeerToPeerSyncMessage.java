/*
 * Factory methods that wrap sync events (error, progress text, shutdown, client connected) in
 * android.os.Message objects keyed by the MSG_ constants, with the payload in obj. Each message
 * has no target handler, so it must be sent through a Messenger or Handler.
 */
package gov.syrotor.cspro.sync.p2p;

import android.os.Message;

public final class PeerToPeerSyncMessage {
	public final static int MSG_ERROR = 1;
	public final static int MSG_PROGRESS = 2;
 	public final static int MSG_SHUTDOWN = 3;
	public final static int MSG_CLIENT_CONNECTED = 4;
 	
	public final static Message createError(Exception inError) {
		return Message.obtain(null, MSG_ERROR, inError);
	}
	
	public final static Message createProgress(String inMessage) {
		return Message.obtain(null, MSG_PROGRESS, inMessage);
	}
	
	public final static Message createShutdown() {
		return Message.obtain(null, MSG_SHUTDOWN, null);
	}
	
	public final static Message createClientConnected(String inClientName) {
		return Message.obtain(null, MSG_CLIENT_CONNECTED, inClientName);
	}
}
