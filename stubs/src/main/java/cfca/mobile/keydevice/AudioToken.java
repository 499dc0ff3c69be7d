/*
 * Stand-in for the audio token library's AudioToken: its build switch. false: the key's native
 * library is looked for in the app's private "ftlib" folder, not among the app's own libraries.
 */
package cfca.mobile.keydevice;

public class AudioToken {
	public static final boolean TEST_AS_LOCAL_APP = false;
}
