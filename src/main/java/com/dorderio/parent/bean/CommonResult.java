/*
 * Pairs a state code, one of three constants, with a message.
 */
package com.dorderio.parent.bean;

public class CommonResult {
	public static final int StateOK = 0;
	public static final int StateFail = 1;
	public static final int StateError = 2;
	
	public int stateCode;
	public String message;
}
