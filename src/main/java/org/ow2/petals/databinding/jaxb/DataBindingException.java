package org.ow2.petals.databinding.jaxb;

/**
 * Raised when a service description can't be built, or when a message can't be
 * marshalled or unmarshalled.
 */
public class DataBindingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the failure description
	 */
	public DataBindingException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            the failure description
	 * @param cause
	 *            the original failure
	 */
	public DataBindingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 *            the original failure
	 */
	public DataBindingException(Throwable cause) {
		super(cause);
	}
}
