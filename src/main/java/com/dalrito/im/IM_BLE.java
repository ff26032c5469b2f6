/*
 * Runs a BLE link to a serial-style GATT device as an Android service. Scanning fills the shared
 * device lists, the caller puts an index into deviceNum and calls DoConnection, and the GATT
 * callback then discovers services, enables notifications on the RX characteristic and caches the
 * TX characteristic. SendMessage encodes outgoing text and writes it to TX; incoming notifications
 * are turned back into text and handed to Variable.protocol_App through Receive. Progress is
 * reported through connectStatus (0 while connecting, 1 once ready or data arrives, 2 after a drop
 * or failure) and through UpdatedInterface strings sent to Variable.NowActivity. Connection state
 * is static, so every instance of the service shares it.
 */
package com.dalrito.im;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalrito.elevator_system.R;
import com.dalrito.library.ModuleClass;
import com.dalrito.library.Variable;

import java.util.ArrayList;
import java.util.UUID;

public class IM_BLE extends IM_Service {

	/*********************************************************************
	 * 藍芽的服務
	 *********************************************************************/
	public final static String TAG = "IM_BLE";
	public static boolean DEBUG_MODE = true;
	private static final long SCAN_PERIOD = 10000;
	private static Handler mHandler;

	/**
	 * RX is the characteristic whose notifications are enabled and TX is the one written to, as
	 * set up in onServicesDiscovered and SendMessage.
	 */
	private static final UUID UUID_RS232_SERVICE = UUID
			.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
	private static final UUID UUID_RS232_RX = UUID
			.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
	private static final UUID UUID_RS232_TX = UUID
			.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
	private static final UUID UUID_CCCD = UUID
			.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * Static so that the static scan callback and every service instance use the same adapter and
	 * connection; onCreate resets them.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null whenever no connection is open; DoDisconnect and onCreate close and clear it, and
	 * SendMessage checks it before writing.
	 */
	private static BluetoothGatt mBluetoothGatt = null;
	/**
	 * Set only when discovery finds the RS232 service; a disconnect does not clear it, so writes
	 * also depend on mBluetoothGatt being non-null.
	 */
	private static BluetoothGattCharacteristic Characteristic_TX;

	/**
	 * A device is added only once per address, only when its RSSI is above -90 and only when its
	 * name contains "GFC" or "gfc". The three dictionary lists are appended together, so one index
	 * refers to the same device in each.
	 */
	private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			boolean isSame = false;
			// Linear duplicate check by address, so a device that is reported again is not added a
			// second time.
			for (int i = 0; i < dictionary.size(); i++) {
				if (dictionary.get(i).getAddress().toString()
						.equals(device.getAddress().toString())) {
					isSame = true;
					break;
				}
			}

			if (isSame == false) {

				if (rssi > -90) {
					if (DEBUG_MODE) {
						Log.d(TAG, "BT:" + device.getName() + "-"
								+ device.getAddress() + "，Device:" + device
								+ "，Rssi" + rssi);
					}
					// Unnamed devices are dropped before the name test, which would otherwise call
					// indexOf on null.
					if (device.getName() == null) {
						return;
					}
					if (device.getName().indexOf("GFC") != -1
							|| device.getName().indexOf("gfc") != -1) {
						dictionary.add(device);
						dictionaryRssi.add(rssi);
						dictionaryScanRecord.add(scanRecord);

						// Tells the current screen to redraw its device list with the new entry.
						Variable.NowActivity.UpdatedInterface("Reset");
					}

				}

			}

