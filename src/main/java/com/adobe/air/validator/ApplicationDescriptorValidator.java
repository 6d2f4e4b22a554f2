/*
 * Validates an application descriptor during a SAX parse against a tree of ElementInfo nodes that
 * a subclass returns from getRootElementInfo. startElement moves down the tree, counting each
 * child against maxOccurs and checking attributes; characters gathers text. endElement checks leaf
 * text through validateElement and children against minOccurs, then moves back up. An unexpected
 * element puts the handler into an error state that skips its whole subtree. Helpers check values,
 * referenced files in the sources map and PNG icon sizes. Set descriptor, listener and sources
 * before parsing.
 */
package com.adobe.air.validator;

import com.adobe.air.ErrorCodes;
import com.adobe.air.Listener;
import com.adobe.air.Message;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
 * This SAX ContentHandler delivers validation messages for an application descriptor XML file.
 *
 * The ContentHandler's methods may be called only in the order defined by the ContentHandler interface.
 */
public abstract class ApplicationDescriptorValidator extends DefaultHandler {
    /* 
     * The elements and attributes
     */
    abstract static class NodeInfo {
	/**
	 * The name is the element's local name or the attribute name, and it is also the key in the
	 * parent's maps.
	 */
	protected NodeInfo(String name)
	{
	    this.name = name;
	}

	/**
	 * Compares by name only; count is ignored.
	 */
	public boolean equal(Object object)
	{
	    if (!(object instanceof NodeInfo)) {
		return false;
	    }
	    return (((NodeInfo) object).name.equals(name));
	}

	public int hashCode()
	{
	    return name.hashCode();
	}

	public String name;
	/**
	 * Occurrences seen under the current parent; startElement resets the children's counts, and
	 * the attributes' counts, each time it enters an element, so a repeated parent starts fresh.
	 */
	public int count;	
    }

    /**
     * A required attribute whose count is still zero after the element's attributes are read is
     * reported as required.
     */
    static final class AttributeInfo extends NodeInfo {
	public AttributeInfo(String name, 
			     boolean required) 
	{
	    super(name);

	    this.required = required;
	}

	public boolean required;
    }

    /**
     * maxOccurs is checked as each occurrence starts, with -1 meaning no limit; minOccurs is
     * checked when the parent element ends.
     */
    static final class ElementInfo extends NodeInfo {
	public ElementInfo(String name,
			   int minOccurs,
			   int maxOccurs) 
	{
	    super(name);

	    this.minOccurs = minOccurs;
	    this.maxOccurs = maxOccurs;
	}

	/**
	 * Keyed by name, so adding a second attribute with the same name replaces the first.
	 */
	public void addAttribute(AttributeInfo attributeInfo) 
	{
	    attributes.put(attributeInfo.name, attributeInfo);
	}

	/**
	 * Sets the back-link that getElementPath and endElement use to climb the tree; a child with an
	 * existing name replaces the earlier one.
	 */
	public void addChild(ElementInfo elementInfo)
	{
	    elementInfo.parent = this;

	    children.put(elementInfo.name, elementInfo);
	}

	public AttributeInfo getAttribute(String name) 
	{
	    return (AttributeInfo) attributes.get(name);
	}

	/**
	 * Read-only views over HashMap values, so iteration order, and thus the order of some errors,
	 * is unspecified.
	 */
	public Collection getAttributes()
	{
	    return Collections.unmodifiableCollection(attributes.values());
	}

	public ElementInfo getChild(String name)
	{
	    return (ElementInfo) children.get(name);
	}

	public Collection getChildren()
	{
	    return Collections.unmodifiableCollection(children.values());
	}

	public ElementInfo getParent()
	{
	    return parent;
	}

	/**
	 * An element with children is a container: non-blank text in it is an error, and
	 * validateElement is not called for it.
	 */
	public boolean hasChildren()
	{
	    return (!children.isEmpty());
	}

	public int minOccurs;
	public int maxOccurs;

	/**
	 * Null only for the root node.
	 */
	private ElementInfo parent;
	private Map children = new HashMap();
	private Map attributes = new HashMap();
    }

