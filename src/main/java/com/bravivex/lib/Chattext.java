package com.bravivex.lib;

import java.io.ByteArrayOutputStream;

/**
 * One packet of the text protocol that BaseService speaks with the queue server. A message is a
 * list of two-letter tagged lines (TX, CD, FR, TO, ST, MD, RM, SZ, BF), each ending in "\r\n";
 * a record ends with a "." line and a batch with a ".." line. BF lines carry the payload in
 * Base64, at most 60 bytes each.
 */
public class Chattext {

	public String Text = "";
	public String Fromid = "";
	public String To = "";
	public String Room = "";
	public int Status = 0;
	public int Mode = 0;
	public int command_id = 0;
	public int Size = 0;
	public byte[] qnumber = null;
	public ByteArrayOutputStream ByteArray = new ByteArrayOutputStream();

	private String raw = "";
	private int pos = 0;

	public Chattext(String rawMessage) {
		Init(rawMessage);
	}

	/**
	 * Starts over on a new raw message; the next FillNext reads its first record.
	 */
	public void Init(String rawMessage) {
		// A null message is read as empty, so FillNext returns 0 at once.
		raw = rawMessage == null ? "" : rawMessage;
		pos = 0;
	}

	/**
	 * Parses the next record of the raw message into the fields. Returns 1 when a record was
	 * read, 0 when none is left.
	 */
	public int FillNext() {
		boolean found = false;
		while (pos < raw.length()) {
			int end = raw.indexOf("\r\n", pos);
			String line = end < 0 ? raw.substring(pos) : raw.substring(pos, end);
			// Steps past the "\r\n"; a last line without one runs to the end of the message.
			pos = end < 0 ? raw.length() : end + 2;
			// "." ends a record and ".." a batch; a read may hold several batches
			if (line.equals(".") || line.equals("..")) {
				// Terminators before any field are skipped, so an empty record is never returned.
				if (found) return 1;
				continue;
			}
			if (line.length() < 2) continue;
			if (!found) {
				// Fields are reset only when a record's first line arrives, so a call that returns
				// 0 leaves the last record's values.
				clear();
				found = true;
			}
			String tag = line.substring(0, 2);
			// The value starts after the tag and one separator, e.g. "CD 12" gives "12".
			String value = line.length() > 3 ? line.substring(3) : "";
			try {
				// BF lines append to ByteArray in order, so a payload split over several lines is
				// rebuilt whole.
				if (tag.equals("TX")) Text = value;
				else if (tag.equals("CD")) command_id = Integer.parseInt(value.trim());
				else if (tag.equals("FR")) Fromid = value;
				else if (tag.equals("TO")) To = value;
				else if (tag.equals("ST")) Status = Integer.parseInt(value.trim());
				else if (tag.equals("MD")) Mode = Integer.parseInt(value.trim());
				else if (tag.equals("RM")) Room = value;
				else if (tag.equals("SZ")) Size = Integer.parseInt(value.trim());
				else if (tag.equals("BF")) ByteArray.write(Base64.decode(value.trim()));
			} catch (Exception e) {
				// a malformed field is skipped
			}
		}
		// A record with no terminator at the end of the message still counts.
		return found ? 1 : 0;
	}

	private void clear() {
		Text = "";
		Fromid = "";
		To = "";
		Room = "";
		Status = 0;
		Mode = 0;
		command_id = 0;
		Size = 0;
		// A new stream, so a reference kept from the previous record is left as it was.
		ByteArray = new ByteArrayOutputStream();
	}
}
