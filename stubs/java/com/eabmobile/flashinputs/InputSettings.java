/* Stand-in for the input settings of an outside flash player library (it can't be had here). */
package com.eabmobile.flashinputs;

public class InputSettings {
	public static int dpi;
}
