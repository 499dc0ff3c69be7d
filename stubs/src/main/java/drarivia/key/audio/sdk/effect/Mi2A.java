/*
 * Stand-in for the audio key SDK's Mi2A: on one maker's phones it changes the sound effect settings
 * for the key's audio link and restores them after. With no key device there is nothing to
 * change, so both do nothing.
 */
package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

public class Mi2A {

	public static void set(AudioManager audioManager) {
	}

	public static void restore() {
	}
}
