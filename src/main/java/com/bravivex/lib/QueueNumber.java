/*
 * Holds one queue ticket and converts it to and from wire formats. Process fills the fields from a
 * Chattext: fixed-width byte fields come from its ByteArray, and hex-encoded little-endian doubles
 * and text slices come from its Text and Fromid. getQNumber packs a subset of the string fields
 * back into a fixed 1068-byte buffer. The static helpers turn hex strings into doubles and
 * spreadsheet day serials into day/month/year text.
 */
package com.bravivex.lib;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;

public class QueueNumber implements Serializable {
	/**
	 * Fields packed by getQNumber start as empty strings, while Service, Status, UserID and the
	 * other strings not set here start null.
	 */
	public QueueNumber(int iNum) {
		QNumber = iNum;
		Priority = 4;
		PrevStatus = "";
		Action = "";
		Tag = "";
		ICNum = "";
		Name = "";
		Info = "";
		EpNo = "";
		Alias = "";
		Alias_Num = "";
		NextStatus = "";
		PhoneNo = "";
		next_process_id = 0;
		Type = 4;
	}

	public int QNumber;
	public int Priority;
	public String Service;
	public String ServiceType;
	public String Department;
	public String Status;
	public String PrevStatus;
	public String Action;
	public String Tag;
	public String ICNum;
	public String Name;
	public String Info;
	public String EpNo;
	public String Alias;
	public String Alias_Num;
	public String UserID;
	public String TerminalType;
	public String NextStatus;
	public String PhoneNo;
	public int next_process_id;
	public int Id;
	public double start_time;
	public double prevtime;
	public double duration;
	public int Type;
	public int access;
	public String RoomId;

	public static String reverseHex(String hex) {
		// Reverses the order of two-character pairs, turning little-endian hex into big-endian:
		// "000000000000F03F" becomes "3FF0000000000000". The length must be even.
		int i = hex.length();
		String sRet = "";
		while (i > 0) {
			sRet = sRet + hex.substring(i - 2, i);
		    i = i - 2;
		}
		return sRet;
	}

	public int readInt(DataInputStream in) {
		byte[] bigEndianInt = new byte[4];
		try {
			in.readFully(bigEndianInt, 0, 4);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Assembles the four bytes little-endian, so 01 00 00 00 gives 1. If the read fails, any
		// bytes not filled stay zero.
		return (bigEndianInt[3] & 0xFF) << 24 | (bigEndianInt[2] & 0xFF) << 16
				| (bigEndianInt[1] & 0xFF) << 8 | bigEndianInt[0] & 0xFF;
	}
	public byte[] getQNumber() {
		// Each value is copied at a fixed offset (EpNo 0, ICNum 130, Info 165, Action 515, PhoneNo
		// 1033, Alias 1058, Alias_Num 1063) using the default charset. Unused bytes stay zero, and
		// each value must fit before the next offset and within the 1068 bytes.
		byte[] asCII = new byte[1068];
		byte[] ep = EpNo.getBytes();
		byte[] ICNum1 = ICNum.getBytes();
		byte[] Info1 = Info.getBytes();
		byte[] Action1 = Action.getBytes();
		byte[] Alias_Color = Alias.getBytes();
		byte[] Alias_Num1 = Alias_Num.getBytes();
		byte[] Phone_No = PhoneNo.getBytes();
		for (int i = 0; i < ep.length; i++) {
			asCII[i] = ep[i];
		}
		for (int i = 0; i < ICNum1.length; i++) {
			asCII[i + 130] = ICNum1[i];
		}
		for (int i = 0; i < Info1.length; i++) {
			asCII[i + 165] = Info1[i];
		}
		for (int i = 0; i < Action1.length; i++) {
			asCII[i + 515] = Action1[i];
		}
		for (int i = 0; i < Phone_No.length; i++) {
			asCII[i + 1033] = Phone_No[i];
		}
		for (int i = 0; i < Alias_Color.length; i++) {
			asCII[i + 1058] = Alias_Color[i];
		}
		for (int i = 0; i < Alias_Num1.length; i++) {
			asCII[i + 1063] = Alias_Num1[i];
		}
		return asCII;
	}

	private static byte[] fromHexString(String hexString) {
		if (hexString.length() % 2 != 0) {
			throw new IllegalArgumentException(
					"Input string must contain an even number of characters");
		}
		final byte result[] = new byte[hexString.length() / 2];
		final char enc[] = hexString.toCharArray();
		for (int i = 0; i < enc.length; i += 2) {
			StringBuilder curr = new StringBuilder(2);
			curr.append(enc[i]).append(enc[i + 1]);
			// Each pair is parsed in base 16 and cast to a byte, so "F0" becomes -16; a non-hex
			// character throws NumberFormatException.
			result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
		}
		return result;
	}

	public static double HexToDouble(String hex) {
		DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(
				fromHexString(hex)));
		double dRet;
		try {
			// Reads the first eight bytes as a big-endian IEEE double, so "3FF0000000000000" gives
			// 1.0. Fewer than eight bytes end in EOFException and a result of 0.
			dRet = dataIn.readDouble();
		} catch (IOException e) {
			e.printStackTrace();
			dRet = 0;
		}
		return dRet;
	}

