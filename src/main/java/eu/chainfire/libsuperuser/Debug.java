package eu.chainfire.libsuperuser;

import android.os.Looper;

/**
 * <p>
 * Debug message helpers for the library. A message is only built when the
 * internal debugging flag is set, its type passes the type mask and no
 * custom log handler is set.
 * </p>
 * <p>
 * This class is global for the entire library.
 * </p>
 */
public final class Debug {

	/** Used for internal debugging flag. */	
	private static boolean debug = false;
	/** Which message types are let through. */
	private static int logTypes = 0xFFFF;
	/** Custom log handler. While set, no message is built here. */
	private static OnLogListener logListener = null;

	/** Combined with the debugging flag in {@link #getDebug()}. */
	private static boolean debugAllowed = true; 

	/**
	 * Builds a debug message tagged with the library name and the
	 * passed type tag.
	 * 
	 * @param msgType The message type bit
	 * @param typeTag Short tag for the message type
	 * @param message The message to log
	 */
	private static void log(int msgType, String typeTag, String message) {
		// Every bit of msgType must be set in the mask; the default mask 0xFFFF lets the types 1,
		// 2 and 4 through. message must not be null once these checks pass.
		if (debug && ((logTypes & msgType) == msgType) && (logListener == null)) {
			// A space is inserted unless the message starts with "[" or a space, so "x" becomes
			// "[libsuperuser][G] x".
			new StringBuilder("[libsuperuser][").append(typeTag).append("]")
					.append(!message.startsWith("[") && !message.startsWith(" ") ? " " : "").append(message);
		}
	}

	/**
	 * General messages.
	 */
	public static void log(String message) {
		// Types use distinct bits (1, 2, 4) so the mask can enable each one separately.
		log(1, "G", message);		
	}

	/**
	 * Command-related messages.
	 */
	public static void logCommand(String message) {
		log(2, "C", message);		
	}

	/**
	 * STDOUT and STDERR output.
	 */
	public static void logOutput(String message) {
		log(4, "O", message);		
	}
	
	/**
	 * @return The internal debugging flag. Use this for conditional expensive code debugging.
	 */
	public static boolean getDebug() {
		return debug && debugAllowed;
	}

	/**
	 * Tells whether or not the current thread is the main thread
	 * @return True, if the current thread is the main thread
	 */
	public static boolean onMainThread() {
		// Threads without a looper get null from myLooper() and are never reported as the main
		// thread.
		return (Looper.myLooper() != null) && (Looper.myLooper() == Looper.getMainLooper());
	}
}
