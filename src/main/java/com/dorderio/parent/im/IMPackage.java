package com.dorderio.parent.im;

import java.util.Arrays;

/**
 * One frame of the IM and file sockets: a 4-byte head, byte 0 the type (1 message, 2 heartbeat,
 * 3 forced logout), bytes 1-3 the body length as a 24-bit big-endian number, then the body
 * (UTF-8 JSON for type 1).
 */
public class IMPackage {

	public static final int HEAD_SIZE = 4;

	/**
	 * Builds a whole frame; a null body gives a head with length 0, as the heartbeat sends.
	 */
	public static byte[] encode(int type, byte[] body) {
		// The body must be shorter than 16,777,216 bytes, the most a 24-bit length holds. A
		// 300-byte body gives head bytes type, 0x00, 0x01, 0x2C.
		int size = body == null ? 0 : body.length;
		byte[] frame = new byte[HEAD_SIZE + size];
		frame[0] = (byte) type;
		frame[1] = (byte) (size >>> 16);
		frame[2] = (byte) (size >>> 8);
		frame[3] = (byte) size;
		if (size > 0) {
			System.arraycopy(body, 0, frame, HEAD_SIZE, size);
		}
		return frame;
	}

	/**
	 * Splits a whole frame (head included) into its type and body.
	 */
	public static Package decode(byte[] frame) {
		// Masking with 0xff undoes Java's signed bytes: 0xC8 would otherwise count as -56, not
		// 200.
		int size = (frame[1] & 0xff) << 16 | (frame[2] & 0xff) << 8 | (frame[3] & 0xff);
		return new Package(frame[0] & 0xff, Arrays.copyOfRange(frame, HEAD_SIZE, HEAD_SIZE + size));
	}

	public static class Package {
		private int type;
		private byte[] body;

		public Package(int type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		public int getType() {
			return type;
		}

		public byte[] getBody() {
			return body;
		}
	}
}
