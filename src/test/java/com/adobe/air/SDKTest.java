/*
 * Checks that SDK.getVersion returns one exact, fixed version string.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SDKTest {
    @Test
    public void givesTheVersion()
    {
	assertEquals("13.0.0.83", SDK.getVersion());
    }
}
