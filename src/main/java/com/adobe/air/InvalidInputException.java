/*
 * Checked exception type with no members of its own.
 */
package com.adobe.air;

public class InvalidInputException extends Exception {
}
