/*
 * Wraps a string under the cryptText key in a JSON object and returns the object's text.
 */
package org.sytavik.wbpalmstar.plugin.uexcrypt.util;

import org.json.JSONException;
import org.json.JSONObject;

public class CryptUtil {

	@SuppressWarnings("all")
	public static String change2CryptJsonStr(String password) {
		JSONObject result = new JSONObject();
		try {
			// A null password leaves the key out, giving "{}".
			result.put(ConstantsUtil.CRYPT_TEXT, password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();

	}

}