    static private final String NAME_PATTERN =
	"[^\\*\"/:<>\\?\\\\|\\. ]|[^\\*\"/:<>\\?\\\\| ][^\\*\"/:<>\\?\\\\|]*[^\\*\"/:<>\\?\\\\|\\. ]";
    /**
     * Used with String.matches, so the whole value must be 1 to 212 letters, digits, hyphens or
     * dots; "com.example.App-1" passes.
     */
    static private final String APP_ID_PATTERN = "[A-Za-z0-9\\-\\.]{1,212}";
    /**
     * Like NAME_PATTERN except that slashes are allowed after the first character, so "docs/app"
     * matches while "/docs" does not.
     */
    static private final String FOLDER_TYPE_PATTERN = 
	"[^\\*\"/:<>\\?\\\\|\\. ]|[^\\*\"/:<>\\?\\\\| ][^\\*\":<>\\?\\\\|]*[^\\*\":<>\\?\\\\|\\. ]";
    /**
     * Starts with a letter, then up to 38 letters, digits or dots; validateFileTypeName adds
     * further checks on dots.
     */
    static private final String FILE_TYPE_NAME_PATTERN = "[A-Za-z][A-Za-z0-9\\.]{0,38}";
    static private final String EXTENSION_PATTERN = "[A-Za-z0-9]{1,38}";

    private Listener listener;
    private Locator locator;
    private File descriptor;
    private Map sources;

    /**
     * Node for the element being parsed; null before the root starts. It does not move while in
     * the error state.
     */
    private ElementInfo currentElementInfo;
    /**
     * Cleared at each element start, so it holds whole text only for leaf elements, which are the
     * only ones whose text is validated.
     */
    private StringBuffer content = new StringBuffer(); 
    private boolean hasRootElement = false;
    private boolean inErrorState = false;
    /**
     * Counts nesting inside the element that caused an error: set to 0 there, then incremented by
     * that start, so the matching end brings it back to 0.
     */
    private int errorElementLevel;

    /*
     * The descriptor's possible values of "systemChrome" attribute
     */
    protected static final String SYSTEM_CHROME_NONE = "none";
    protected static final String SYSTEM_CHROME_STANDARD = "standard";

    /**
     * Climbs parent links from currentElementInfo and prepends each name, giving "root.a.b" for
     * the element b; empty when no element is current.
     */
    private String getElementPath()
    {
	StringBuffer pathBuffer = new StringBuffer();
	ElementInfo elementInfo = currentElementInfo;
	
	while (elementInfo != null) {
	    pathBuffer.insert(0, elementInfo.name);
	    elementInfo = elementInfo.parent;
	    if (elementInfo != null) {
		pathBuffer.insert(0, ".");
	    }
	}
	return pathBuffer.toString();		
    }
    
    protected abstract ElementInfo getRootElementInfo();
    /**
     * The path has the form "root.a@attr". Returning false from this or validateElement reports
     * the value as invalid.
     */
    protected abstract boolean validateAttribute(String attribute, String value);
    /**
     * Receives the dotted path and the untrimmed text of a leaf element.
     */
    protected abstract boolean validateElement(String element, String value);

    // Method for Icon Validation
    private static final int SIGNATURE_IHDR_LENGTH = 33;