			device.getBondState();// 設備狀態
		}
	};

	/*********************************************************************
	 * 所有藍芽傳送、接收資料的處理
	 *********************************************************************/
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// On connect only service discovery is started; the rest of the setup waits for
		// onServicesDiscovered. On disconnect the handle is released, the status becomes 2, and
		// the screen gets "Connection-1" only while the service intent is still set.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			Log.d(TAG, "0915 若連線狀態有變化 newState=" + newState);

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (DEBUG_MODE) {
					Log.d(TAG, "若連線狀態有變化:連線");
				}
				if (mBluetoothGatt != null) {
					mBluetoothGatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (DEBUG_MODE) {
					Log.d(TAG, "0915 若連線狀態有變化:斷線");
				}
				DoDisconnect();
				connectStatus = 2;
				if (Variable.im_ServiceIntent != null) {
					Variable.NowActivity.UpdatedInterface("Connection-1");
				}
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "Morgan status = " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {

				Log.d(TAG, "發現服務");
				boolean Legal_FFF0 = false;// 是否為RS232
				// Checks every characteristic of every service. Legal_FFF0 becomes true only if
				// the RS232 service contains the RX characteristic, whatever else the device
				// offers.
				for (int i = 0; i < gatt.getServices().size(); i++) {
					for (int j = 0; j < gatt.getServices().get(i)
							.getCharacteristics().size(); j++) {
						if (gatt.getServices().get(i).getUuid()
								.equals(UUID_RS232_SERVICE)
								&& gatt.getServices().get(i)
										.getCharacteristics().get(j).getUuid()
										.equals(UUID_RS232_RX)) {
							Legal_FFF0 = true;
						}
					}
				}
				if (Legal_FFF0) {
					Log.d(TAG, "0912 連線成功");
					// Enables local delivery of RX changes to onCharacteristicChanged; the
					// descriptor write below asks the device itself to send them.
					mBluetoothGatt
							.setCharacteristicNotification(
									gatt.getService(UUID_RS232_SERVICE)
											.getCharacteristic(UUID_RS232_RX),
									true);
					// The device sends notifications only once its client configuration
					// descriptor is written.
					BluetoothGattDescriptor descriptor = gatt.getService(UUID_RS232_SERVICE)
							.getCharacteristic(UUID_RS232_RX).getDescriptor(UUID_CCCD);
					if (descriptor != null) {
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(descriptor);
					}
					// Cached for SendMessage; getCharacteristic returns null if the service lacks
					// TX, and in that case sends are skipped.
					Characteristic_TX = mBluetoothGatt.getService(
							UUID_RS232_SERVICE).getCharacteristic(UUID_RS232_TX);
					ModuleClass.notifyState = true;
					Log.d(TAG, "0912 ModuleClass.notifyState="
							+ ModuleClass.notifyState);
					connectStatus = 1;
					Variable.NowActivity.UpdatedInterface("Connection-0");// 設定連線狀態
				} else {
					Log.e(TAG, "0912 連線失敗");
					ModuleClass.notifyState = false;
					Log.d(TAG, "0912 ModuleClass.notifyState="
							+ ModuleClass.notifyState);
					connectStatus = 2;
					DoDisconnect();
					Variable.NowActivity.UpdatedInterface("Connection-1");
				}
			} else {
				// Discovery itself failed. Besides setting the status to 2, the service is stopped
				// through the current activity and the intent reference is cleared.
				if (DEBUG_MODE) {
					Log.d(TAG, "0912 發現服務失敗:" + status);
				}
				connectStatus = 2;
				Log.d(TAG, "0912 ModuleClass.notifyState="
						+ ModuleClass.notifyState);
				ModuleClass.notifyState = false;

				if (Variable.im_ServiceIntent != null) {
					Log.e("Morgan", "Variable.im_ServiceIntent stopService-2");
					if (Variable.im_ServiceIntent != null)
						Variable.NowActivity.stopService(Variable.im_ServiceIntent);
					Variable.im_ServiceIntent = null;
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic, int status) {
			Log.d(TAG, "Callback:onCharacteristicRead:");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "Callback:onCharacteristicRead:" + status);
			}
		}

		;

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			byte[] buffer = characteristic.getValue();
			// Any incoming notification sets the status to 1.
			if (connectStatus != 1)
				connectStatus = 1;
			Log.d(TAG, "特徵改變");
			String message = "";

			// Mode 0 maps each byte to one character, for example bytes 0x48 0x69 become "48" and
			// "69" and then "Hi". Any other mode gives comma-separated hex pairs, for example 0x01
			// 0xAB become "01,AB".
			if (encodingMode == 0) {
				for (int i = 0; i < buffer.length; i++) {
					message += HexToAscii(ByteToHex(buffer[i]));
				}
			} else {
				for (int i = 0; i < buffer.length; i++) {
					if (i == 0)
						message += ByteToHex(buffer[i]);
					else
						message += "," + ByteToHex(buffer[i]);
				}
			}
			Receive(message);
		};
	};

	@Override
	public IBinder onBind(Intent intent) {
		if (DEBUG_MODE) {
			Log.d(TAG, "Method:onBind");
		}
		// Binding is not supported because a null binder is returned; the service is used by
		// starting it, which reaches OpenHardware through onStart.
		isOpenBluetooth = false;
		return null;
	}

	@Override
	public void onCreate() {
		if (DEBUG_MODE) {
			Log.d(TAG, "Method:onCreate");
		}
		super.onCreate();
		isOpenBluetooth = false;
		// The static handle may remain from an earlier instance, so it is released before the
		// lists are recreated.
		if (mBluetoothGatt != null) {

			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
		}
		// The default is comma-separated hex; encodingMode 0 selects character mode.
		encodingMode = 1;// 預設0為ascii
		mHandler = new Handler();
		// New lists drop any devices from an earlier run; the static scan callback writes into
		// whichever lists are current.
		dictionary = new ArrayList<BluetoothDevice>();
		dictionaryRssi = new ArrayList<Integer>();
		dictionaryScanRecord = new ArrayList<byte[]>();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (DEBUG_MODE) {
			Log.d(TAG, "Method:onStart");
		}
		super.onStart(intent, startId);
		OpenHardware();

	}

	@Override
	public void onDestroy() {
		if (DEBUG_MODE) {
			Log.d(TAG, "Method:onDestroy");
		}
		super.onDestroy();
		Log.d(TAG, "0915 onDestroy()");
		// Releases the GATT handle after the base class has set connectStatus to 2.
		DoDisconnect();
	}

	@Override
	public void StartScan() {
		if (DEBUG_MODE) {
			Log.d(TAG, "Method:StartScan");
		}
		super.StartScan();
		startScan();
	}

	@Override
	public void StopScan() {
		super.StopScan();
		// notifyState is cleared on every StopScan, even while a connection is open.
		ModuleClass.notifyState = false;
		Log.d(TAG, "0912 StopScan ModuleClass.notifyState="
				+ ModuleClass.notifyState);
		// "StopScan" is sent to the screen only when an adapter exists.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			Log.d(TAG, "Method:StopScan");
			Variable.NowActivity.UpdatedInterface("StopScan");
		}
	}

	@Override
	public void DoConnection() {
		super.DoConnection();
		// Status 0 marks a connection attempt; the GATT callbacks later move it to 1 or 2.
		connectStatus = 0;
		if (DEBUG_MODE) {
			Log.d(TAG, "Method:DoConnection");
		}
		// deviceNum must already hold a valid index into the current scan list.
		OnConnection(deviceNum);
	}

	@Override
	public void DoDisconnect() {
		if (DEBUG_MODE) {
			Log.d(TAG, "Method:DoDisconnect");
		}
		// Once the handle is null this only logs, so the repeated calls from the callbacks and
		// onDestroy have no further effect; with the handle null, SendMessage skips writes.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
			Log.d(TAG, "0915 Robin 斷線 connectStatus:" + connectStatus);
		}
		super.DoDisconnect();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d(TAG, "Quill - 不知道是啥");

	}

	@Override
	public void SendMessage(String message) {
		super.SendMessage(message);
		if (DEBUG_MODE) {
			Log.d(TAG, "App:" + message);
		}
		byte[] buffer;
		if (encodingMode == 0) {
			// Character mode keeps the low eight bits of each char.
			buffer = AsciiToHex(message);
		} else {
			// Hex mode: "01,AB" becomes bytes 0x01 and 0xAB. Each token is parsed in base 16 and
			// cast, so "1FF" (511) keeps only its low byte 0xFF. A non-hex token throws
			// NumberFormatException.
			String[] mesArray = message.split(",");
			buffer = new byte[mesArray.length];
			for (int i = 0; i < mesArray.length; i++) {
				buffer[i] = (byte) Integer.parseInt(mesArray[i], 16);
			}

		}
		// Characteristic_TX is set only after a successful discovery. Until then a write may find
		// a GATT handle but no characteristic, and nothing is written.
		if (mBluetoothGatt != null && Characteristic_TX != null) {
			Characteristic_TX.setValue(buffer);
			mBluetoothGatt.writeCharacteristic(Characteristic_TX);
		}
	}

	@Override
	public void Receive(String message) {
		super.Receive(message);
		Log.d(TAG, "MCU:" + message);
		// Forwards the decoded text to the app's protocol handler.
		Variable.protocol_App.Receive(message);
	}

	/**
	 * Called from onStart. Without BLE support it shows a non-cancelable dialog whose button stops
	 * the service. Otherwise it asks the user to turn Bluetooth on if needed and records in
	 * isOpenBluetooth whether it was already on.
	 */
	public void OpenHardware() {
		// 查看裝置是否支援BLE
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(
					Variable.NowActivity);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle(getResources().getString(R.string.warning));
			alert.setMessage(getResources().getString(
					R.string.device_not_support));
			alert.setCancelable(false);
			alert.setPositiveButton(
					getResources().getString(R.string.load_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (Variable.im_ServiceIntent != null) {
								Log.e("Morgan",
										"Variable.im_ServiceIntent stopService-3");
								stopService(Variable.im_ServiceIntent);
								Variable.im_ServiceIntent = null;
							}
						}
					});
			alert.show();
		} else {// 如果有支援開啟藍芽
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
				final Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// The result is delivered to Variable.NowActivity with request code 1.
				Variable.NowActivity.startActivityForResult(enableBtIntent, 1);
				isOpenBluetooth = false;
			} else {
				Log.d(TAG, "藍芽已開啟");
				isOpenBluetooth = true;
			}
		}
	}

	/**
	 * Needs onCreate to have run so that the lists and the adapter exist; a null adapter here
	 * throws.
	 */
	public void startScan() {
		if (DEBUG_MODE) {
			Log.d(TAG, "startScan");
		}
		// Calling removeAll with the list itself empties it; all three lists are cleared together
		// so their indices stay aligned.
		dictionary.removeAll(dictionary);
		dictionaryRssi.removeAll(dictionaryRssi);
		dictionaryScanRecord.removeAll(dictionaryScanRecord);
		// Stops any scan already running with this callback, so each StartScan begins a fresh
		// scan.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	// 開啟連線
	public void OnConnection(int num) {
		if (DEBUG_MODE) {
			Log.d(TAG, "0915 連接設備名稱:" + dictionary.get(num).getName());
		}
		// Scanning stops before connecting; the scan list is left intact, so num still indexes the
		// chosen device.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// autoConnect false requests a direct connection, and the results arrive in mGattCallback.
		mBluetoothGatt = dictionary.get(num).connectGatt(this, false,
				mGattCallback);
		mBluetoothGatt.connect();
	}

}
