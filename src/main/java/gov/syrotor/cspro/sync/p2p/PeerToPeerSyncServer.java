/*
 * Contract for a peer-to-peer sync server that can be started and stopped.
 */
package gov.syrotor.cspro.sync.p2p;

public interface PeerToPeerSyncServer {
	public void start() throws PeerToPeerSyncServerException;
	public void stop() throws PeerToPeerSyncServerException;
}
