/*
 * Stand-in for the audio key SDK's Mi3: on one maker's phones it changes the sound effect settings
 * for the key's audio link and restores them after. With no key device there is nothing to
 * change, so both do nothing.
 */
package drarivia.key.audio.sdk.effect;

public class Mi3 {

	public static void set() {
	}

	public static void restore() {
	}
}
