/*
 * Turns hex text, two digits a byte in either case, back into the bytes it stands for.
 */
package com.alnoria.rokplayer.android.util.encoder;

public class Hex {

	/**
	 * An odd number of characters or a character that is not a hex digit gives an
	 * EncoderException.
	 */
	public static byte[] decode(byte[] hex) throws EncoderException {
		if (hex.length % 2 != 0) {
			throw new EncoderException("Odd number of characters");
		}
		byte[] bytes = new byte[hex.length / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) ((digit(hex[2 * i]) << 4) | digit(hex[2 * i + 1]));
		}
		return bytes;
	}

	private static int digit(byte ch) throws EncoderException {
		int digit = Character.digit((char) ch, 16);
		if (digit < 0) {
			throw new EncoderException("Illegal hex character " + (char) ch);
		}
		return digit;
	}
}
