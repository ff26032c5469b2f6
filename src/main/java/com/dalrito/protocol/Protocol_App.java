/*
 * Frames commands for a controller as comma-separated hex fields (function code, sequence, data
 * index, byte count, data bytes, CRC16) and queues them in SendMessagArray. ProcessFlow runs on
 * the Timer handler miFrequency ms after each OpenProtocolLoop call and sends the queue head.
 * Receive checks the CRC and length, then matches the reply's sequence to the head. A match
 * removes the head, schedules the next send and dispatches on the function code to the Update
 * methods, which report to Variable.NowActivity.UpdatedInterface. ProtocolMode selects what
 * ProcessFlow does, and ProcessInterrupt resets everything if no matching reply arrives within
 * dieCountdown ms.
 */
package com.dalrito.protocol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.dalrito.im.IM_Service;
import com.dalrito.library.CRC16;
import com.dalrito.library.ModuleClass;
import com.dalrito.library.Variable;

import java.util.ArrayList;

public class Protocol_App {
	public static final String TAG = "Protocol_App";

	public static boolean DEBUG_MODE = true;

	public static int InitMode; // 初始化模式
	public static int CommMode; // 通訊模式
	public static Handler Timer;
	public static Handler TimeOutTimer;
	public PTC ProtocolMode;
	/**
	 * Delay in ms before ProcessFlow runs after being posted; InitParameter sets it to 500.
	 */
	public static long miFrequency; // 執行緒頻率
	/**
	 * Delay in ms before ProcessInterrupt fires after the head frame is first sent; InitParameter
	 * sets it to 5000.
	 */
	public static int dieCountdown;

	public int searchString1; // 搜尋用

	public String Strss;

	// Android端傳送的指令集
	public static ArrayList<String> SendMessagArray;

	public enum PTC {
		PROTOCOL_OPEN, // 剛開app:初始化變數
		PROTOCOL_INIT, // 還未掃瞄 or 掃瞄正確沒回應 or 其他初始化問題
		PROTOCOL_PIN, // MCU已回應pin掃瞄成功
		PROTOCOL_SYNC, // 同步中
		PROTOCOL_COMM, // 訊息傳送中
		PROTOCOL_END, // 結束PTC
		PROTOCOL_TimeOut, // 5秒逾時
		PROTOCOL_IDERROR, // 掃TagId錯誤QRCODE
		PROTOCOL_ERROR, // 錯誤，重送第一筆指令
		PROTOCOL_PAUSE, // 暫停timer loop
		PROTOCOL_CLOSE // 關閉app
	}

	/**
	 * The handlers and queue are static, so each construction replaces those shared by every
	 * instance; Handler() binds to the calling thread's Looper.
	 */
	public Protocol_App() {
		Timer = new Handler();
		TimeOutTimer = new Handler();
		SendMessagArray = new ArrayList<String>();
		InitParameter();
	}

	/**
	 * Mode must be OPEN while ClearData runs so the queue is emptied, and is then left at INIT so
	 * the next ProcessFlow sends.
	 */
	public void InitParameter() {
		miFrequency = 500;
		dieCountdown = 5000;
		ProtocolMode = PTC.PROTOCOL_OPEN;
		ClearData();
		ProtocolMode = PTC.PROTOCOL_INIT;
	}

	public void ClearData() {
		// In any other mode the pending frames are kept and only the search fields are reset.
		if (ProtocolMode == PTC.PROTOCOL_OPEN) {
			Log.d(TAG, "ClearData");
			SendMessagArray.removeAll(SendMessagArray);
		}
		searchString1 = -1;
		Strss = "";
	}

	/**
	 * Removing first keeps at most one ProcessFlow pending, so repeated calls restart the delay
	 * rather than stacking sends.
	 */
	public void OpenProtocolLoop() {
		Timer.removeCallbacks(ProcessFlow);
		Timer.postDelayed(ProcessFlow, miFrequency);
		Log.d(TAG,"0915 reset");
	}

	public void SendMessage(String message) {
		if (DEBUG_MODE)
			Log.d(TAG, "App:" + message);

		Variable.im_Service.SendMessage(message);
	}

