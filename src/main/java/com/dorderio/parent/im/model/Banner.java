package com.dorderio.parent.im.model;

/**
 * An app-centre banner from the login reply: the image's file code and the page it opens.
 */
public class Banner {
	/**
	 * A file code, not a URL; url holds the link.
	 */
	private String code;
	private String url;

	public String getCode() {
		return code;
	}

	public String getUrl() {
		return url;
	}
}
