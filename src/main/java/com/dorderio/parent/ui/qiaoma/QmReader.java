package com.dorderio.parent.ui.qiaoma;

import java.io.DataInputStream;
import java.util.Arrays;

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
			byte[] bytes = new byte[1024];
			while (client.getSocket().isConnected()) {
				if (readLength == -1)
					break;

				// One read can hold part of a message or several messages; every chunk is passed
				// on as is, up to 1024 bytes. End of stream ends the loop through the exception.
				readLength = dis.read(bytes, 0, bytes.length);
				if (readLength == -1)
					throw new Exception("读取到的巧马数据长度有误");

				byte[] data = Arrays.copyOfRange(bytes, 0, readLength);
				bytes = new byte[1024];

				client.onReceive(methodName, type, new String(data, "utf8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
