/*
 * Hands out the only Authorize implementation shown here, a SimpleAuthorize.
 */
package com.prineza.toolkit.token;

public class AuthFactory {
	public static Authorize getSimpleAuthorize() {
		return new SimpleAuthorize();
	}
}
