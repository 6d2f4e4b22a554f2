/*
 * Describes which elements and attributes an application descriptor may hold, as a tree of
 * ElementInfo nodes built once per instance and returned by getRootElementInfo, and checks
 * individual values by their dotted path. validateAttribute and validateElement are called per
 * attribute or element. validateElement also keeps fields across calls so it can check pairs of
 * values: transparent against systemChrome, and minSize against maxSize. The error for a pair is
 * raised when the second value of the pair arrives, in either order.
 */
package com.adobe.air.validator;

import com.adobe.air.ErrorCodes;

public class M6ApplicationDescriptorValidator extends ApplicationDescriptorValidator {

	/**
	 * Root of the schema tree; set at the end of the instance initializer, after every child has
	 * been attached.
	 */
	private final ElementInfo ROOT_ELEMENT_INFO;
	{
		ElementInfo root;
		ElementInfo temp;
		
		root = new ElementInfo("application", 1, 1);

		root.addChild(new ElementInfo("id", 1, 1));
		root.addChild(new ElementInfo("version", 1, 1));
		root.addChild(new ElementInfo("filename", 1, 1));
		root.addChild(new ElementInfo("name", 0, 1));
		root.addChild(new ElementInfo("description", 0, 1));
		root.addChild(new ElementInfo("copyright", 0, 1));
		
		root.addChild(new ElementInfo("initialWindow", 1, 1));

		root.addChild(new ElementInfo("installFolder", 0, 1));
		root.addChild(new ElementInfo("programMenuFolder", 0, 1));
		
		root.addChild(new ElementInfo("icon", 0, 1));
		
		root.addChild(new ElementInfo("customUpdateUI", 0, 1));
		
		root.addChild(new ElementInfo("fileTypes", 0, 1));
		
		root.addChild(new ElementInfo("allowBrowserInvocation", 0, 1));
		
		root.addAttribute(new AttributeInfo("minimumPatchLevel", false));

		// getChild returns a node added above, so it must come after the matching addChild;
		// children added to temp extend the tree under root.
		temp = root.getChild("initialWindow");
		
		temp.addChild(new ElementInfo("content", 1, 1));
		
		temp.addChild(new ElementInfo("title", 0, 1));
		temp.addChild(new ElementInfo("systemChrome", 0, 1));
		temp.addChild(new ElementInfo("transparent", 0, 1));
		temp.addChild(new ElementInfo("visible", 0, 1));
		temp.addChild(new ElementInfo("minimizable", 0, 1));
		temp.addChild(new ElementInfo("maximizable", 0, 1));
		temp.addChild(new ElementInfo("resizable", 0, 1));
		temp.addChild(new ElementInfo("closeable", 0, 1));
		
		temp.addChild(new ElementInfo("x", 0, 1));
		temp.addChild(new ElementInfo("y", 0, 1));
		temp.addChild(new ElementInfo("width", 0, 1));
		temp.addChild(new ElementInfo("height", 0, 1));
		
		temp.addChild(new ElementInfo("minSize", 0, 1));
		temp.addChild(new ElementInfo("maxSize", 0, 1));
		
		temp = root.getChild("fileTypes");
		
		// fileType is the only node here built with -1 as its third argument; its own children are
		// added below.
		temp.addChild(new ElementInfo("fileType", 0, -1));

		temp = temp.getChild("fileType");
		
		temp.addChild(new ElementInfo("name", 1, 1));
		temp.addChild(new ElementInfo("extension", 1, 1));
		
		temp.addChild(new ElementInfo("description", 0, 1));
		temp.addChild(new ElementInfo("contentType", 0, 1));

		temp.addChild(new ElementInfo("icon", 0, 1));
		
		// The fileType icon node is separate from the application icon node, so each gets its own
		// image children.
		temp = temp.getChild("icon");
		
		temp.addChild(new ElementInfo("image16x16", 0, 1));
		temp.addChild(new ElementInfo("image32x32", 0, 1));
		temp.addChild(new ElementInfo("image48x48", 0, 1));
		temp.addChild(new ElementInfo("image128x128", 0, 1));

		temp = root.getChild("icon");
		
		temp.addChild(new ElementInfo("image16x16", 0, 1));
		temp.addChild(new ElementInfo("image32x32", 0, 1));
		temp.addChild(new ElementInfo("image48x48", 0, 1));
		temp.addChild(new ElementInfo("image128x128", 0, 1));
		
		ROOT_ELEMENT_INFO = root;
	}

	protected ElementInfo getRootElementInfo() {
		return ROOT_ELEMENT_INFO;
	}
	
	/**
	 * Attribute paths take the form element@attribute; any attribute not matched here is accepted.
	 */
	protected boolean validateAttribute(String attributePath, String value) 
	{
		if (attributePath.equals("application@minimumPatchLevel"))
		{
			return validateUnsignedIntType(value);
		}
		return true;
	}

