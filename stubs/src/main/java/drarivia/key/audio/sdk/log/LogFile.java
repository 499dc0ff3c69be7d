/*
 * Stand-in for the audio key SDK's LogFile: writes bytes to a file. It is called from a static
 * initializer, so it never throws.
 */
package drarivia.key.audio.sdk.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogFile {

	/**
	 * @return true when the file was written; false when it could not be (e.g. no storage access)
	 */
	public static boolean write(File file, byte[] data, int off, int len) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data, off, len);
			return true;
		} catch (IOException | RuntimeException e) {
			// SecurityException where storage access is denied.
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
