/*
 * Stand-in for the audio key SDK's L: its debug log, written to logcat.
 */
package drarivia.key.audio.sdk.log;

import android.util.Log;

public class L {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
