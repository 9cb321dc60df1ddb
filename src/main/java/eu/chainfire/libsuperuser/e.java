package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Thread that reads a shell stream line by line until its end, logs
 * each line and optionally collects the lines into a list.
 */
public final class e extends Thread {
	private String a = null;
	private BufferedReader b = null;
	/**
	 * This reader thread fills the list, so the caller should read it only after the thread has
	 * ended.
	 */
	private List<String> c = null;
	private f d = null;

    /**
     * @param name         The name of the stream, used in the log output
     * @param inputStream  The actual InputStream we should read from
     * @param outputList   The List<String> we should put our output in, or null
     */
    public e(String name, InputStream inputStream, List<String> outputList) {

    	a = name;
        // Decodes with the platform default charset.
        b = new BufferedReader(new InputStreamReader(inputStream));
        c = outputList;
    }

    /**
     * Reads the stream until its end, then closes it.
     */
    @Override
    public final void run() {
    	// A read error ends the loop just like end of stream, and lines read before it stay in the
    	// list.
    	try {
			String line = b.readLine();
	    	while (line != null) {
				// Each line is logged under the output type as "[name] line".
				eu.chainfire.libsuperuser.a.c(String.format("[%s] %s", a, line));

    			if (c != null) {
					c.add(line);
				}

				if (d != null) {
				}

		    	line = b.readLine();
	    	}
		} catch (IOException e) {
			// nop
		}
		
    	// The reader is closed in every case, which also closes the wrapped stream.
    	try {
			b.close();
		} catch (IOException e) {
			// nop
		}
    }
}
