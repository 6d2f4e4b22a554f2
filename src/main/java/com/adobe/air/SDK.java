package com.adobe.air;

/**
 * Offers a static method returning the version of the SDK for the AIR runtime.
 */
public class SDK {
	public static String getVersion() {
		// Hard-coded literal, so every call returns the same non-null string.
		return "13.0.0.83";
	}
}
