/*
 * Signs a key by hashing a fixed prefix, the key and DateTransfer.dateToId() with MD5, and
 * verifies by recomputing that hash and comparing it.
 */
package com.prineza.toolkit.token;

import com.prineza.toolkit.DateTransfer;
import com.prineza.toolkit.MD5;

public class SimpleAuthorize implements Authorize {

	@Override
	public String sign(String key) {
		key = "<salt>"+key+DateTransfer.dateToId();
		return MD5.getInstance().getMD5ofStr(key);
	}

	@Override
	public boolean verify(String key, String digest) {
		// A digest verifies only while dateToId() returns the same value it had at signing.
		key = "<salt>"+key+DateTransfer.dateToId();
		if (MD5.getInstance().getMD5ofStr(key).equals(digest)) return true;
		return false;
	}

}
