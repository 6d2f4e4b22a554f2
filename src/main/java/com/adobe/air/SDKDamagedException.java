/*
 * Checked exception type declaring no fields or constructors itself.
 */
package com.adobe.air;

public class SDKDamagedException extends Exception {
}
