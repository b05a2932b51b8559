package com.bravivex.lib;

/**
 * Base of the prayer-time plugin. The times come from DSolatCalc; this class only gives the
 * plugin the CorePlugin hooks and the bitmap scaler.
 */
public class SolatTimeCore extends CorePlugin {

	/**
	 * The renderer argument is not stored by this class; CorePlugin's no-argument constructor
	 * runs.
	 */
	public SolatTimeCore(GLRenderer renderer) {
	}
}
