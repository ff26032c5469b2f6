package com.dalrito.library;

import com.dalrito.im.IM_Service;

import java.nio.charset.Charset;

/**
 * A pass's QR code carries its record "AuthCode;Deadline;Groupss;BuildingName;DeviceName;
 * ElevatorList;FloorList" as the hex digits of its UTF-8 bytes, two a byte.
 */
public class Encryption
{
	/**
	 * Gives back the record's text. Text that is not whole hex pairs gives "".
	 */
	public static String GFC_Decrypt(String qrString)
	{
		if(!qrString.matches("([0-9A-Fa-f]{2})*"))
		{
			return "";
		}
		// getHexToString keeps each byte as one ISO8859-1 char, so its bytes are the UTF-8 bytes.
		String bytes = IM_Service.getHexToString(qrString);
		return new String(bytes.getBytes(Charset.forName("ISO8859-1")), Charset.forName("UTF-8"));
	}
}
