/*
 * Stand-in for the China UMS unified payment plugin's UnifyPayListener: told when a payment ends.
 */
package com.chinaums.pppay.unify;

public interface UnifyPayListener {

	void onResult(String resultCode, String resultInfo);
}