    /**
     * Reads four bytes big-endian: bytes 00 00 01 00 give 256. The first byte is not masked, so
     * its sign carries into the result.
     */
    private static int bytesToInt(byte[] bytes, int off)
    {
	int value = bytes[off];
	
	value <<= 8;
	value += bytes[off + 1] & 0xff;

	value <<= 8;
	value += bytes[off + 2] & 0xff;

	value <<= 8;
	value += bytes[off + 3] & 0xff;
			
	return value;
    }
       
    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a };
    
    // The offset of the width field in the IHDR header
    private static final int WIDTH_FIELD_OFFSET = 16;
    
    // The offset of the height field in the IHDR header
    private static final int HEIGHT_FIELD_OFFSET = 20;
    
    /**
     * Reads the start of the file. A short read or a signature mismatch reports an unsupported
     * format. Otherwise the width and height fields are compared with dimensionStr, and a mismatch
     * reports a wrong size. Any exception reports that the file cannot be opened, and close
     * failures are ignored.
     */
    private void validateIconFile(File file, String dimensionStr, String filePath)
    {
	FileInputStream fis = null;

	try {
	    fis = new FileInputStream(file);

	    // Read the signature and the IHDR preamble
	    byte[] pngHeader = new byte[SIGNATURE_IHDR_LENGTH];

	    if (fis.read(pngHeader) != SIGNATURE_IHDR_LENGTH) {
		dispatchError(ErrorCodes.ICON_FORMAT_UNSUPPORTED, new String[] { filePath });
		return;
	    }

	    // If we can't find the PNG signature return
	    for (int i = 0; i < PNG_SIGNATURE.length; i++) {
		if (pngHeader[i] != PNG_SIGNATURE[i]) {
		    dispatchError(ErrorCodes.ICON_FORMAT_UNSUPPORTED, new String[] { filePath });
		    return;
		}
	    }

	    // dimensionStr has the form "WxH", so "32x32" gives width 32 and height 32.
	    String[] dimension = dimensionStr.split("x");
		
	    int iconWidth = Integer.parseInt(dimension[0]);
	    int iconHeight = Integer.parseInt(dimension[1]);
	    
	    int fileWidth = bytesToInt(pngHeader, WIDTH_FIELD_OFFSET);
	    int fileHeight = bytesToInt(pngHeader, HEIGHT_FIELD_OFFSET);
	    
	    if (fileWidth != iconWidth || fileHeight != iconHeight) {
		dispatchError(ErrorCodes.ICON_SIZE_WRONG, new String[] { filePath });		
	    }
	} catch (Exception e) {
	    dispatchError(ErrorCodes.ICON_FILE_CANNOT_OPEN, new String[] { filePath });
	} finally {
	    try {
		if (fis != null) {
		    fis.close();
		}
	    } catch (Exception e) {
		return;
	    }
	}
    }
    
    /*
     * SAX ContentHandler
     */

    public final void characters(char[] ch, int start, int length) throws SAXException
    {
	// Text arrives in chunks; whitespace-only text inside a container is allowed, but each
	// non-blank chunk there reports its own error.
	if (!inErrorState) {
	    content.append(ch, start, length);
	    String newContent = new String(ch, start, length).trim();
	    if (currentElementInfo.hasChildren() && newContent.length() != 0) {
		// Only log an error if new content is not empty
		dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID, new String[] { getElementPath() });
	    }
	}
    }

    public final void endDocument() throws SAXException
    {
	// Reached when the root element never matched, for example an empty or wrongly named root.
	if (!hasRootElement) {
	    dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_REQUIRED, 
			  new String[] { getRootElementInfo().name });
	}
    }

    public final void endElement(String uri, String localName, String qName) throws SAXException
    {
	// Decremented before the check below, so the element that caused the error leaves the error
	// state at its own end.
	errorElementLevel--;

	if (!inErrorState) {
	    String elementPath = getElementPath();
	    String elementContent = content.toString();

	    // Runs before currentElementInfo moves up, so the path and the node are still this
	    // element's.
	    if (!currentElementInfo.hasChildren() && !validateElement(elementPath, elementContent)) {
		dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID, new String[] { elementPath });
	    }

	    Collection allowableElements = currentElementInfo.getChildren();
	    Iterator it = allowableElements.iterator();

	    while (it.hasNext()) {
		ElementInfo elementInfo = (ElementInfo) it.next();

		// Counts are trustworthy here because startElement zeroed them when this element began.
		if (elementInfo.count < elementInfo.minOccurs) {
		    dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_REQUIRED, 
				  new String[] { elementPath + "." + elementInfo.name });
		}
	    }

	    currentElementInfo = currentElementInfo.parent;
	} 

	// Until the error element closes, all elements inside it are ignored and the tree position
	// stays at its parent.
	if (inErrorState && errorElementLevel == 0) {
	    inErrorState = false;
	}
    }

    public final void setDocumentLocator(Locator locator)
    {
	this.locator = locator;
    }

    public final void setDescriptor(File descriptor) 
    {
	this.descriptor = descriptor;
    }

    public final void setListener(Listener listener)
    {
	this.listener = listener;
    }

    public final void setSources(Map sources)
    {
	this.sources = sources;
    }

    public final void startDocument() throws SAXException
    {
    }

    /**
     * Children are looked up by local name; the namespace uri is not consulted. An unknown child,
     * or one past maxOccurs, is reported and skipped with its subtree.
     */
    public final void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException
    {
	String elementPath = null;

	if (!inErrorState) {
	    elementPath = getElementPath();

	    if (currentElementInfo == null) {
		ElementInfo rootElementInfo = getRootElementInfo();

		if (!rootElementInfo.name.equals(localName)) {
		    dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, new String[] { localName });
		    inErrorState = true;
		    errorElementLevel = 0;
		} else {
		    currentElementInfo = rootElementInfo;
		    hasRootElement = true;
		}
	    } else {
		ElementInfo elementInfo = currentElementInfo.getChild(localName);
		
		if (elementInfo != null) {
		    // Incremented before the limit test: with maxOccurs 1, the second occurrence makes
		    // count 2 and is rejected.
		    elementInfo.count++;

		    if (elementInfo.maxOccurs != -1 && elementInfo.count > elementInfo.maxOccurs) {
			dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, 
				      new String[] { elementPath + "." + localName });
			inErrorState = true;
			errorElementLevel = 0;
		    } else {
			currentElementInfo = elementInfo;
		    } 
		} else {
		    dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, 
				  new String[] { elementPath + "." + localName });
		    inErrorState = true;
		    errorElementLevel = 0;
		}
	    }
	}

	if (!inErrorState) {
	    // Attribute counts are reset and required attributes checked whenever the element carries
	    // or declares an attribute.
	    if (attributes.getLength() > 0 || !currentElementInfo.getAttributes().isEmpty()) {
		Collection allowableAttributes = currentElementInfo.getAttributes();
		Iterator it = allowableAttributes.iterator();

		while (it.hasNext()) {
		    NodeInfo nodeInfo = (NodeInfo) it.next();

		    nodeInfo.count = 0;
		}

		elementPath = getElementPath();

		for (int i = 0; i < attributes.getLength(); i++) {
		    String attributeName = attributes.getLocalName(i);
		    String attributePath = elementPath + "@" + attributeName;

		    AttributeInfo attributeInfo = currentElementInfo.getAttribute(attributeName);

		    if (attributeInfo != null) {
			attributeInfo.count++;

			if (!validateAttribute(attributePath, attributes.getValue(i))) {
			    dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID, 
					  new String[] { attributePath });
			}
		    } else {
			// Attributes not declared on the element are reported but do not start the error
			// state.
			dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_UNEXPECTED, 
				      new String[] { attributePath });
		    }
		}

		it = allowableAttributes.iterator();

		while (it.hasNext()) {
		    AttributeInfo attributeInfo = (AttributeInfo) it.next();

		    if (attributeInfo.required && attributeInfo.count == 0) {
			dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_REQUIRED, 
				      new String[] { elementPath + "@" + attributeInfo.name });
		    }
		}
	    }

	    // Zeroes this element's child counts, since the ElementInfo nodes are shared by every
	    // occurrence of the element.
	    Collection allowableElements = currentElementInfo.getChildren();
	    Iterator it = allowableElements.iterator();
	    
	    while (it.hasNext()) {
		NodeInfo nodeInfo = (NodeInfo) it.next();
		
		nodeInfo.count = 0;
	    }
	    
	    content.setLength(0);
	}
    
	// Runs in every case, including the element that just caused an error, whose level becomes 1.
	errorElementLevel++;
    }
    
    /*
     * Validation helpers
     */

    protected void dispatchError(int code, String[] identifiers)
    {
	// Nothing is reported without a listener; with one, descriptor and locator must be set because
	// both are read here.
	if (listener != null) {
	    Message message = 
		new Message(code, 
			    Message.ERROR, 
			    descriptor.getPath(), 
			    locator.getLineNumber(), 
			    locator.getColumnNumber(), 
			    identifiers);
	    listener.message(message);
	}
    }

    protected URI validateUri(String uri)
    {
	// Relative values resolve under app:/, so "icons/a.png" becomes app:/icons/a.png. A value with
	// another scheme, an opaque one such as "app:a.png" or a syntax error is reported and yields
	// null.
	URI APP_RESOURCE_URI = URI.create("app:/");
	// Trimmed first, so surrounding whitespace is accepted.
	String uriValue = uri.trim();
	URI ret = null;

	try {
	    ret = APP_RESOURCE_URI.resolve(uriValue);
	} catch (IllegalArgumentException e) {
	    ret = null;
	}
	
	if (ret == null || 
	    !ret.getScheme().equals(APP_RESOURCE_URI.getScheme()) || ret.isOpaque()) {
	    dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID, new String[] { getElementPath() });
	    ret = null;
	}

	return ret;
    }

    protected void validateRootContent(String uri)
    {
	// An invalid value has already been reported by validateUri, so this only returns.
	URI validatedURI = validateUri(uri);

	if (validatedURI == null) {
	    return;
	}

	// Drops the leading slash, so "app:/dir/main.html" is looked up in sources as "dir/main.html".
	String resourceURI = validatedURI.getPath().substring(1);
	
	if (!sources.containsKey(resourceURI)) {
	    dispatchError(ErrorCodes.FILE_ROOT_CONTENT_MISSING, 
			  new String[] { uri.trim() });
	}
    }

    protected void validateImage(String uri)
    {
	URI validatedURI = validateUri(uri);

	if (validatedURI == null) {
	    return;
	}

	String resourceURI = validatedURI.getPath().substring(1);
	
	if (!sources.containsKey(resourceURI)) {
	    dispatchError(ErrorCodes.FILE_ICON_MISSING, 
			  new String[] { uri.trim() });
	    return;
	}
	
	File file = (File) sources.get(resourceURI);
	
	// Must run while the image element is current: a name such as "image32x32" yields "32x32"
	// after its first five characters.
	String dimensionStr = currentElementInfo.name.substring(5);
	
	validateIconFile(file, dimensionStr, uri.trim());
    }

    protected static boolean validateName(String name)
    {
	return name.matches(NAME_PATTERN);
    }

    protected static boolean validateAppId(String appId)
    {
	return appId.matches(APP_ID_PATTERN);
    }

    protected static boolean validateSystemChrome(String systemChrome)
    {
	return systemChrome.equals(SYSTEM_CHROME_NONE) || systemChrome.equals(SYSTEM_CHROME_STANDARD);
    }

    protected static boolean validateFolderType(String folderValue)
    {
	return folderValue.matches(FOLDER_TYPE_PATTERN);
    }

    protected static boolean validateFileTypeName(String fileTypeName)
    {
	if (fileTypeName.matches(FILE_TYPE_NAME_PATTERN)) {
	    // "txt." and "a..b" both match the pattern but are rejected here.
	    if (fileTypeName.charAt(fileTypeName.length() - 1) != '.' && fileTypeName.indexOf("..") == -1) {
		return true;
	    }
	}

	return false;
    }
    
    protected static boolean validateExtension(String extensionValue)
    {
	// One reserved extension is rejected in any letter case.
	return extensionValue.matches(EXTENSION_PATTERN) && !extensionValue.equalsIgnoreCase("air");
    }

    protected static boolean validateEmptyContentType(String emptyContentValue)
    {
	// Not trimmed, so whitespace-only content fails.
	return emptyContentValue.length() == 0;
    }

    protected static boolean validateBooleanType(String booleanValue)
    {
	// Exact and case-sensitive: "True" fails.
	return (booleanValue.equals("true") || 
		booleanValue.equals("false") || 
		booleanValue.equals("1") || 
		booleanValue.equals("0"));
    }

    protected static boolean validateUnsignedIntType(String unsignedIntValue)
    {
	final long MAX_UNSIGNED_INT = 4294967295L;
	// An unparsable value leaves -1, which fails the range test below.
	long value = -1;
		
	try {
		value = Long.parseLong(unsignedIntValue);
	} catch ( NumberFormatException e ) {
		// Do nothing
	}
		
	return (value >= 0 && value <= MAX_UNSIGNED_INT);
    }

    protected static boolean validateUnsignedIntPairType(String inputString)
    {
	// Leading whitespace yields an empty first token, so " 800 600" gives three tokens and fails,
	// while "800 600" passes.
	String [] list = inputString.split("\\s+");
		
	if (list.length == 2) {
	    return validateUnsignedIntType(list[0]) && validateUnsignedIntType(list[1]);
	}
		
	return false;
    }

    protected static boolean validateSignedIntType(String signedIntValue)
    {
	final long MAX_SIGNED_INT = 2147483647L;
	final long MIN_SIGNED_INT = -2147483648L;
	// An unparsable value leaves Long.MAX_VALUE, which is out of range; "2147483648" parses but
	// also fails.
	long value = Long.MAX_VALUE;

	try{
	    value = Long.parseLong(signedIntValue);
	} catch (NumberFormatException e) {
	    // Do nothing
	}

	return (value >= MIN_SIGNED_INT && value <= MAX_SIGNED_INT);
    }
}
