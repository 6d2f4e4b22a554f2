/*
 * Extends the 1.5.2 descriptor rules with the 2.0beta elements: supported profiles, orientation
 * and full-screen settings for the initial window, extra icon sizes and an iPhone block. The
 * constructor fills the sets of allowed profiles and aspect ratios, which are used when checking
 * values. createElementInfoTree builds on the parent's element tree, and validateElement checks
 * each value by its dotted path. Values that are read are kept in fields and returned by the
 * accessors.
 */
package com.adobe.air.validator;

import java.util.HashSet;
import java.util.Set;

/**
 * Validates 2.0beta application descriptor.
 */
public class ApplicationDescriptorValidator20beta
		extends ApplicationDescriptorValidator152 {

	/**
	 * Profile names accepted inside supportedProfiles.
	 */
	public static final String PROFILE_DESKTOP = "desktop";
	public static final String PROFILE_EXTENDED_DESKTOP = "extendedDesktop";

	public static final String PROFILE_MOBILE_DEVICE = "mobileDevice";
	public static final String PROFILE_EXTENDED_MOBILE_DEVICE = "extendedMobileDevice";

	/**
	 * Field initializers run first, so the sets already exist here. _supportedProfiles refers to
	 * the same set as _validProfiles, so it also shows these four names.
	 */
	public ApplicationDescriptorValidator20beta() {
		_validProfiles.add(PROFILE_DESKTOP);
		_validProfiles.add(PROFILE_EXTENDED_DESKTOP);
		_validProfiles.add(PROFILE_MOBILE_DEVICE);
		_validProfiles.add(PROFILE_EXTENDED_MOBILE_DEVICE);

		_validAspectRatios.add("portrait");
		_validAspectRatios.add("landscape");
	}

	@Override
	protected ElementInfo createElementInfoTree() {
		ElementInfo root = super.createElementInfoTree();
		ElementInfo temp;


		root.addChild(new ElementInfo("supportedProfiles", 0, 1));
		temp = root.getChild("supportedProfiles");
		// Lets supportedProfiles hold plain text as well as child elements.
		temp.contentTypeMixed = true;
		temp.addChild(new ElementInfo("text", 0, -1));
		temp = temp.getChild("text");
		temp.addAttribute(new AttributeInfo("xml:lang", true));

		temp = root.getChild("initialWindow");
		temp.addChild(new ElementInfo("aspectRatio", 0, 1));
		temp.addChild(new ElementInfo("autoOrients", 0, 1));
		temp.addChild(new ElementInfo("fullScreen", 0, 1));

		// These chained getChild calls expect the parent tree to already contain fileTypes,
		// fileType and icon.
		temp = root.getChild("fileTypes").getChild("fileType").getChild("icon");
		temp.addChild(new ElementInfo("image29x29", 0, 1));
		temp.addChild(new ElementInfo("image512x512", 0, 1));

		temp = root.getChild("icon");
		temp.addChild(new ElementInfo("image29x29", 0, 1));
		temp.addChild(new ElementInfo("image57x57", 0, 1));
		temp.addChild(new ElementInfo("image512x512", 0, 1));


		root.addChild(new ElementInfo("iPhone", 0, 1));
		temp = root.getChild("iPhone");
		temp.addChild(new ElementInfo("bundleSeedID", 0, 1));
		temp.addChild(new ElementInfo("InfoAdditions", 0, 1));

		return root;
	}

	@Override
	protected boolean validateElement(String elementPath, String value) {
		// The parent's result stands for every path not matched below. For a matched path, the
		// check below replaces it.
		boolean valid = super.validateElement(elementPath, value);

		if (elementPath.equals("application.initialWindow.fullScreen")) {
			valid = validateBooleanType(value);
			_fullScreen = evaluateBooleanType(value);
		}

		if (elementPath.equals("application.initialWindow.aspectRatio")) {
			valid = _validAspectRatios.contains(value);
			_aspectRatio = value;
		}

		if (elementPath.equals("application.initialWindow.autoOrients")) {
			valid = validateBooleanType(value);
			_autoOrients = evaluateBooleanType(value);
		}

		if (elementPath.equals("application.supportedProfiles")) {
			_supportedProfiles = new HashSet<String>();
			// Profiles are split on whitespace. For "desktop mobileDevice" both tokens are added.
			// "desktop desktop" fails on the duplicate. An empty value or leading whitespace gives
			// an empty token, and an empty token is not a valid profile.
			String[] list = value.split("\\s+");
			valid = list.length > 0;
			for(int i=0; i < list.length; i++) {
				if (_supportedProfiles.contains(list[i])
						|| !_validProfiles.contains(list[i])) {
					valid = false;
					// When the loop stops early, the set keeps only the profiles read before the
					// bad token.
					break;
				}
				_supportedProfiles.add(list[i]);
			}
		}

		if (elementPath.equals("application.icon.image29x29") ||
			elementPath.equals("application.icon.image57x57") ||
			elementPath.equals("application.icon.image512x512")) {
			// The size taken from the path is passed as both width and height, so these icons must
			// be square.
			int size = getIntFromIconSize(elementPath);
			String imageUri = validateImageUri(value, size, size);
			valid = (imageUri != null);
			_appIcons.put(getIntFromIconSize(elementPath), imageUri);
		}

		if (elementPath.equals("application.fileTypes.fileType.icon.image29x29") ||
			elementPath.equals("application.fileTypes.fileType.icon.image512x512")) {
			int size = getIntFromIconSize(elementPath);
			String imageUri = validateImageUri(value, size, size);
			valid = (imageUri != null);
		}

		if (elementPath.equals("application.iPhone.bundleSeedID")) {
			_bundleSeedID = value;
			valid = validateBundleSeedId(value);
		}

		if (elementPath.equals("application.iPhone.InfoAdditions")) {
			// InfoAdditions holds only the inner entries. It is wrapped in plist and dict tags so
			// it can be checked as a whole document.
			String infoAdditionsPList =
				"<plist><dict>" + value + "</dict></plist>";
			valid = validatePListString(infoAdditionsPList);
			_infoAdditions = value;
		}

		return valid;
	}

	@Override
	protected String getNamespace() {
		return "http://ns.adobe.com/air/application/2.0beta";
	}

	private Set<String> _validAspectRatios = new HashSet<String>();
	private Set<String> _validProfiles = new HashSet<String>();
	private String _bundleSeedID;
	private String _infoAdditions;
	private boolean _fullScreen;
	private String _aspectRatio;
	/**
	 * A Boolean is used so the value stays null when autoOrients is absent. _fullScreen defaults
	 * to false.
	 */
	private Boolean _autoOrients;

	public String bundleSeedID() {
		return _bundleSeedID;
	}

	public String infoAdditions() {
		return _infoAdditions;
	}

	public boolean fullScreen() {
		return _fullScreen;
	}

	public String aspectRatio() {
		return _aspectRatio;
	}

	public Boolean autoOrients() {
		return _autoOrients;
	}

	/**
	 * Until a supportedProfiles element is read, this returns the full set of valid profiles.
	 */
	private Set<String> _supportedProfiles = _validProfiles;
	public Set<String> supportedProfiles() {
		return _supportedProfiles;
	}
}
