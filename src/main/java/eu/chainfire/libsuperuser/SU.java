package eu.chainfire.libsuperuser;

public class SU {

	/** Checks through {@link Shell} whether su can be used. */
	public static boolean available() {
		return Shell.parseAvailableResult(Shell.run("su", Shell.availableTestCommands));
	}

	/** Tells whether a command line runs the su binary, ignoring its path and arguments. */
	public static boolean isSU(String command) {
		// Only the word before the first space, after its last slash, is compared:
		// "/system/xbin/su -c id" matches, "sudo" does not.
		int idx = command.indexOf(' ');
		if (idx >= 0) command = command.substring(0, idx); 
		idx = command.lastIndexOf('/');
		if (idx >= 0) command = command.substring(idx + 1);
		return command.equals("su");
	}

	private static String[] b_2 = {null, null};
	private static Boolean a = null;
}
