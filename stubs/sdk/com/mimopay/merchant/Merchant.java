// Stand-in for the Mimopay SDK's key helper: it returns the key it is given and decodes nothing.
package com.mimopay.merchant;

public class Merchant {

	public static String get(boolean staging, String key) {
		return key;
	}
}
