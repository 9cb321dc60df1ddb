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
public final class StreamGobbler extends Thread {
	private String streamName = null;
	private BufferedReader reader = null;
	/**
	 * This reader thread fills the list, so the caller should read it only after the thread has
	 * ended.
	 */
	private List<String> outputList = null;
	private OnLineListener lineListener = null;

    /**
     * @param name         The name of the stream, used in the log output
     * @param inputStream  The actual InputStream we should read from
     * @param outputList   The List<String> we should put our output in, or null
     */
    public StreamGobbler(String name, InputStream inputStream, List<String> outputList) {

    	streamName = name;
        // Decodes with the platform default charset.
        reader = new BufferedReader(new InputStreamReader(inputStream));
        this.outputList = outputList;
    }

    /**
     * Reads the stream until its end, then closes it.
     */
    @Override
    public final void run() {
    	// A read error ends the loop just like end of stream, and lines read before it stay in the
    	// list.
    	try {
			String line = reader.readLine();
	    	while (line != null) {
				// Each line is logged under the output type as "[name] line".
				Debug.logOutput(String.format("[%s] %s", streamName, line));

    			if (outputList != null) {
					outputList.add(line);
				}

				if (lineListener != null) {
				}

		    	line = reader.readLine();
	    	}
		} catch (IOException e) {
			// nop
		}
		
    	// The reader is closed in every case, which also closes the wrapped stream.
    	try {
			reader.close();
		} catch (IOException e) {
			// nop
		}
    }
}
