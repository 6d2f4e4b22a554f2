/*
 * Holds one validation message: its code, its type and, optionally, a file position and identifier
 * strings. The shorter constructors store a null file and -1 for line and column to mean no
 * position.
 */
package com.adobe.air;

public final class Message {
    public static final String ERROR = "ERROR";

    public final int code;
    public final String type;
    public final String file;
    public final int line;
    public final int column;
    /**
     * Kept as the array passed in; identifies the element or attribute path, or the file, the
     * message concerns.
     */
    public final String[] identifiers;

    public Message(int code, String type, String file, int line, int column, String[] identifiers)
    {
	this.code = code;
	this.type = type;
	this.file = file;
	this.line = line;
	this.column = column;
	this.identifiers = identifiers;
    }

    public Message(int code, String type)
    {
	this(code, type, null);
    }

    public Message(int code, String type, String[] identifiers) 
    {
	this.code = code;
	this.type = type;
	file = null;
	line = -1;
	column = -1;
	this.identifiers = identifiers;
    }
}
