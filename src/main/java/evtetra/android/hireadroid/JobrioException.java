/*
 * Carries the app's own failures as an unchecked exception, so methods such as initUrl and
 * SearchEngine.instanceOf throw it without declaring it.
 */
package evtetra.android.hireadroid;

/**
 * Unchecked failure of the app's own work: parsing, location lookup, reflection.
 */
public class JobrioException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JobrioException(String message) {
		super(message);
	}

	public JobrioException(Throwable cause) {
		super(cause);
	}

	public JobrioException(String message, Throwable cause) {
		super(message, cause);
	}
}
