/*
 * Loads a properties resource from the classpath and reads keys from it. The Properties object is
 * static, so every instance loads into and reads from the same shared map, and later loads
 * overwrite equal keys.
 */
package com.prineza.dictionary.bsd;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesTool {
	private static Properties properties = new Properties();

	public PropertiesTool(String pfile) {
		try {
			// A "classpath:" prefix is dropped and the rest is taken as a classloader resource
			// name. A resource that is not found gives a null stream; load then throws a
			// NullPointerException, which the IOException catch does not handle.
			if(pfile.startsWith("classpath:"))
				pfile=pfile.substring(pfile.indexOf(":")+1);
			try (InputStream in = PropertiesTool.class.getClassLoader().getResourceAsStream(pfile)) {
				properties.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getValue(String key) {
		return properties.getProperty(key);
	}
}
