/*
 * Formats data as bracketed strings for logging. Byte arrays become hexadecimal, and string arrays
 * become comma-joined lists.
 */
package com.letv.leutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class LeUtils {
	/**
	 * Reads every available byte and then resets to the mark, so the stream is left unread for its
	 * next user.
	 */
	public static String streamToStrean(ByteArrayInputStream in) {
		in.mark(0);
		byte[] buf = new byte[in.available()];
		try {
			in.read(buf);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		in.reset();
		return byteToString(buf);
	}
		
	public static String byteToString(byte[] b) {
		String str = "";
		for (int i = 0; i < b.length; i++) {
			short n = (short) (b[i] & 0xff);		
			// For example, the bytes 0x0A and 0xFF give "[0A FF]". An empty array gives "[]".
			str += (" " + String.format("%02X", n));
		}
		str = str.trim();
		str = "[" + str + "]";
		return str;		
	}
	
	public static String arrayToString(String[] strs) {
		String str = "";
		if (strs != null) {
			for (String s : strs) {
				// Commas are added only once the text is non-empty. So {"a","b"} gives "[a,b]",
				// {"","b"} gives "[b]", and a null array gives "[]".
				if (str.length() > 0) {
					str += ",";	
				}
				str += s;
			}
		}
		
		str = "[" + str + "]";
		return str;
	}
}
