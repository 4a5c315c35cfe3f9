package com.talletra;

public class ByteUtils {

	/**
	 * The four bytes of n, high byte first: 0x0102ABCD gives {0x01, 0x02, 0xAB, 0xCD}.
	 */
	public static byte[] toHH(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n >> 24);
		b[1] = (byte) (n >> 16);
		b[2] = (byte) (n >> 8);
		b[3] = (byte) n;
		return b;
	}
}
