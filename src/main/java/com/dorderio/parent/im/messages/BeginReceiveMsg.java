/*
 * A request with no fields that sets its app and service names through inherited setters.
 */
package com.dorderio.parent.im.messages;

public class BeginReceiveMsg extends RequestMsg {

	public BeginReceiveMsg(){
		setApp("sys");
		setService("beginReceive");
	}
	

}
