/*
 * Builds and runs a small HTTP server that exposes file metadata, file, folder and session
 * endpoints for peer-to-peer sync. The constructor wires response interceptors and a URL-pattern
 * registry into one HttpService and passes it to a RequestListenerThread, which startServer
 * launches. That thread owns the listening socket and hands each accepted connection to its own
 * WorkerThread. The worker keeps serving requests on the connection until the connection closes or
 * times out. stopServer interrupts the listener and closes its socket, and failures along the way
 * are forwarded to the optional Messenger.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.content.Context;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncMessage;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer extends Thread {
	
	private static final String TAG = "WebServer";
	private RequestListenerThread requestHandlerThread = null;

	/**
	 * Only builds the pipeline; nothing listens until startServer is called.
	 */
	public WebServer(final int port, final String fileRoot, final Context context, final Messenger listener)
	{
		// These interceptors add date, server, content and connection headers to every response
		// the handlers produce.
		BasicHttpProcessor httpproc = new BasicHttpProcessor();
		httpproc.addInterceptor(new ResponseDate());
		httpproc.addInterceptor(new ResponseServer());
		httpproc.addInterceptor(new ResponseContent());
		httpproc.addInterceptor(new ResponseConnControl());
		
		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		
		// Each handler gets its own URL root so it can strip that root from request paths, and
		// every handler gets the same listener for progress messages.
		final String filedataUrlRoot = "/api/0.1/filemetadata";
		registry.register(filedataUrlRoot + "/*", new FileMetadataHandler(fileRoot, filedataUrlRoot, listener));
		
		final String fileUrlRoot = "/api/0.1/file";
		registry.register(fileUrlRoot + "/*", new FileHandler(fileRoot, fileUrlRoot, listener));
		
		final String folderUrlRoot = "/api/0.1/folder";
		registry.register(folderUrlRoot + "/*", new FolderHandler(fileRoot, folderUrlRoot, listener));
		
		final String sessionUrlRoot = "/api/0.1/session";
		final SessionHandler sessionHandler = new SessionHandler(sessionUrlRoot, listener);
		// Registered twice so that POST to the bare root and DELETE on root/id both reach this one
		// instance and its session map.
		registry.register(sessionUrlRoot, sessionHandler);
		registry.register(sessionUrlRoot + "/*", sessionHandler);
 
        final HttpService httpService = new HttpService(httpproc,
            new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        httpService.setHandlerResolver(registry);
        this.requestHandlerThread = new RequestListenerThread(port, httpService, listener);
        // A non-daemon listener keeps the process alive while serving, whereas each worker thread
        // below is a daemon.
        this.requestHandlerThread.setDaemon(false);
	}
	
	/**
	 * Thread.start throws IllegalThreadStateException on a second call, so each WebServer can be
	 * started once.
	 */
	public synchronized void startServer() {
		this.requestHandlerThread.start();
	}
	
	/**
	 * Interrupting before closing matters: closing the socket makes the blocked accept throw, and
	 * the listener then finds the interrupt and exits without reporting an error. Workers already
	 * serving connections are not stopped here.
	 */
	public synchronized void stopServer() {
		Log.d(TAG, "Stopping server");
		
		if (this.requestHandlerThread != null) {
			this.requestHandlerThread.interrupt();
			try {
				// serverSocket stays null until the listener thread has bound it.
				if (this.requestHandlerThread.serverSocket != null) {
					this.requestHandlerThread.serverSocket.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Error closing server socket.", e);
			}
		}
	}

    /**
     * Accept loop on its own thread; serverSocket is public so stopServer can close it from
     * another thread.
     */
    static class RequestListenerThread extends Thread {
        private final HttpService httpService;
        private final int port;
        private final Messenger listener;
        public ServerSocket serverSocket = null;

        public RequestListenerThread(int port, HttpService httpService, Messenger listener) {
        	this.httpService = httpService;
        	this.listener = listener;
        	this.port = port;
        }

        @Override
		public void run() {
			try {
				// Binding happens on this thread, so a port already in use reaches the listener as
				// an error message rather than the caller of startServer.
				this.serverSocket = new ServerSocket(this.port);
				this.serverSocket.setReuseAddress(true);
			} catch (IOException e) {
				Log.e(TAG, "I/O error binding socket. Aborting server.", e);
				try {
					if (listener != null) {
						listener.send(PeerToPeerSyncMessage.createError(e));
					}
				} catch (RemoteException e2) {
					Log.e(TAG, "Error forwarding exception to listener", e2);
				}
				return;
			}
    		
    		Log.d(TAG, "Listening on port " + this.serverSocket.getLocalPort());
            // Thread.interrupted clears the interrupt flag as it reads it.
            while (!Thread.interrupted()) {
                try {
                	// Set up HTTP connection
                    Socket socket = this.serverSocket.accept();
                    DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                    conn.bind(socket, new BasicHttpParams());
                    // A connection left idle for 30 seconds makes the worker's read throw
                    // SocketTimeoutException, which ends that worker quietly.
                    conn.setSocketTimeout(30 * 1000);
                    // Start worker thread
                    Thread t = new WorkerThread(httpService, conn, listener);
                    t.setDaemon(true);
                    t.start();
                } catch (InterruptedIOException ex) {
                    break;
                } catch (IOException e) {
                	// After stopServer closes the socket, this check finds its interrupt and the
                	// loop ends silently. Any other I/O failure is logged and sent to the
                	// listener, and in both cases the server stops accepting.
                	if (!Thread.interrupted()) {
                		Log.e(TAG, "I/O error initialising connection thread. Aborting server.", e);
                		try {
                			if (listener != null) {
                				listener.send(PeerToPeerSyncMessage.createError(e));
                			}
                		} catch (RemoteException e2) {
                			Log.e(TAG, "Error forwarding exception to listener.", e2);
                		}
                	}
                    break;
                }
            }
        }
    }

    /**
     * Serves the requests on one connection one after another, so keep-alive clients reuse it, and
     * the HttpContext made in run is shared by those requests.
     */
    static class WorkerThread extends Thread {
        private final HttpService httpservice;
        private final HttpServerConnection conn;
        private final Messenger listener;

        public WorkerThread(
                final HttpService httpservice, 
                final HttpServerConnection conn,
                final Messenger listener) {
            super();
            this.httpservice = httpservice;
            this.conn = conn;
            this.listener = listener;
        }

        @Override
        public void run() {
            HttpContext context = new BasicHttpContext(null);
            try {
                while (!Thread.interrupted() && this.conn.isOpen()) {
                    this.httpservice.handleRequest(this.conn, context);
                }
            } catch (ConnectionClosedException ex) {
            } catch (SocketTimeoutException e) {
            	// ignore timeout
            } catch (Exception ex) {
                // A client closing the connection or going idle ends the worker unreported, but
                // any other failure, including one thrown by a handler, is logged and sent to the
                // listener as an error.
                Log.e(TAG, "Exception handling request", ex);
                try {
                	if (this.listener != null) {
    					this.listener.send(PeerToPeerSyncMessage.createError(ex));
    				}
    			} catch (RemoteException e) {
    				 Log.e(TAG, "Error forwarding exception to listener", e);
    			}
            } finally {
                try {
					// The connection is shut down whatever ended the loop.
					this.conn.shutdown();
				} catch (IOException e) {
					; // ignore
				}
            }
        }
    }
}
