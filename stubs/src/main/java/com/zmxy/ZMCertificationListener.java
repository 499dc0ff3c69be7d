/*
 * Stand-in for the Zhima identity SDK's ZMCertificationListener: told when a face certification
 * ends.
 */
package com.zmxy;

public interface ZMCertificationListener {

	void onFinish(boolean isCanceled, boolean isPassed, int error);
}