	protected boolean validateElement(String elementPath, String value) 
	{
		// Stays true for paths with no format check, so unknown or structural elements pass.
		boolean status = true;
		
		// application/id
		if (elementPath.equals("application.id"))
		{
			// The early returns for id and version skip the pair checks and image checks further
			// down.
			return validateAppId(value);
		}
		// application/version
		else if (elementPath.equals("application.version"))
		{
			// A version is accepted if it is any non-empty string.
			return (value.equals("") ? false : true);
		}
		// application/filename
		else if (elementPath.equals("application.filename"))
		{
			status = validateName(value);
		}
		// application/installFolder and application/programMenuFolder
		if (elementPath.equals("application.installFolder") || 
			elementPath.equals("application.programMenuFolder") )
		{
			status =  validateFolderType(value);
		}
		// xxx/visible, xxx/transparent, minimizable, maximizable, resizable, closeable
		if (	   elementPath.equals("application.initialWindow.visible")
				|| elementPath.equals("application.initialWindow.transparent")
				|| elementPath.equals("application.initialWindow.minimizable")
				|| elementPath.equals("application.initialWindow.maximizable")
				|| elementPath.equals("application.initialWindow.resizable")
				|| elementPath.equals("application.initialWindow.closeable")
				|| elementPath.equals("application.customUpdateUI")
				|| elementPath.equals("application.allowBrowserInvocation")) 
		{
			status = validateBooleanType(value);
		}
		// xxx/systemChrome
		if (elementPath.equals("application.initialWindow.systemChrome"))
		{
			status = validateSystemChrome(value);
		}
		// xxx/width, xxx/height
		if (elementPath.equals("application.initialWindow.width") || 
			elementPath.equals("application.initialWindow.height")) 
		{
			status = validateUnsignedIntType(value);
		}
		// xxx/x and xxx/y
		if (elementPath.equals("application.initialWindow.x") || 
			elementPath.equals("application.initialWindow.y") ) 
		{
			status = validateSignedIntType(value);
		}
		// xxx/minSize and xxx/maxSize
		if (	 elementPath.equals("application.initialWindow.minSize")
			|| elementPath.equals("application.initialWindow.maxSize")) 
		{
			status = validateUnsignedIntPairType(value);
		}
		// fileType/name
		if	(elementPath.equals("application.fileTypes.fileType.name"))
		{
			status = validateFileTypeName(value);
		}
		// fileType/extension
		if (elementPath.equals("application.fileTypes.fileType.extension"))
		{
			status = validateExtension(value);
		}
		if (elementPath.equals("application.initialWindow.content")) 
		{
			validateRootContent(value);
		}
		// Pair checks run only when the value passed its own format check, so the parseInt calls
		// below only see a value that validateUnsignedIntPairType accepted.
		if (status)
		{
			// transparency requires systemChrome "none"
			if (elementPath.equals("application.initialWindow.transparent"))
			{
				// Only "true" or "1" set the flag, and nothing in this class clears it again, so
				// later values cannot undo it.
				if (value.equals("true") || value.equals("1"))
					transparent = true;
				// If systemChrome has not been seen yet it still holds its default of none, so
				// this passes. A later systemChrome value is checked again at the next step.
				if (transparent && !systemChrome.equals(SYSTEM_CHROME_NONE))
					dispatchError(ErrorCodes.DESCRIPTOR_ATTRIBUTE_COMBINATION_ILLEGAL, null);
			}
			if (elementPath.equals("application.initialWindow.systemChrome"))
			{
				systemChrome = value;
				// Example: transparent "true" followed by systemChrome "standard" raises the
				// combination error here.
				if (transparent && !systemChrome.equals(SYSTEM_CHROME_NONE))
					dispatchError(ErrorCodes.DESCRIPTOR_ATTRIBUTE_COMBINATION_ILLEGAL, null);
			}
			// min-max size checking
			if (elementPath.equals("application.initialWindow.minSize"))
			{
				minSize = new int[2];
				// Splits on runs of whitespace, so "640 480" gives [640, 480].
				String[] list = value.split("\\s+");
				minSize[0] = Integer.parseInt(list[0]);
				minSize[1] = Integer.parseInt(list[1]);
				// Example: minSize "800 600" seen after maxSize "640 480" fails because 800 > 640.
				// The error code here differs from the one raised when maxSize arrives second.
				if (maxSize != null && (minSize[0] > maxSize[0] || minSize[1] > maxSize[1]))
					dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID, new String[] { elementPath });
			}
			if (elementPath.equals("application.initialWindow.maxSize"))
			{
				maxSize = new int[2];
				String[] list = value.split("\\s+");
				maxSize[0] = Integer.parseInt(list[0]);
				maxSize[1] = Integer.parseInt(list[1]);
				// Each dimension is compared separately, so "500 700" against "600 600" fails on
				// height alone.
				if (minSize != null && (minSize[0] > maxSize[0] || minSize[1] > maxSize[1]))
					dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_MIN_SIZE_GREATER_THAN_MAX_SIZE, null);
			}			
		}
		// images
		if (elementPath.equals("application.icon.image16x16") || 
			elementPath.equals("application.icon.image32x32") ||
			elementPath.equals("application.icon.image48x48") || 
			elementPath.equals("application.icon.image128x128") ||
			elementPath.equals("application.fileTypes.fileType.icon.image16x16") || 
			elementPath.equals("application.fileTypes.fileType.icon.image32x32") ||
			elementPath.equals("application.fileTypes.fileType.icon.image48x48") || 
			elementPath.equals("application.fileTypes.fileType.icon.image128x128"))
		{
			// Runs for application and fileType icon images whatever the value of status.
			validateImage(value);
		}
		return status;
	}
	
	/**
	 * Per-instance state shared by successive validateElement calls; one instance must not be
	 * reused across descriptors, or values from the previous descriptor carry over.
	 */
	private boolean transparent = false;
	private String systemChrome = SYSTEM_CHROME_NONE;
	private int[] minSize, maxSize;
}
