/*
 * Numeric codes for validation messages, grouped by hundreds: 100s for descriptor parsing and
 * structure, 200s for icon files, 300s for missing packaged files, 400s for signing certificates.
 * The descriptor validator puts them in Message.code.
 */
package com.adobe.air;

/**
 * Declared abstract so it cannot be instantiated directly; it holds only constants.
 */
abstract public class ErrorCodes {
    public static final int DESCRIPTOR_CANNOT_PARSE = 100;
    public static final int DESCRIPTOR_NAMESPACE_MISSING = 101;
    public static final int DESCRIPTOR_NAMESPACE_INVALID = 102;
    public static final int DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED = 103; // an attribute/element with an invalid name or one that appears more often than allowed 
    /**
     * Also used when the document has no root element and when a required attribute is absent.
     */
    public static final int DESCRIPTOR_ELEMENT_ATTRIBUTE_REQUIRED = 104;
    public static final int DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID = 105; // an invalid attribute/element value or attribute/element child value 
    public static final int DESCRIPTOR_ATTRIBUTE_COMBINATION_ILLEGAL = 106;
    public static final int DESCRIPTOR_ELEMENT_MIN_SIZE_GREATER_THAN_MAX_SIZE = 107;

    /**
     * The validator reports this for any exception while reading an icon, including a malformed
     * size in the element name.
     */
    public static final int ICON_FILE_CANNOT_OPEN = 200;
    public static final int ICON_SIZE_WRONG = 201;
    public static final int ICON_FORMAT_UNSUPPORTED = 202;

    public static final int FILE_MISSING_CANNOT_OPEN = 300;
    public static final int FILE_DESCRIPTOR_MISSING_CANNOT_OPEN = 301;
    public static final int FILE_ROOT_CONTENT_MISSING = 302;
    public static final int FILE_ICON_MISSING = 303;

    public static final int SIGNING_CERTIFICATE_FILE_MISSING_CANNOT_OPEN = 400;
    public static final int SIGNING_CERTIFICATE_MISSING = 401;
    public static final int SIGNING_CERTIFICATE_CHAIN_MISSING = 402;
    public static final int SIGNING_CREDENTIAL_MISSING = 403;
    public static final int SIGNING_CERTIFICATE_EXPIRED_NOT_VALID = 404;
}