	/**
	 * Replies whose sequence does not equal the queue head's are dropped without any report.
	 */
	public void Receive(String message) {
		if (DEBUG_MODE)
			Log.d(TAG, "Mcu:" + message);

//		chksum 正確,再進行解析與更新動作
		if (Checksum(message)) {

			Log.d(TAG, "正確通過 : " + message);

			String[] strArray = message.split(",");

//			Sequence 檢查
			if (!SendMessagArray.isEmpty() && strArray[1].equalsIgnoreCase(SendMessagArray.get(0).split(",")[1])) {

//				傳送正確，停止逾時計時
				TimeOutTimer.removeCallbacks(processInterrupt);
				// Clearing the reference lets the next ProcessFlow arm a fresh timeout for the
				// next queued frame.
				processInterrupt = null;
				// 清除sendMessagArray內不用再繼續傳送的字串
				SendMessagArray.remove(0);

//				傳送剩下的指令
				if (ProtocolMode == PTC.PROTOCOL_INIT || ProtocolMode == PTC.PROTOCOL_COMM) {
					Timer.removeCallbacks(ProcessFlow);
					Timer.postDelayed(ProcessFlow, miFrequency);
				}

//				Function Code
				if (strArray[0].equals("01")) {
					// A success reply needs "00" in its third field; its fifth and sixth fields
					// carry the module number and floor.
					if (strArray[2].equals("00")) {
						Flag01 = false;
						Update_01(strArray[4], strArray[5]);
					} else {
						UpdateErrorSYS("8");
					}
				} else if (strArray[0].equals("02")) {
					// A 02 reply arriving while Flag01 is still set, meaning no successful 01
					// reply yet, is reported as ErrorSYS-8.
					if (!Flag01) {
						Update_02(strArray[4], strArray[5]);
					} else {
						UpdateErrorSYS("8");
					}
				} else if (strArray[0].equals("03")) {
					if (strArray[2].equals("00")) {
						Update_03();
					}
				} else if (strArray[0].charAt(0) == '8') { // MCU執行失敗回傳
					// Error Code
					UpdateErrorMCU(strArray[2]);
				}
			}
		} else {
			Log.e(TAG, "chksum錯誤 : " + message);
		}
	}

//	# Function_Code 01h
	private boolean Flag01 = false;

	/**
	 * Payload is the module ID "01" followed by the hex form of the code.
	 */
	public void Send_01(String AuthCode) {
		ModuleClass.nowFunction = ModuleClass.Function.Verification;
		String ModuleID = "01";
		Flag01 = true;
		String authcode = Variable.StringToHex(AuthCode);
		Send("01", ModuleID + authcode);
	}

	public void Send_02(String srcFloor, int destFloor) {
//		# Function_Code 02h
//		叫車時的送出訊號
		ModuleClass.nowFunction = ModuleClass.Function.PREG;
		// E.g. destFloor 10 gives Integer.toHexString "a" before StringPlace sets it to width 2;
		// srcFloor is appended as given.
		String dest = Variable.StringPlace(Integer.toHexString(destFloor), 2);
		Log.d("Asiz","叫車 = " + srcFloor + " , " + dest);
		Send("02", srcFloor + dest);
	}

	public void Send_03() {
		ModuleClass.nowFunction = ModuleClass.Function.Device_Update;
		String BuildingName = getDeviceCode(Variable.NowQrcode.BuildingName);
		String DeviceName = getDeviceCode(Variable.NowQrcode.DeviceName);
		String FloorList = getFloorListCode(Variable.NowQrcode.FloorList);
		String str = String.format("%s;%s;%s;",Variable.NowQrcode.AuthCode,Variable.NowQrcode.Deadline,Variable.NowQrcode.Groupss);
		str = Variable.StringToHex(str);
		// Payload is hex of "auth;deadline;groups;", the building name, literal 3B (ASCII ';'),
		// the device name, hex of ";" plus the elevator list, then the floor list.
		str = String.format("%s%s3B%s%s3B%s",
				str,
				BuildingName,
				DeviceName,
				Variable.StringToHex(String.format(";%s",Variable.NowQrcode.ElevatorList)),
				FloorList
				);
		Log.d(TAG,"0916 " + "str=" + str);

		Send("03", str);
	}

