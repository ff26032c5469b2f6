package com.dalrito.library;

/**
 * CRC of the controller's frames: CRC-16/MODBUS (reflected polynomial 0xA001, start 0xFFFF).
 */
public class CRC16
{
	/**
	 * Reads a frame of comma-separated hex bytes, such as "01,00,00,05,01,31,32,33,34", and gives
	 * its CRC as two upper-case hex bytes, low byte first: "31,32,33,34,35,36,37,38,39" gives
	 * "37,4B".
	 */
	public static String GetCrc16(String frame)
	{
		int crc = 0xFFFF;
		for(String hex : frame.split(","))
		{
			crc ^= Integer.parseInt(hex.trim(), 16) & 0xFF;
			for(int i = 0; i < 8; i++)
			{
				crc = ((crc & 1) != 0) ? (crc >> 1) ^ 0xA001 : crc >> 1;
			}
		}
		return String.format("%02X,%02X", crc & 0xFF, crc >> 8);
	}
}
