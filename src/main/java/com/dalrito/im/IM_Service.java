/*
 * Base Android service that holds the connection state and scan results filled in by IM_BLE, plus
 * scan, connect, disconnect, send and receive hooks that only log here and that IM_BLE overrides.
 * These fields are static, so the lists, connectStatus, deviceNum and encodingMode are shared with
 * the subclass, its static scan callback and any caller. It also carries the hex and text
 * conversion helpers that IM_BLE uses to encode outgoing bytes and decode incoming ones, and a
 * parser for raw BLE advertisement records.
 */
package com.dalrito.im;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IM_Service extends Service {
	public final static String TAG = "Service";
	public static boolean DEBUG_MODE=true;	
	/**
	 * IM_BLE sets it to 0, 1 and 2; onDestroy here sets it to 2.
	 */
	public static int connectStatus;
	//----------------------------------SCAN-------------------------------------------------
		public static ArrayList<BluetoothDevice> dictionary ;
		public static ArrayList<Integer> dictionaryRssi ;
		public static ArrayList<byte[]> dictionaryScanRecord ;

		public static int connectMode=0;
		public static int sendFreq=0;
		public static int deviceNum=0;
	//----------------------------------SCAN-------------------------------------------------
		public static int encodingMode;
	public static boolean isOpenBluetooth=false;
	
	@Override
	public IBinder onBind(Intent intent) {
		if(DEBUG_MODE){
			Log.d(TAG,"Method:onBind");
		}
		return null;
	}

	@Override
	public void onCreate() {
		if(DEBUG_MODE){
			Log.d(TAG,"Method:onCreate");
		}
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if(DEBUG_MODE){
			Log.d(TAG,"Method:onStart");
		}
		super.onStart(intent, startId);
		
	}

	@Override
	public void onDestroy() {
		if(DEBUG_MODE){
			Log.d(TAG,"Method:onDestroy");
		}
		super.onDestroy();
        Log.v("Casey","BLE斷線"+String.format("%d", 3));
        // Every destroy marks the link as down for readers of the static status.
        connectStatus=2;
	}
	///////////////////////以下為需要被繼承的函數///////////////////////
	public void StartScan(){
		if(DEBUG_MODE){
			Log.d(TAG,"Method:StartScan");
		}
	}
	public void StopScan(){
		if(DEBUG_MODE){
			Log.d(TAG,"Method:StopScan");
		}
	}
	public void DoConnection(){
		if(DEBUG_MODE){
			Log.d(TAG,"Method:DoConnection");
		}
	}
	public void DoDisconnect() {
		if(DEBUG_MODE){
			Log.d(TAG,"Method:DoDisconnect");
		}
	}
	public void SendMessage(String message){
		if(DEBUG_MODE){
			Log.d(TAG,"Method:SendMessage");
		}
	}
	public void Receive(String message){
		if(DEBUG_MODE){
			Log.d(TAG,"Method:Receive");
		}
	}
	
	public class IM_ServiceBinder extends Binder {
		
	}
	///////////////////////以下為通用函數///////////////////////
	/**********************************************************************
	 * 字串轉16進為
	 **********************************************************************/
    public static String getStringToHex(String strValue){
        // Encodes each ISO8859-1 byte as two uppercase hex digits, for example "A" gives "41".
        // Negative bytes are raised by 256, so byte -1 becomes 255 and then "FF". On an exception
        // the stack trace is printed and the hex built so far is returned.
        int intCounts;
        int intI;
        int intHex;
        String strHex;
        String strReturn = "";
        byte[] byteData;
        try{
            byteData = strValue.getBytes("ISO8859-1");
            intCounts = byteData.length;
            for(intI=0; intI<intCounts; intI++){
                intHex = byteData[intI];
                if(intHex<0){ intHex = 256 + intHex;}
                if(intHex<16){
                    strHex = "0" + Integer.toHexString(intHex).toUpperCase();
                }else{
                    strHex = Integer.toHexString(intHex).toUpperCase();
                }
                strReturn += strHex ;
            }
        } catch (Exception ex){ex.printStackTrace();}
        return strReturn ;
    }
 
    public static String getHexToString(String strValue){
        // Reads two hex digits per output byte. A trailing odd digit is ignored because the count
        // is length/2, so "414" decodes only "41", giving "A". A non-hex pair throws inside the
        // try and leaves the empty string as the result.
        int intCounts = strValue.length()/2 ;
        int intI;
        int intHex;
        String strHex;
        String strReturn = "";
        byte[] byteData = new byte[intCounts];
        try{
            for(intI=0; intI<intCounts; intI++){
                strHex = strValue.substring(0, 2 );
                strValue = strValue.substring(2);
                intHex = Integer.parseInt(strHex ,16);
                if(intHex>128){ intHex = intHex - 256 ; }
                byteData[intI] = (byte)intHex ;
            }
            strReturn = new String(byteData  , "ISO8859-1" );
        } catch (Exception ex){ex.printStackTrace();}
		return strReturn ;
	}
	
	/**********************************************************************
	 * Byte轉換為16進位字串
	 **********************************************************************/
    public static String ByteToHex(byte bytes){
        // Takes the high nibble by shifting right by 4 and the low nibble directly, masking each
        // to 0..15. The mask removes sign extension, so byte 0xA5 (-91) gives -6 & 0x0F = 10 and
        // then 5, that is "A5".
        int mask =0x0F;
        int shift = 4;
        String HexTable = "0123456789ABCDEF";
        String strReturn = "";
        strReturn += (HexTable.charAt( (bytes >>shift) & mask  ));
        strReturn += (HexTable.charAt( (bytes ) & mask  ));
        return strReturn;
    }

    public static String HexToAscii(String hex){
        StringBuilder output = new StringBuilder();
        // Each pair of hex digits becomes one char; IM_BLE passes single ByteToHex results, so
        // each call yields one char. With odd-length input the last substring runs past the end
        // and throws.
        for(int i=0; i<hex.length(); i+=2){
            int ascii = Integer.parseInt(hex.substring(i, i+2), 16);
            output.append((char) ascii);
        }
        return output.toString();
    }
    
    public static byte[] AsciiToHex(String str){
    	char[] buffer = str.toCharArray();
    	byte[] b = new byte[buffer.length];
    	for (int i = 0; i < b.length; i++) {
    	    // The cast keeps the low eight bits, so chars up to 0xFF map one to one and higher
    	    // chars lose their upper bits.
    	    b[i] = (byte) buffer[i];
    	}
        return b;
    }

	public static final class BleUtil {
		private final static String TAG = BleUtil.class.getSimpleName();

		/**
		 * Return a BleAdvertisedData which include service's UUID and Name.
		 */
		public static BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
			// Walks the record as AD structures, each a length byte, a type byte and length-1 data
			// bytes, collecting service UUIDs and the name. A null record gives an empty list and
			// no name.
			List<UUID> uuids = new ArrayList<UUID>();
			String name = null;
			if(advertisedData == null){
				return new BleAdvertisedData(uuids, name);
			}

			ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
			// Stops at a zero length or at a length larger than the bytes left, so a truncated
			// record ends parsing instead of reading past the end.
			while (buffer.remaining() > 2) {
				int length = buffer.get() & 0xFF;
				if (length == 0)
					break;

				byte type = buffer.get();
				if (length - 1 > buffer.remaining())
					break;
				Log.d("Quill", "type = "+type);
				switch (type) {
				case 0x02: // Partial list of 16-bit UUIDs
				case 0x03: // Complete list of 16-bit UUIDs
					// length still counts the type byte, so length >= 3 means at least two UUID
					// bytes remain, and length 5 yields two UUIDs. Each little-endian short is
					// widened into the Bluetooth base UUID, so bytes F0 FF give
					// 0000fff0-0000-1000-8000-00805f9b34fb.
					while (length >= 3) {
						uuids.add(UUID.fromString(String.format(
								"%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
						length -= 2;
					}
					break;

				case 0x06: // Partial list of 128-bit UUIDs
				case 0x07: // Complete list of 128-bit UUIDs
					while (length >= 17) {
						// The 16 bytes are little-endian, so the low half comes first.
						long lsb = buffer.getLong();
						long msb = buffer.getLong();
						uuids.add(new UUID(msb, lsb));
						length -= 16;
					}
					break;
				// Complete Local Name in the Bluetooth advertising format; its length-1 bytes are
				// read as UTF-8.
				case 0x09:
					Log.d("Quill", "0x09");
					byte[] data = new byte[length-1];

					buffer.get(data);
					try {
						name = new String(data, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					break;

				default:
					// Skips the data of unhandled types so that the next length byte is read at
					// the right place.
					buffer.position(buffer.position() + length - 1);
					break;
				}
			}
			return new BleAdvertisedData(uuids, name);
		}

	}

	public static class BleAdvertisedData {
		private String mName;
		private List<UUID> mUuids;

		public BleAdvertisedData(List<UUID> uuids, String name){
			mUuids = uuids;
			mName = name;
		}

		public List<UUID> getUuids(){
			return mUuids;
		}

		public String getName(){
			// Returns the text "Null" instead of null when no name was parsed.
			if (mName == null) {
				return "Null";
			}
			return mName;
		}
	}

}