	// 資料每28字元切成一個封包，最後一個封包的 Data index 為 00
	private void Send(String Function_Code, String Data) {
		int flag = 1;
		int flow = 1;
		// ByteCount is the number of extra chunks: 60 characters gives 59/28 = 2, so three chunks
		// 0–28, 28–56, 56–60; 28 or fewer gives one chunk.
		int ByteCount = (Data.length() <= 28) ? 0 : (Data.length() - 1) / 28;
		// All chunks of one command share a single sequence, so each reply to that sequence
		// removes one chunk from the head.
		String Sequence = getSequence();
		int k = 0;

		do {
			int j = flow * 28;
			if (flow > ByteCount) {
				flag = 0;
				j = Data.length();
			}

			String d = addComma(Data.substring(k, j));
			String[] StrArray = d.split(",");
			// The byte count is the number of two-character pairs in the chunk, written in hex.
			String Byte_count = Variable.StringPlace(Integer.toHexString(StrArray.length), 2);
			String Data_index = Variable.StringPlace(Integer.toHexString(flag), 2);
			String str = String.format("%s,%s,%s,%s,%s",
					Function_Code,
					Sequence,
					Data_index,
					Byte_count, d);
			str = String.format("%s,%s", str, CRC16.GetCrc16(str));
			SendMessagArray.add(str);

			flow++;
			k = j;

		} while (flag != 0);

		OpenProtocolLoop();
	}

	private void Update_01(String Module, String Floor) {
		Log.d("Asiz","模組編號  = " + Module);
		Log.d("Asiz","所在樓層  = " + Floor);
		String[] FloorList = Variable.NowQrcode.FloorList.split("\\|");
		int floor = Integer.parseInt(Floor, 16);
		
		// Floor is parsed as hex and must be between 1 and the number of "|" entries in FloorList,
		// and no more than 0x40.
		if (floor > FloorList.length || floor == 0 || floor > 0x40) {
			UpdateErrorSYS("3");
			Log.d("janet", "設備所在樓不在合理範圍情況");
		} else {
			if(Module.equals("01") == false)
			{
				UpdateErrorSYS("3");
				Log.d("janet","ModuleID不一致情況 ");
			}
			else if(floor == Variable.destFloor)
			{
				UpdateErrorSYS("F");
			}
			else
			{
				Variable.NowActivity.UpdatedInterface("Validation-" + Floor);
			}
		}
	}
	
	private void Update_02(String DestFloor, String CarId) {
		// The reply's destination floor is hex and must equal Variable.destFloor before the car
		// letter is looked up.
		int destfloor = Integer.parseInt(DestFloor,16);
		
		if(destfloor != Variable.destFloor)
		{
			UpdateErrorSYS("3");
			Log.d("janet","目標樓不一致情況");
			Log.d("janet","destfloor=" + destfloor);
			Log.d("janet","Variable.destFloor=" + Variable.destFloor);
		}
		else
		{
			String car = GetElevatorList(CarId);
			if(car == null)
			{
				UpdateErrorSYS("3");
				Log.d("janet","CarId == null");
			}
			else
			{
				Variable.NowActivity.UpdatedInterface("SentCar-" + car);
			}
		}
	}
	
	private String GetElevatorList(String carid)
	{	 //傳出去   A~H的電梯
		// carid is parsed as decimal. It must be 1 to 8 and indexes the "_"-separated
		// ElevatorList. A "*" entry, or none, means no car.
		int id = Integer.parseInt(carid); //傳進來
		
		if(id == 0 || id > 8 ){
			return null;
		}
		String[] ElevatorList = Variable.NowQrcode.ElevatorList.split("_");
		
		// With ElevatorList "A_B_*", id 2 yields "B" and id 3 yields null.
		if(id > ElevatorList.length || ElevatorList[id - 1].equals("*")) return null;
		
		return ElevatorList[id - 1];
	}
	
	private void Update_03() {
		Variable.NowActivity.UpdatedInterface("Information");
	}

	private void UpdateError(String error) {
		TimeOutTimer.removeCallbacks(processInterrupt);
		Variable.NowActivity.UpdatedInterface("Error-" + error);
	}

