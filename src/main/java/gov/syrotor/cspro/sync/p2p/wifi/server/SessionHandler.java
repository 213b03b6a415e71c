/*
 * Serves the session endpoint of the sync web server: a client opens a session by posting its name
 * and closes it by deleting its id. handle routes on what is left of the URI after the session
 * root. An empty remainder goes to handleCreateSession for POST, and any other remainder goes to
 * handleDeleteSession for DELETE. Both paths share one SessionTracker map of id to client name.
 * Each outcome is reported to the optional Messenger as a progress, client-connected or shutdown
 * message.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ParseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionHandler implements HttpRequestHandler {
	
	private static final String TAG = "SessionHandler";
	
	private final String sessionRoot;
	private final Messenger listener;
	/**
	 * One tracker per handler, so ids and open sessions are shared by every connection the server
	 * routes here.
	 */
	private final SessionTracker sessionTracker = new SessionTracker();
	
	public SessionHandler(String sessionRoot, Messenger listener) {
		this.sessionRoot = sessionRoot;
		this.listener = listener;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) 
		throws HttpException, IOException {

		// The URI is decoded first and then every occurrence of the root is removed, so
		// /api/0.1/session/7 leaves /7 and the bare root leaves an empty string.
		String path = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");
		path = path.replace(sessionRoot, "");
		// Upper-casing with a fixed locale keeps the method comparisons below independent of the
		// device language.
		String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
		
		// The bare root only accepts POST, and any remainder is taken as a session id that only
		// accepts DELETE.
		if (Util.stringIsNullOrEmpty(path)) {
			// create a session
			if (method.equals("POST")) {
				handleCreateSession(request, response, context);
			} else {
				// Other methods surface as an exception for HttpService to turn into the error
				// response.
				throw new MethodNotSupportedException(method + " method not supported");
			}
		} else {
			// session id specified
			if (method.equals("DELETE")) {
				handleDeleteSession(request, response, context, path);
			} else {
				throw new MethodNotSupportedException(method + " method not supported");
			}
		}
	}
	
	/**
	 * Ends one session; path is the remainder after the root, such as /7 or /7/.
	 */
	private void handleDeleteSession(HttpRequest request, HttpResponse response, HttpContext context, String path) {
		// drop off leading slash
		if (path.startsWith("/")) {
			// Only one slash is removed at each end, so /7/ becomes 7.
			path = path.substring(1, path.length());
		}
		
		// drop off trailing slash
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		
		long sessionId;
		
		try {
			// A non-numeric id, including an empty one after trimming, gets the same 404 as an
			// unknown id.
			sessionId = Long.parseLong(path);
		} catch (NumberFormatException e) {
			Log.d(TAG, "Session id " + path + " not found");
			WebServerUtil.sendErrorResponse(response, HttpStatus.SC_NOT_FOUND, "Invalid session id", listener);
			return;
		}
		
		// Null here means the id was never issued or its session was already closed.
		String name = sessionTracker.remove(sessionId);
		
		if (name == null) {
			Log.d(TAG, "Session id " + path + " not found");
			WebServerUtil.sendErrorResponse(response, HttpStatus.SC_NOT_FOUND, "Invalid session id", listener);
		} else {
			response.setStatusCode(HttpStatus.SC_OK);
			if (listener != null) {
				try {
					listener.send(PeerToPeerSyncMessage.createProgress("Disconnected from: " + name));
					// This is checked after the removal, so the client whose disconnect empties
					// the map also triggers the shutdown message.
					if (this.sessionTracker.isEmpty()) {
						listener.send(PeerToPeerSyncMessage.createShutdown());
					}
				} catch (RemoteException e) {
					Log.e(TAG, "Error sending message to listener", e);
				}
			}
			Log.d(TAG, "Session " + sessionId + " (" + name + ") disconnected.");
		}
	}
	
	/**
	 * Expects a body such as {"name":"tablet"}, stores the name under a new id and answers
	 * {"id":0} for the first session created.
	 */
	private void handleCreateSession(HttpRequest request, HttpResponse response, HttpContext context) {		
		if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
			
			try {
				String jsonData = EntityUtils.toString(entity);
				JSONObject jsonObject = new JSONObject(jsonData);
				// getString throws JSONException when name is missing, which ends in the 400
				// response below.
				String name = jsonObject.getString("name");
				long id = sessionTracker.add(name);
				JSONObject result = new JSONObject();
				result.put("id", id);
				StringEntity responseEntity = new StringEntity(result.toString(), "UTF-8");
				responseEntity.setContentType("application/json; charset=UTF-8");
				response.setEntity(responseEntity);
				response.setStatusCode(HttpStatus.SC_OK);
				// The listener is told only after the response is filled in, and a failed
				// notification leaves the 200 in place.
				if (listener != null) {
					try {
						listener.send(PeerToPeerSyncMessage.createClientConnected(name));
					} catch (RemoteException e) {
						Log.e(TAG, "Error sending message to listener", e);
					}
				}
			} catch (ParseException e) {
				WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Invalid post data for session", listener);
				Log.e(TAG, "Error parsing JSON post data", e);
			} catch (JSONException e) {
				WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Invalid post data for session", listener);
				Log.e(TAG, "Error parsing JSON post data", e);
			} catch (IOException e) {
				WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Error reading post data for session", listener);
				Log.e(TAG, "Error reading post data", e);
			}
		} else {
			WebServerUtil.sendErrorResponse(response, HttpStatus.SC_BAD_REQUEST, "Invalid post data for session", listener);
			Log.e(TAG, "Session create request entity is not HttpEntityEnclosingRequest");
		}
	}
	
	/**
	 * Issues ids from a counter that starts at 0 and only grows, so a closed id is not handed out
	 * again while this handler lives.
	 */
	private class SessionTracker {
		private HashMap<Long, String> sessions = new HashMap<Long, String>();
		private final AtomicLong sessionSequenceNumber = new AtomicLong(0);
		
		public long add(String name) {
			long index = this.sessionSequenceNumber.getAndIncrement();
			this.sessions.put(index, name);
			return index;
		}
		
		public String remove(long id) {
			return this.sessions.remove(id);
		}
		
		/**
		 * Lets handleDeleteSession detect that the last open session has just closed.
		 */
		public boolean isEmpty() {
			return this.sessions.isEmpty();
		}
	}
}
