/*
 * Stand-in for the audio key SDK's HuaWeiMT7: on one maker's phones it changes the sound effect settings
 * for the key's audio link and restores them after. With no key device there is nothing to
 * change, so both do nothing.
 */
package drarivia.key.audio.sdk.effect;

import android.content.Context;

public class HuaWeiMT7 {

	public static void set(Context context) {
	}

	public static void restore() {
	}
}