	/**
	 * Each Update error method cancels the pending timeout before reporting, so the error is not
	 * followed by a TimeOut report.
	 */
	private void UpdateErrorSYS(String error) {
		TimeOutTimer.removeCallbacks(processInterrupt);
		Variable.NowActivity.UpdatedInterface("ErrorSYS-" + error);
	}

	private void UpdateErrorMCU(String error) {
		TimeOutTimer.removeCallbacks(processInterrupt);
		Variable.NowActivity.UpdatedInterface("ErrorMCU-" + error);
	}

	/**
	 * Splits hex text into comma-separated pairs, e.g. "0A1B" to "0A,1B"; odd-length input yields
	 * an empty string.
	 */
	private String addComma(String str) {
		String strC = "";
		if (str.length() % 2 == 0) {
			for (int i = 0; i < str.length(); i += 2) {
				if (!strC.equals("")) {
					strC += ",";
				}
				strC += str.substring(i, i + 2);
			}
			return strC;
		} else {
			return strC;
		}
	}

	private boolean Checksum(String str) {
		boolean Status = false;
		String tmp = "";

		if (str.length() > 5) {
			String[] strAry = str.split(",");
			// The last five characters are compared, ignoring case, with CRC16 of everything
			// before the comma that precedes them.
			tmp = str.substring(str.length() - 5, str.length());
			String chksum = CRC16.GetCrc16(str.substring(0, str.length() - 6));
			if (chksum.equalsIgnoreCase(tmp)) {
				// Function codes above 0x80 pass once the CRC matches; others must also be long
				// enough for their declared byte count.
				if (Integer.parseInt(strAry[0], 16) > 128) {
					Status = true;
				} else {
					Log.d(TAG,"0710 str.length()=" + str.length());
					if(str.length() >= 10)
					{
						Log.d(TAG,"0710 str=" + str);
						// Characters 9–10 are the byte-count field in "FF,SS,II,CC,".
						String len = str.substring(9,11);
						Log.d(TAG,"0710 len=" + len);
						int length = Integer.parseInt(len, 16);
						Log.d(TAG,"0710 length=" + length);
						// A 12-character header, three characters per data byte and ",CRC" make 17
						// + 3n; e.g. count 2 needs at least 23 characters.
						if(str.length() >= (17 + (length * 3))) Status = true;						
					}
				}
			}
		}
		return Status;
	}

	/**
	 * Returns the smallest sequence not used by any queued frame, rescanning after each hit so
	 * order does not matter; queued 00, 01, 03 give p = 2.
	 */
	private String getSequence() {
		String seq = "";
		int p = 0;
		boolean check;

		do {
			check = false;
			for (int i = 0; i < SendMessagArray.size(); i++) {
				int k = Integer.parseInt(SendMessagArray.get(i).split(",")[1],
						16);
				if (k == p) {
					p++;
					check = true;
					break;
				}
			}
		} while (check);

		seq = Variable.StringPlace(Integer.toHexString(p), 2);

		return seq;
	}

	private String getDeviceCode(String str) {
		String code = "";

		for(int i=0; i<str.length(); i++) {
			String t = str.substring(i, i+1);
			// Characters in the CJK range U+4E00–U+9FA5 go through StringToUTF8; all others go
			// through StringToHex.
			if( t.matches("[\\u4E00-\\u9FA5]+") ) {
				code += Variable.StringToUTF8(t);
			} else {
				code += Variable.StringToHex(t);
			}

		}

		return code;
	}

	/**
	 * Each "|" entry is split on "_" into three parts and re-encoded with hex separators; only the
	 * middle part is encoded character by character.
	 */
	private String getFloorListCode(String str) {
		String[] FloorList = str.split("\\|");
		String code = "";

		for(int i=0; i<FloorList.length; i++) {
			String[] floor = FloorList[i].split("\\_");
			// Returns what has been built so far once an entry has fewer than three "_" parts.
			if(floor.length < 3) return code;

			code += Variable.StringToHex(floor[0]);
			code += Variable.StringToHex("_");
			for(int j=0; j<floor[1].length(); j++) {
				String t = floor[1].substring(j, j+1);
				if( t.matches("[\\u4E00-\\u9FA5]+") ) {
					code += Variable.StringToUTF8(t);
				} else if ( t.matches("[\\ufee0-\\uffdf]+") ) {
					code += Variable.StringToUTF8(t);
				} else {
					code += Variable.StringToHex(t);
				}
			}
			code += Variable.StringToHex("_");
			code += Variable.StringToHex(floor[2]);
			if(i != (FloorList.length-1) ) code += Variable.StringToHex("|");
		}

		return code;
	}

