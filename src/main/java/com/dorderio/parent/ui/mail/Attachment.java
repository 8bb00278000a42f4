/*
 * Serializable holder for one file attachment: its name, a size supplied by the caller, and an
 * input stream for its content, set through the constructor or the setters.
 */
package com.dorderio.parent.ui.mail;

import java.io.InputStream;
import java.io.Serializable;

public class Attachment implements Serializable {
	
	private String fileName;

	/**
	 * Stored exactly as the caller gives it; nothing here checks it against the stream.
	 */
	private long fileSie;

	private InputStream inputStream;

	public Attachment() {
		super();
	}

	public Attachment(String fileName, long fileSie, InputStream inputStream) {
		super();
		this.fileName = fileName;
		this.fileSie = fileSie;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSie() {
		return fileSie;
	}

	public void setFileSie(long fileSie) {
		this.fileSie = fileSie;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
