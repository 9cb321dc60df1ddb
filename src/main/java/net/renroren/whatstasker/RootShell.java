package net.renroren.whatstasker;

import java.util.ArrayList;
import java.util.List;

import eu.chainfire.libsuperuser.Shell;

/**
 * Runs commands through su.
 */
public final class RootShell {

	public static ShellResult executeAsRoot(String command) {
		return executeAsRoot(command, null);
	}

	/**
	 * Runs the command as root with the extra environment entries ("NAME=value"). When su can't
	 * start, stderr holds a line that says so.
	 */
	public static ShellResult executeAsRoot(String command, String[] environment) {
		List<String> err = new ArrayList<String>();
		List<String> out = Shell.run("su", new String[]{command}, environment, err);
		if (out == null) {
			err.add("su could not be started");
		}
		return new ShellResult(out, err);
	}
}
