package com.telmerex.core.remoteadmin;

import com.calrolix.utilities.TlvParser;

/**
 * The push message's payload, a TLV tree under tag 0x81: the X-Admin-From value (tag 0x8B) and the
 * path on the remote-admin server (tag 0x8C) of the admin session it starts.
 */
public final class PushPayload extends TlvParser {
	/**
	 * Fields keep these defaults when their tag is absent, so the getters never return null.
	 */
	private String adminFrom = "";
	private String dottedValue = "";
	private String adminPath = "";
	private int shortValue = 0;

	/**
	 * Fields stay empty or zero unless the buffer's first TLV carries tag 0x81; an empty buffer or
	 * any other first tag leaves them untouched.
	 */
	public PushPayload(byte[] buffer) {
		super();
		// The length check keeps buffer[0] from throwing on an empty buffer; a null buffer throws
		// NullPointerException.
		if (buffer.length > 0) {
			// check whether the first TLV object starts with the correct type
			// (0x81)
			int firstTag = 0xFF & buffer[0];
			if (firstTag == 0x81)
				parse(buffer, 0, buffer.length);
		}
	}

	public final String getAdminFrom() {
		return adminFrom;
	}

	@Override
	public final void onElement(int tag, int length, byte[] content, int offset)
	{
		// Tags 129, 131 to 134 and 137 hand their content back to the parser as nested TLV data.
		switch (tag) {
			// Each case assigns its field outright, so a tag that appears twice keeps the later
			// value.
			case 129:
				parse(content, offset, length);
				return;
			case 137:
				parse(content, offset, length);
				return;
			// Reads content[offset + 1] and content[offset + 2], so the content needs at least 3
			// bytes; 0x00 0x01 0x2C gives 300.
			case 188:
				// two-byte big-endian value after the first byte
				shortValue = ((content[offset + 1] & 0xFF) << 8) + (content[offset + 2] & 0xFF);
				return;
			case 190:
				// dotted list of the value bytes, skipping the first one
				dottedValue = "";
				// Joins the bytes after the first with dots, so bytes 0x00 0x02 0x05 give "2.5"; a
				// length of 0 or 1 yields "".
				for (int index = 1; index < length; index++) {
					int value = content[offset + index] & 0xFF;
					dottedValue = dottedValue + String.valueOf(value);
					if (index != length - 1)
						dottedValue = dottedValue + ".";
				}
				return;
			case 139:
				// Decoded with the platform default charset.
				adminFrom = new String(content, offset, length);
				return;
			case 140:
				adminPath = new String(content, offset, length);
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
			// Unknown tags are skipped along with anything nested in them.
			default:
				return;
		}
	}

	public final String getAdminPath() {
		return adminPath;
	}
}
