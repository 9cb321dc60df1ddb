package eu.chainfire.libsuperuser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a shell with commands on its stdin and tells from its output whether it runs as root.
 */
public class Shell {

	/** Commands whose output tells whether the shell runs as root. */
	public static final String[] availableTestCommands = {"id", "echo -EOC-"};

	/**
	 * Runs the shell and returns the lines of its stdout, or null when the shell can't start.
	 */
	public static List<String> run(String shell, String[] commands) {
		return run(shell, commands, null, null);
	}

	/**
	 * Runs the shell with the extra environment entries ("NAME=value"), writes the commands to its
	 * stdin, then waits for it to end. The lines of stderr are added to errors when it isn't null.
	 *
	 * @return The lines of stdout, or null when the shell can't start
	 */
	public static List<String> run(String shell, String[] commands, String[] environment, List<String> errors) {
		List<String> out = new ArrayList<String>();
		try {
			ProcessBuilder builder = new ProcessBuilder(shell);
			if (environment != null) {
				for (String entry : environment) {
					int idx = entry.indexOf('=');
					builder.environment().put(entry.substring(0, idx), entry.substring(idx + 1));
				}
			}
			Process process = builder.start();
			StreamGobbler stdout = new StreamGobbler("STDOUT", process.getInputStream(), out);
			StreamGobbler stderr = new StreamGobbler("STDERR", process.getErrorStream(), errors);
			stdout.start();
			stderr.start();

			OutputStream stdin = process.getOutputStream();
			for (String command : commands) {
				Debug.logCommand(command);
				stdin.write((command + "\n").getBytes("UTF-8"));
			}
			stdin.write("exit\n".getBytes("UTF-8"));
			stdin.close();

			process.waitFor();
			stdout.join();
			stderr.join();
		} catch (IOException ex) {
			return null;
		} catch (InterruptedException ex) {
			return null;
		}
		return out;
	}

	/** Tells from a shell's output of {@link #availableTestCommands} that it runs as root. */
	public static boolean parseAvailableResult(List<String> output) {
		if (output != null) {
			for (String line : output) {
				if (line.contains("uid=0")) {
					return true;
				}
			}
		}
		return false;
	}
}
