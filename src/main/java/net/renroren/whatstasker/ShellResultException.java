package net.renroren.whatstasker;

/**
 * Unchecked, so callers need not declare it. It carries only an optional detail message.
 */
public class ShellResultException extends RuntimeException {
	private static final long serialVersionUID = 660843898138510283L;

	public ShellResultException() {
		super();
	}

	public ShellResultException(String detailMessage) {
		super(detailMessage);
	}
}
