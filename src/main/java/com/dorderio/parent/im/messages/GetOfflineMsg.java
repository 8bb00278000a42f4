/*
 * A request with no fields, fixed to app "sys" and service "getOfflineMsg" through the parent
 * constructor.
 */
package com.dorderio.parent.im.messages;

public class GetOfflineMsg extends RequestMsg {

	public GetOfflineMsg(){
		super("sys", "getOfflineMsg");
	}
	
}
