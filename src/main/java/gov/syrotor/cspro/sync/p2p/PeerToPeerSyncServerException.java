/*
 * Checked exception for peer-to-peer sync server failures, with constructors matching those of
 * Exception.
 */
package gov.syrotor.cspro.sync.p2p;

/**
 * Generic exception for peer-to-peer (wifi or bluetooth )sync errors. 
 */

public class PeerToPeerSyncServerException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable across builds.
	 */
	static final long serialVersionUID = 1282131013178143122L;

	public PeerToPeerSyncServerException() {
	}

	public PeerToPeerSyncServerException(String detailMessage) {
		super(detailMessage);
	}

	public PeerToPeerSyncServerException(Throwable throwable) {
		super(throwable);
	}

	public PeerToPeerSyncServerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
