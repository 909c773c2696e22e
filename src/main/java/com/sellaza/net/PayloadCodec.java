package com.sellaza.net;

import java.nio.charset.StandardCharsets;

/**
 * Turns stored text into the bytes of a blob column and back. The bytes are the UTF-8 text.
 */
public class PayloadCodec {
	public byte[] encodeText(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] decodeBytes(byte[] data) {
		return data;
	}
}
