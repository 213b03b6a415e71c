package gov.syrotor.cspro.sync;

/**
 * A sync operation that failed; the message is shown to the user.
 */
public class SyncException extends Exception {

	private static final long serialVersionUID = 1L;

	public SyncException(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying error for logs while the message stays user text.
	 */
	public SyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
