package net.renroren.whatstasker;

import java.util.List;

/**
 * The lines that a root shell command wrote to stdout and stderr.
 */
public class ShellResult {
	public final List<String> out;
	public final List<String> err;

	public ShellResult(List<String> out, List<String> err) {
		this.out = out;
		this.err = err;
	}
}
