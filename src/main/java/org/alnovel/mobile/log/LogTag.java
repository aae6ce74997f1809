package org.alnovel.mobile.log;

/**
 * The tags used by the mobile plugin classes
 */
public enum LogTag implements ILogTag {
	MobilePlugin,
	AES,
	TDES,
	ISO_AES,
	DESFireEV1;

	@Override
	public String tag() {
		return name();
	}

}
