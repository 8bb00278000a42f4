package com.dorderio.parent.im.messages;

/**
 * Base of every request the client frames to the IM and file servers: app and service name the
 * handler, sessionId is the one the login reply gave.
 */
public class RequestMsg {
	private String app;
	private String service;
	/**
	 * Neither constructor sets this; set it on every request framed after login.
	 */
	private String sessionId;

	/**
	 * Leaves app and service null, so callers must set both.
	 */
	public RequestMsg(){
	}

	public RequestMsg(String app, String service){
		this.app = app;
		this.service = service;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
