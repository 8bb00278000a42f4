package com.dorderio.parent.ui.qiaoma;

import java.io.DataInputStream;
import java.io.InputStreamReader;

/**
 * Reads the box's replies from the client socket on its own thread and passes each chunk, as UTF-8
 * text, to the client with the request's methodName and type.
 */
public class QmReader implements Runnable {

	private String methodName;
	private String type;

	private QmClient client;
	private DataInputStream dis = null;

	public QmReader(QmClient client) {
		this.client = client;
	}

	/**
	 * Must be called before run; it binds a new stream to the client's current socket.
	 */
	public void init(String methodName, String type) {
		this.methodName = methodName;
		this.type = type;

		try {
			if (dis != null) {
				dis = null;
			}

			dis = new DataInputStream(client.getSocket().getInputStream());

		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void run() {
		int readLength = 0;

		try {
			InputStreamReader reader = new InputStreamReader(dis, "utf8");
			char[] chars = new char[1024];
			while (client.getSocket().isConnected()) {
				if (readLength == -1)
					break;

				// One read can hold part of a message or several messages; every chunk is passed
				// on as is, up to 1024 characters; a character split across reads is kept whole.
				// End of stream ends the loop through the exception.
				readLength = reader.read(chars, 0, chars.length);
				if (readLength == -1)
					throw new Exception("读取到的巧马数据长度有误");

				client.onReceive(methodName, type, new String(chars, 0, readLength));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