	public static String excel_D2DMY(double serial) {
		if (serial < 1) {
			return "";
		}
		// Excel treats 1900 as a leap year
		if (serial == 60) {
			return "29/2/1900";
		}
		if (serial < 60) {
			// Serials before the false leap day are shifted up by one so that the conversion below
			// lines up. Serial 1 becomes day number 2415021, giving 1/1/1900, and 61 gives
			// 1/3/1900.
			serial++;
		}
		// convert the Julian day number to day/month/year
		double l = serial + 68569 + 2415019;
		double n = Math.floor(l * 4 / 146097);
		l = l - Math.floor((146097 * n + 3) / 4);
		double i = Math.floor((1 + l) * 4000 / 1461001);
		l = l - Math.floor(1461 * i / 4) + 31;
		double j = Math.floor(l * 80 / 2447);
		int day = (int) l - (int) Math.floor(2447 * j / 80);
		double k = Math.floor(j / 11);
		int month = (int) (j + 2 - 12 * k);
		int year = (int) ((n - 49) * 100 + i + k);
		return String.valueOf(day) + "/" + String.valueOf(month) + "/"
				+ String.valueOf(year);
	}

	public void Process(Chattext mct) {
		if (mct.ByteArray.size() > 0) {
			DataInputStream dataIn = new DataInputStream(
					new ByteArrayInputStream(mct.ByteArray.toByteArray()));
			// The fixed-width layout is read in order: EpNo 125 bytes, 4 skipped, ICNum 35, Info
			// 125, Status 75, Name 150, Action 35, 110 skipped, Id as a little-endian int at
			// offset 659, 367 skipped, PhoneNo 25, Alias 5, Alias_Num 5. Each byte maps straight
			// to a char, and trim strips the zero padding.
			char[] arr = new char[125];
			for (int i = 0; i < 125; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					// A short buffer throws EOFException here. The char stays zero and is trimmed
					// off, so the field ends up empty.
					e.printStackTrace();
				}
			}
			EpNo = new String(arr).trim();

			try {
				dataIn.skipBytes(4);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			arr = new char[35];
			for (int i = 0; i < 35; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ICNum = new String(arr).trim();
			arr = new char[125];
			for (int i = 0; i < 125; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Info = new String(arr).trim();
			arr = new char[75];
			for (int i = 0; i < 75; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Status = new String(arr).trim();
			arr = new char[150];
			for (int i = 0; i < 150; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Name = new String(arr).trim();
			arr = new char[35];
			for (int i = 0; i < 35; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Action = new String(arr).trim();
			try {
				dataIn.skipBytes(110);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			Id = readInt(dataIn);
			try {
				dataIn.skipBytes(367);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			arr = new char[25];
			for (int i = 0; i < 25; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			PhoneNo = new String(arr).trim();
			arr = new char[5];
			for (int i = 0; i < 5; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Alias = new String(arr).trim();
			arr = new char[5];
			for (int i = 0; i < 5; i++) {
				try {
					arr[i] = (char) dataIn.readUnsignedByte();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Alias_Num = new String(arr).trim();
			Log.d("QNUM", "Alias:" + Alias + " Alias_Num:" + Alias_Num);
			// Text carries two 16-hex-digit little-endian doubles at characters 7 and 24, a
			// one-digit Type at 41 and the service name from 43 onward. Fromid carries prevtime in
			// its first 16 characters and the room ID from 17 onward.
			start_time = HexToDouble(reverseHex(mct.Text.substring(7, 23)));
			excel_D2DMY(start_time);
			duration = HexToDouble(reverseHex(mct.Text.substring(24, 40)));
			prevtime = HexToDouble(reverseHex(mct.Fromid.substring(0, 16)));
			Service = mct.Text.substring(43);
			Type = Integer.parseInt(mct.Text.substring(41, 42));
			RoomId = mct.Fromid.substring(17);
		}
	}
}
