/* Stand-in for the screen settings of an outside flash player library (it can't be had here). */
package com.eabmobile.flash;

public class ScreenSettings {
	public static int screenWidth;
	public static int screenHeight;
}
