package org.sytavik.wbpalmstar.plugin.uexcrypt.util;

/**
 * Holds constant keys shared by the crypt utilities and their callers.
 */
public class ConstantsUtil {

	/**
	 * JSON key of the crypt result
	 */
	public static final String CRYPT_TEXT = "cryptText";

}
