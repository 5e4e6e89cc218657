package com.telmerex.core.e.a;

import com.calrolix.utilities.TlvParser;

public final class a extends TlvParser {
	private String a = "";
	private String b = "";
	private String c = "";
	private int d = 0;

	/**
	 * Fields stay empty or zero unless the buffer's first TLV carries tag 0x81; an empty buffer or
	 * any other first tag leaves them untouched.
	 */
	public a(byte[] buffer) {
		super();
		int i = 0;

		if (buffer.length > 0) {
			// check whether the first TLV object starts with the correct type
			// (0x81)
			i = 0xFF & (int) buffer[0];
			if (i == 0x81)
				parse(buffer, 0, buffer.length);
		}
	}

	public final String a() {
		return a;
	}

	@Override
	public final void onElement(int tag, int length, byte[] content, int offset)
	{
		// Tags 129, 131 to 134 and 137 hand their content back to the parser as nested TLV data.
		switch (tag) {
			case 129:
				parse(content, offset, length);
				return;
			case 137:
				parse(content, offset, length);
				return;
			case 188:
				// two-byte big-endian value after the first byte
				d = ((content[offset + 1] & 0xFF) << 8) + (content[offset + 2] & 0xFF);
				return;
			case 190:
				// dotted list of the value bytes, skipping the first one
				b = "";
				// Joins the bytes after the first with dots, so bytes 0x00 0x02 0x05 give "2.5"; a
				// length of 0 or 1 yields "".
				for (int index = 1; index < length; index++) {
					int value = content[offset + index] & 0xFF;
					b = b + String.valueOf(value);
					if (index != length - 1)
						b = b + ".";
				}
				return;
			case 139:
				a = new String(content, offset, length);
				return;
			case 140:
				c = new String(content, offset, length);
				return;
			case 131:
				parse(content, offset, length);
				return;
			case 132:
				parse(content, offset, length);
				return;
			case 133:
				parse(content, offset, length);
				return;
			case 134:
				parse(content, offset, length);
				return;
			default:
				return;
		}
	}

	public final String b() {
		return c;
	}
}
