/*
 * Stand-in for the float menu UI library's FloatLogoMenu. The app keeps a field of this type but
 * never builds one (its float menu is a BaseFloatDailog), so there is no menu to hide or destroy.
 */
package com.sxca.floatmenu;

public class FloatLogoMenu {

	public void hide() {
	}

	public void destoryFloat() {
	}
}
