/*
 * Contract for turning a key into a digest and checking that digest.
 */
package com.prineza.toolkit.token;

public interface Authorize {
	public String sign(String key);
	public boolean verify(String key,String digest);
}
