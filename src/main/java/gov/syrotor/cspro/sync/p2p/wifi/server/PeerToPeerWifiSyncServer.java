/*
 * Starts and stops a Wi-Fi sync server made of a hotspot from WifiAccessPoint and the
 * WebServerService. The service is given the port, the file root and a Messenger for reporting
 * back. start turns the hotspot on before starting the service, and stop reverses that order.
 */
package gov.syrotor.cspro.sync.p2p.wifi.server;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncServer;
import gov.syrotor.cspro.sync.p2p.PeerToPeerSyncServerException;

public class PeerToPeerWifiSyncServer implements PeerToPeerSyncServer {

    private final String fileRoot;
    /**
     * Wraps the caller's Handler so that the service can send messages back to it.
     */
    private final Messenger fromServiceMessager;
    private final Context context;
    private WifiAccessPoint hotspot;

    public PeerToPeerWifiSyncServer(String fileRootDirectory, String networkName, String networkPassword, Context context, Handler messageHandler) {
        fileRoot = fileRootDirectory;
        // Only the application context is kept for starting and stopping the service, while the
        // hotspot gets the context as passed in.
        this.context = context.getApplicationContext();
        hotspot = new WifiAccessPoint(networkName, networkPassword, context);
        fromServiceMessager = new Messenger(messageHandler);
    }

    @Override
    public void start() throws PeerToPeerSyncServerException {
        // start the hotspot
        hotspot.on();

        Intent webServerServiceIntent = new Intent(context, WebServerService.class);
        // The port is fixed at 8080.
        webServerServiceIntent.putExtra(WebServerService.EXTRA_PORT, 8080);
        webServerServiceIntent.putExtra(WebServerService.EXTRA_ROOT_FILE_DIRECTORY, fileRoot);
        webServerServiceIntent.putExtra(WebServerService.EXTRA_MESSENGER, fromServiceMessager);
        context.startService(webServerServiceIntent);

    }

    @Override
    public void stop() throws PeerToPeerSyncServerException {
        // stop the service
        Intent webServerServiceIntent = new Intent(context, WebServerService.class);
        context.stopService(webServerServiceIntent);

        // stop the hotspot
        hotspot.off();
    }
}
