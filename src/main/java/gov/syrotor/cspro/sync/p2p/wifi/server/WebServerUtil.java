/*
 * Helper that turns a failed request into an error response and passes the same message on to the
 * sync listener.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public final class WebServerUtil {
	
	private static final String TAG = "WebServerUtil";
	
	/**
	 * The status is set before the body, so it stays even if building the entity fails. The
	 * message text becomes both the response body and, when a listener is given, a progress
	 * message.
	 */
	public static final void sendErrorResponse(final HttpResponse response, final int errorCode, final String errorMessage, final Messenger listener) {
		response.setStatusCode(errorCode);
		StringEntity entity;
		try {
			entity = new StringEntity(errorMessage, "UTF-8");
			entity.setContentType("application/json; charset=UTF-8");
			response.setEntity(entity);
			if (listener != null) {
				try {
					listener.send(PeerToPeerSyncMessage.createProgress(errorMessage));
				} catch (RemoteException e) {
					Log.e(TAG, "Error sending message to listener", e);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Error creating string entity", e);
		}
	}
}
