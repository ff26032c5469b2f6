/*
 * Receive only logs the message when DEBUG_MODE is true, DataAnalysis does nothing, and private
 * SendMessage passes a message to Variable.im_Service.Receive.
 */
package com.dalrito.protocol;

import android.util.Log;

import com.dalrito.library.Variable;

public class Protocol_MCU {
	public static final String TAG = "Protocol_MCU";
	
	public static boolean DEBUG_MODE= false;

	public Protocol_MCU() {

	}

	private void SendMessage(String message) {
		Variable.im_Service.Receive(message);
	}

	public void Receive(String message) {
		if(DEBUG_MODE)Log.d(TAG,"Method:Receive:"+message);
	}

	public void DataAnalysis(String[] mesArray) {
		
		
	}


}
