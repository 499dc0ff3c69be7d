/*
 * Stand-in for the liveness engine's DetectionConfig: the engine settings, built with the defaults.
 */
package com.megvii.livenessdetection;

public class DetectionConfig {

	private DetectionConfig() {
	}

	public static class Builder {

		public DetectionConfig build() {
			return new DetectionConfig();
		}
	}
}
