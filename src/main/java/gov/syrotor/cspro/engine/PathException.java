package gov.syrotor.cspro.engine;

/**
 * A path that can't be resolved, such as one that climbs above its root.
 */
public class PathException extends Exception {

	private static final long serialVersionUID = 1L;

	public PathException(String message) {
		super(message);
	}
}
