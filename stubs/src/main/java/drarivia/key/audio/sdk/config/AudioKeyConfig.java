/*
 * Stand-in for the audio key SDK's AudioKeyConfig: the per-phone settings of the key's audio link.
 * There is no key device here and no settings file for one, so the defaults in the player and
 * comm classes stay as they are.
 */
package drarivia.key.audio.sdk.config;

import android.content.Context;

public class AudioKeyConfig {

	public static void loadProperties(Context context) {
	}

	public static void setProperties() {
	}
}
