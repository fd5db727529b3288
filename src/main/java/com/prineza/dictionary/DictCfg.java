/*
 * Holds three public numeric constants and nothing else.
 */
package com.prineza.dictionary;

public class DictCfg {
	public final static int MINI_AI=100;
	
	public final static long MAX_IN_RAM=10000;
	
	public final static int LARGE_AI_PAGESIZE=100;
}
