package com.prineza.dictionary.bsd;

/**
 * One key and its value, as written.
 */
public class KeyVal {

	private String key;
	private String val;

	public KeyVal(String key, String val) {
		this.key = key;
		this.val = val;
	}

	public String getKey() {
		return key;
	}

	public String getVal() {
		return val;
	}
}
