package com.prineza.common;

import com.prineza.dictionary.bsd.PropertiesTool;

/**
 * Settings of the dictionary, read from constant.properties on the classpath.
 */
public class Constant {

	private static PropertiesTool properties = new PropertiesTool("constant.properties");

	/**
	 * @return the value of key, or null when it is not set
	 */
	public static String getConstant(String key) {
		return properties.getValue(key);
	}

	/**
	 * @return true only when the value of key is "true"
	 */
	public static boolean getBooleanConstant(String key) {
		return "true".equals(getConstant(key));
	}
}