	/**
	 * Runs once per post; it does not repost itself, so the next send depends on Receive or
	 * OpenProtocolLoop posting it again.
	 */
	private final Runnable ProcessFlow = new Runnable() {

		@Override
		public void run() {
			
			// A connectStatus above 1 forces the timeout path whatever the current mode.
			if(IM_Service.connectStatus>1)
			{
				ProtocolMode = PTC.PROTOCOL_TimeOut;
				Log.d(TAG,"0915 ProtocolMode = PTC.PROTOCOL_END");
				Log.d(TAG,"0915 IM_Service.connectStatus = " + IM_Service.connectStatus);
			}
			
			Log.d(TAG,"0915 ProtocolMode=" + ProtocolMode);
			switch (ProtocolMode) {

			case PROTOCOL_OPEN:
				// not do anything:
				Timer.removeCallbacks(ProcessFlow);
				return;

			// Resends the head once and stops both timers, so nothing further is sent until the
			// loop is posted again.
			case PROTOCOL_ERROR:
				if (SendMessagArray.size() > 0)
					SendMessage(SendMessagArray.get(0));
				Timer.removeCallbacks(ProcessFlow);
				TimeOutTimer.removeCallbacks(processInterrupt);
				break;

			case PROTOCOL_INIT:
			case PROTOCOL_COMM:

				Log.d("janet","0915 send msg");
				if (SendMessagArray.size() > 0) {
					// The timeout is armed only when the head is first sent, not on later sends of
					// the same frame.
					if (processInterrupt == null) {
						processInterrupt = new ProcessInterrupt();
						TimeOutTimer.removeCallbacks(processInterrupt);
						TimeOutTimer.postDelayed(processInterrupt, dieCountdown);
					}
					SendMessage(SendMessagArray.get(0));
				}
				break;

			case PROTOCOL_TimeOut: // 掉線

				Timer.removeCallbacks(ProcessFlow); // 防重複
				TimeOutTimer.removeCallbacks(processInterrupt);
				processInterrupt = null;
				// InitParameter empties the queue and leaves the mode at INIT.
				InitParameter();
				Log.d(TAG,"0606 time-1");
				Variable.NowActivity.UpdatedInterface("TimeOut");
				break;

			case PROTOCOL_END: // 正常

				// Empties the queue but leaves ProtocolMode at END, so later posts send nothing.
				SendMessagArray.removeAll(SendMessagArray);
				Log.d("RAKI", "-------------結束PTC");
				Timer.removeCallbacks(ProcessFlow);
				TimeOutTimer.removeCallbacks(processInterrupt);
				break;

			case PROTOCOL_IDERROR:
			
				AlertDialog.Builder alert = new AlertDialog.Builder(
						Variable.NowActivity);
				alert.setTitle("Error!");
				alert.setMessage("Wrong PIN");
				alert.setNegativeButton("Close",
						new DialogInterface.OnClickListener() {// Button click
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				alert.show();
				// After the dialog is shown, END stops further sends.
				ProtocolMode = PTC.PROTOCOL_END;
				Timer.removeCallbacks(ProcessFlow);
				TimeOutTimer.removeCallbacks(processInterrupt);
				break;

			default:
				break;

			}
		}
	};
	
	/**
	 * Null means no timeout is armed for the current head frame.
	 */
	private ProcessInterrupt processInterrupt = null;

	private class ProcessInterrupt implements Runnable
	{
		public ProcessInterrupt() 
		{
			
		}

		/**
		 * Fires when the head frame got no matching reply within dieCountdown ms; it resets
		 * parameters, empties the queue and reports TimeOut.
		 */
		public void run()
		{
			Log.d(TAG,"0606 5秒無回應 該斷線了");
			InitParameter();
			Variable.NowActivity.UpdatedInterface("TimeOut");
			processInterrupt = null;
			Timer.removeCallbacks(ProcessFlow);
			TimeOutTimer.removeCallbacks(processInterrupt);
		}
	}
	
}
