package net.renroren.whatstasker;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * An id made once per install and kept in the plug-in's files.
 */
public final class InstallationId {
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * @return The installation id, or null when it can't be read or written
	 */
	public static synchronized String getInstallationId(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists() && !WhatsTaskerUtils.writeFile(installation.getPath(), UUID.randomUUID().toString())) {
				return null;
			}
			RandomAccessFile in = new RandomAccessFile(installation, "r");
			try {
				byte[] bytes = new byte[(int) in.length()];
				in.readFully(bytes);
				return new String(bytes, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
