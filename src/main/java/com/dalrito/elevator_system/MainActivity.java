/*
 * Shows the building's floors from the stored QR code record as a paged grid of buttons, and calls
 * an elevator over Bluetooth when one is tapped. A tap starts a short scan and ranks the devices
 * found by their stored IsAllow value and then by signal strength. It then connects to them in
 * that order. Status strings from the Bluetooth side come back through UpdatedInterface, which
 * sends the next protocol message, shows a result or error dialog, or moves on to the next device.
 * When every ranked device has been tried, the user picks one from a list dialog. FloorSW and
 * PressFlow block further floor taps from the tap until a dialog is closed, and a 5 second check
 * reports a timeout when a connection attempt leaves ModuleClass.notifyState unset.
 */
package com.dalrito.elevator_system;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrito.Wheel.ArrayWheelAdapter;
import com.dalrito.Wheel.WheelView;
import com.dalrito.im.IM_Service;
import com.dalrito.library.MRAActivity;
import com.dalrito.library.ModuleClass;
import com.dalrito.library.Variable;
import com.dalrito.sql.QrcodeDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends MRAActivity{

	/**
	 * Floor grid, read by the touch handler as 35 columns by 2 rows and shifted one page at a time
	 * through its left margin.
	 */
	private GridView gridView;
	private FrameLayout gridviewFL;
	private MyAdapter mAdapter;
	/**
	 * One map per grid cell, 70 in all, built by getGridData with keys "exist", "id", "numbericon"
	 * and, for filled cells only, "name"; "exist" is "-1" for an empty cell, otherwise the index
	 * of the floor in the QrcodeDB list.
	 */
	private List<HashMap<String, Object>> gridData;
	/**
	 * Starts at 64 but getGridData overwrites it with the size of the floor list; page limits in
	 * Update_MateFL and Show_MateFL are derived from it.
	 */
	public static int qrNum = 64;
	/**
	 * Latest stage reached in UpdatedInterface, always one of the FLOW_ constants below.
	 */
	private int nowFlowStatus = 0;

	/**
	 * Adapter of the manual device list; it is non-null only while that dialog is open, because
	 * the dialog's dismiss sets it back to null, and "Reset" refreshes it only then.
	 */
	private BMyAdapter blueadapter;

	/**
	 * Device rows from getBlueData; row i describes IM_Service.dictionary entry i at the time it
	 * was built, so a row position can be used as a device number.
	 */
	private List<HashMap<String, Object>> bluedialogData;
	private ArrayList<HashMap<String, Object>> bluearrayList;

	private ListView bluelistView;

	/**
	 * True while the manual device list is in use, which stops SetTimeOut from reporting a
	 * timeout.
	 */
	private boolean blelist = false;

	/**
	 * Holds CheckTimeout so a pending check can be removed before a new one is posted.
	 */
	private Handler mHandler = new Handler();

	/**
	 * FloorSW is set when a floor tap is accepted and cleared by a "Connection" result, by a tap
	 * on an empty cell, or by the list dialog's buttons. PressFlow stays true from the chosen
	 * floor until a result or error dialog is closed or the list dialog is cancelled, and while it
	 * is true grid taps are ignored.
	 */
	private boolean BLEagain = false, FloorSW = false,PressFlow = false;

	/**
	 * Values stored in nowFlowStatus, one per branch of UpdatedInterface.
	 */
	public final static int FLOW_RESET = 0,
			FLOW_CONNECT_OK = 1,
			FLOW_CONNECT_FAIL = 2,
			FLOW_CONNECT_AGAIN = 3,
			FLOW_CHECK_OK = 4,
			FLOW_CAR_OK = 5,
			FLOW_GET_ERROR = 6,
			FLOW_TIME_OUT = 7;
	/**
	 * Current grid page, starting at 0; the grid's left margin is CoordX(mPage * -720).
	 */
	private int mPage = 0;
	/**
	 * X positions of the last touch down and up, compared to tell a swipe from a tap.
	 */
	float startX = 0, endX = 0;
	/**
	 * Loading dialog shown during scanning and connecting; it is set to null whenever it is
	 * dismissed so that later checks see it as gone.
	 */
	private Dialog progressDialog = null;
	/**
	 * Floor wheel dialog, built on the first call to Show_CurrentDialog and reused afterwards.
	 */
	private Dialog current_dialog;
	
	/**
	 * True while the ranked device list is being walked automatically; failures then try the next
	 * device instead of showing an error, and a successful "Validation" clears it.
	 */
	private boolean isAuto = false;
	
	/**
	 * Index into gridData of the tapped cell, not the floor id; the id is read from that cell when
	 * the floor request is sent.
	 */
	private int destFloor;

	/**
	 * autoArray holds device numbers in the order SequenceData chose, and autoNum is the position
	 * of the next one to try; srcFloor is not assigned anywhere in this class.
	 */
	private int[] autoArray;
	private int autoNum = 0,srcFloor;
	/**
	 * Name of the floor reported in the "Validation" message, filled by setSrcFloor and shown in
	 * the car dialog.
	 */
	private String srcStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);


		// InitIntenerface must run before InitTouch, because InitTouch attaches a listener to
		// gridView, which is only looked up in InitIntenerface.
		InitParmeter();
		InitIntenerface();
		InitTouch();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Waits one second after start, then starts the top Bluetooth frame animation;
		// Show_Blue_Top hands the work back to the UI thread.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				new Thread(new Show_Blue_Top()).start();
			}
		}, 1000);

	}

	@Override
	public void UpdatedInterface(final String mode) {
		// Messages have the form "Kind" or "Kind-value", for example "Error-0c" or "SentCar-3", so
		// strAry[0] picks the branch and strAry[1] carries the value, which is often hexadecimal.
		final String[] strAry = mode.split("-");
		Log.d("Asiz", "0915 mode=" + mode);
		// "Reset" only rebuilds the manual device list, and only while that dialog is open.
		if (strAry[0].equals("Reset")) {
			if (blueadapter != null) {
				nowFlowStatus = FLOW_RESET;
				runOnUiThread(new Runnable() {
					public void run() {
						blueadapter.refresh();
					}
				});
			}
		} else if (strAry[0].equals("Connection") && strAry.length > 1) {
			// Either connection result ends the handling of the current tap, so a later tap may be
			// accepted again.
			FloorSW = false;
			switch (Integer.parseInt(strAry[1])) {
			// After a successful connection the authorisation code of the current QR code is sent;
			// the answer arrives later as a "Validation" message.
			case 0:
				// Success
				nowFlowStatus = FLOW_CONNECT_OK;
				Variable.protocol_App.Send_01(Variable.NowQrcode.AuthCode);
				break;
			// In automatic mode the device is stored with IsAllow 2 for this code and MAC, so
			// SequenceData ranks it after devices stored with 0 next time, and the next candidate
			// is tried. In manual mode the link is dropped and error 0x04 is shown.
			case 1:
				// Fail
				if (isAuto) {
					Log.d("janet", "bt fail connect again");
					nowFlowStatus = FLOW_CONNECT_AGAIN;
					Variable.NowBLE.AuthCode = Variable.NowQrcode.AuthCode;
					Variable.NowBLE.Mac = IM_Service.dictionary.get(
							IM_Service.deviceNum).getAddress();
					Variable.NowBLE.IsAllow = 2;
					Variable.NowBLE.InsertData();
					Log.d("main", "0929 Variable.NowBLE.IsAllow="
							+ Variable.NowBLE.IsAllow);
					Log.d("main", "0929Variable.NowBLE.Mac="
							+ Variable.NowBLE.Mac);

					AutoConnectBLE();
				} else {
					nowFlowStatus = FLOW_CONNECT_FAIL;
					Variable.im_Service.DoDisconnect();

					runOnUiThread(new Runnable() {
						public void run() {
							String errorStr = getResources().getString(
									R.string.errorcode)
									+ "(0x04)" + "\n\n";
							errorStr += getResources().getString(
									R.string.blefail);
							Show_ErrorDialog(errorStr);
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					});
				}
				break;
			}
		} else if (strAry[0].equals("Validation")) {
			// The value is the current floor id in hexadecimal, for example "0A" for id 10. It is
			// sent on unchanged together with the numeric id of the tapped floor.
			nowFlowStatus = FLOW_CHECK_OK;
			setSrcFloor(Integer.parseInt(strAry[1], 16));
			Variable.protocol_App.Send_02(strAry[1],
					Integer.parseInt(gridData.get(destFloor).get("id")
							.toString()));
			// Success
			Variable.NowBLE.AuthCode = Variable.NowQrcode.AuthCode;
			Variable.NowBLE.Mac = IM_Service.dictionary.get(
					IM_Service.deviceNum).getAddress();
			Variable.NowBLE.IsAllow = 0;
			Variable.NowBLE.InsertData();
			Log.d("main", "0929 Variable.NowBLE.IsAllow="
					+ Variable.NowBLE.IsAllow);
			Log.d("main",
					"0929Variable.NowBLE.Mac=" + Variable.NowBLE.Mac);
			// From here on errors are shown to the user instead of silently trying the next
			// device.
			isAuto = false;

		} else if (strAry[0].equals("SentCar") && strAry.length > 1) {
			// The value after "SentCar" is shown as the service number. The floor names come from
			// the tapped cell and from srcStr set during validation.
			nowFlowStatus = FLOW_CAR_OK;
			Variable.im_Service.DoDisconnect();
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						Log.d("asiz delete", "progressDialog 3");
						progressDialog.dismiss();
						progressDialog = null;
					}
					Show_Car_OK(gridData.get(destFloor).get("name")
							.toString(), strAry[1], srcStr);
				}
			});
		} else if (strAry[0].equals("Error") && strAry.length > 1) {
			nowFlowStatus = FLOW_GET_ERROR;
			Variable.im_Service.DoDisconnect();

			// Errors are shown as dialogs only in manual mode; in automatic mode the else branch
			// records the failure and tries the next device.
			if (!isAuto) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							Log.d("asiz delete", "progressDialog 4");
							progressDialog.dismiss();
							progressDialog = null;
						}

						// The code is reprinted as two upper-case hex digits, so "c" becomes "0C"
						// and the message reads "0x0C".
						String errid = String.format("%02X",
								Integer.parseInt(strAry[1], 16));
						String errorStr = getResources().getString(
								R.string.errorcode)
								+ "0x" + errid + "\n\n";
						// Codes without a case below, such as 0x11, fall to the default text.
						switch (Integer.parseInt(strAry[1], 16)) {
						case 0x01:
							// App inst code錯誤
							errorStr += getResources().getString(
									R.string.functioncode_notsupport);
							break;
						case 0x02:
							// 邏輯順序出錯。ex.電梯尚未連接就送出重設訊號
							errorStr += getResources().getString(
									R.string.sequence_error);
							break;
						case 0x03:
							// 送出指令的電文格式有誤
							errorStr += getResources().getString(
									R.string.messagedata_error);
							break;
						case 0x04:
							// 藍芽連線失敗
							errorStr += getResources().getString(
									R.string.blefail);
							break;
						case 0x05:
							// 服務無法正常出現
							errorStr += getResources().getString(
									R.string.noservice_error);
							break;

						// Besides adding its text, this code stores the device with IsAllow 2 and
						// starts the next candidate if any remain. The break still leads on to the
						// error dialog.
						case 0x0c:
							// 驗證過程出問題
							
							Variable.NowBLE.AuthCode = Variable.NowQrcode.AuthCode;
							Variable.NowBLE.Mac = IM_Service.dictionary.get(
									IM_Service.deviceNum).getAddress();
							Variable.NowBLE.IsAllow = 2;
							Variable.NowBLE.InsertData();
							Log.d("main", "0929 Variable.NowBLE.IsAllow="
									+ Variable.NowBLE.IsAllow);
							Log.d("main",
									"0929Variable.NowBLE.Mac="
											+ Variable.NowBLE.Mac);
							errorStr += getResources().getString(
									R.string.authenticate_error);
							// 自動自連
							if (autoNum < autoArray.length) {
								AutoConnectBLE();
							}
							break;

						case 0x06:
						case 0x07:
						case 0x08:
						case 0x09:
							// 藍芽問題
							errorStr += getResources().getString(
									R.string.ble_error);
							break;

						case 0x0a:
							// 控制出問題 ex.request類指令會出現
							errorStr += getResources().getString(
									R.string.control_error1);
							break;
						case 0x0b:
							// 其他APP正在連線使用服務，稍後再試
							errorStr += getResources().getString(
									R.string.blebusy);
							break;
						case 0x0d:
							// 藍牙通道已開啟
							errorStr += getResources().getString(
									R.string.error_0d);
							break;
						case 0x0e:
							// 藍牙已斷線
							errorStr += getResources().getString(
									R.string.error_0e);
							break;
						case 0x0f:
							// 藍牙資料接收逾時(只針對通訊模組)
							errorStr += getResources().getString(
									R.string.error_0f);
							break;
						case 0x10:
							// 藍牙資料傳送逾時(只針對通訊模組)
							errorStr += getResources().getString(
									R.string.error_10);
							break;
						default:
							errorStr += getResources().getString(
									R.string.error_unkonw);
							break;
						}
						Show_ErrorDialog(errorStr);
					}
				});
			} else {

				
				// Automatic mode: record IsAllow 2 for this device and move straight on, with no
				// dialog, to the next candidate or to the manual list.
				Variable.NowBLE.AuthCode = Variable.NowQrcode.AuthCode;
				Variable.NowBLE.Mac = IM_Service.dictionary.get(
						IM_Service.deviceNum).getAddress();
				Variable.NowBLE.IsAllow = 2;
				Variable.NowBLE.InsertData();
				Log.d("main", "0929 Variable.NowBLE.IsAllow="
						+ Variable.NowBLE.IsAllow);
				Log.d("main", "0929Variable.NowBLE.Mac="
						+ Variable.NowBLE.Mac);
				AutoConnectBLE();
			}
		} else if (strAry[0].equals("TimeOut")) {
			// A plain timeout restarts with the next device in automatic mode; in manual mode it
			// is reported as error 0x08.
			nowFlowStatus = FLOW_TIME_OUT;
			Variable.im_Service.DoDisconnect();
			Log.d("janet", "0804 isAuto=" + isAuto);

			if (!isAuto) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (progressDialog != null) {
							Log.d("asiz delete", "progressDialog 1");
							progressDialog.dismiss();
							progressDialog = null;
						}

						String errorStr = getResources().getString(
								R.string.errorcode)
								+ "(0x08)" + "\n\n";
						errorStr += getResources().getString(R.string.ble_error);
						Show_ErrorDialog(errorStr);
					}
				});
			} else {
				AutoConnectBLE();
			}
		} else if (strAry[0].equals("TimeOut_5S")) {
			// Unlike "TimeOut", this is always reported as a dialog, whatever isAuto is.
			nowFlowStatus = FLOW_TIME_OUT;
			Variable.im_Service.DoDisconnect();
			Log.d("janet", "0804 isAuto=" + isAuto);

			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						Log.d("asiz delete", "progressDialog 1");
						progressDialog.dismiss();
						progressDialog = null;
					}

					String errorStr = getResources().getString(
							R.string.errorcode)
							+ "(0x08)" + "\n\n";
					errorStr += getResources().getString(R.string.ble_error);
					Show_ErrorDialog(errorStr);
				}
			});

		}
		// SYS錯誤
		else if (strAry[0].equals("ErrorSYS") && strAry.length > 1) {
			// Same texts as "Error", but the code is wrapped in parentheses and 0x0c only adds its
			// text, without recording the device or retrying.
			nowFlowStatus = FLOW_GET_ERROR;
			Variable.im_Service.DoDisconnect();

			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						Log.d("asiz delete", "progressDialog 4");
						progressDialog.dismiss();
						progressDialog = null;
					}

					String errid = String.format("%02X",
							Integer.parseInt(strAry[1], 16));
					String errorStr = getResources().getString(
							R.string.errorcode)
							+ "("
							+ "0x"
							+ errid
							+ ")"
							+ "\n\n";
					switch (Integer.parseInt(strAry[1], 16)) {
					case 0x01:
						// App inst code錯誤
						errorStr += getResources().getString(
								R.string.functioncode_notsupport);
						break;
					case 0x02:
						// 邏輯順序出錯。ex.電梯尚未連接就送出重設訊號
						errorStr += getResources().getString(
								R.string.sequence_error);
						break;
					case 0x03:
						// 送出指令的電文格式有誤
						errorStr += getResources().getString(
								R.string.messagedata_error);
						break;
					case 0x04:
						// 藍芽連線失敗
						errorStr += getResources().getString(R.string.blefail);
						break;
					case 0x05:
						// 服務無法正常出現
						errorStr += getResources().getString(
								R.string.noservice_error);
						break;
					case 0x06:
					case 0x07:
					case 0x08:
					case 0x09:
						// 藍芽問題
						errorStr += getResources().getString(R.string.ble_error);
						break;

					case 0x0a:
						// 控制出問題 ex.request類指令會出現
						errorStr += getResources().getString(
								R.string.control_error1);
						break;
					case 0x0b:
						// 其他APP正在連線使用服務，稍後再試
						errorStr += getResources().getString(R.string.blebusy);
						break;
					case 0x0c:
						// 驗證過程出問題
						errorStr += getResources().getString(
								R.string.authenticate_error);
						break;
					case 0x0d:
						// 藍牙通道已開啟
						errorStr += getResources().getString(R.string.error_0d);
						break;
					case 0x0e:
						// 藍牙已斷線
						errorStr += getResources().getString(R.string.error_0e);
						break;
					case 0x0f:
						// 藍牙資料接收逾時(只針對通訊模組)
						errorStr += getResources().getString(R.string.error_0f);
						break;
					case 0x10:
						// 藍牙資料傳送逾時(只針對通訊模組)
						errorStr += getResources().getString(R.string.error_10);
						break;
					default:
						errorStr += getResources().getString(
								R.string.error_unkonw);
					}
					Show_ErrorDialog(errorStr);
				}
			});
		} else if (strAry[0].equals("ErrorMCU") && strAry.length > 1) {
			// The loading dialog is closed only after the code is examined, so an automatic retry
			// on 0x0c can keep it on screen.
			nowFlowStatus = FLOW_GET_ERROR;
			Variable.im_Service.DoDisconnect();

			runOnUiThread(new Runnable() {
				public void run() {

					String errid = String.format("%02X",
							Integer.parseInt(strAry[1], 16));
					String errorStr = getResources().getString(
							R.string.errorcode)
							+ "0x" + errid + "\n\n";
					switch (Integer.parseInt(strAry[1], 16)) {
					case 0x01:
						// App inst code錯誤
						errorStr += getResources().getString(
								R.string.functioncode_notsupport);
						break;
					case 0x02:
						// 邏輯順序出錯。ex.電梯尚未連接就送出重設訊號
						errorStr += getResources().getString(
								R.string.sequence_error);
						break;
					case 0x03:
						// 送出指令的電文格式有誤
						errorStr += getResources().getString(
								R.string.messagedata_error);
						break;
					case 0x04:
						// 藍芽連線失敗
						errorStr += getResources().getString(R.string.blefail);
						break;
					case 0x05:
						// 服務無法正常出現
						errorStr += getResources().getString(
								R.string.noservice_error);
						break;

					case 0x0c:
						// 驗證過程出問題
						
						Variable.NowBLE.AuthCode = Variable.NowQrcode.AuthCode;
						Variable.NowBLE.Mac = IM_Service.dictionary.get(
								IM_Service.deviceNum).getAddress();
						Variable.NowBLE.IsAllow = 2;
						Variable.NowBLE.InsertData();
						Log.d("main", "0929 Variable.NowBLE.IsAllow="
								+ Variable.NowBLE.IsAllow);
						Log.d("main", "0929Variable.NowBLE.Mac="
								+ Variable.NowBLE.Mac);
						errorStr += getResources().getString(
								R.string.authenticate_error);
						// 自動自連
						if (autoNum < autoArray.length) {
							AutoConnectBLE();
							return;
						}
						break;

					case 0x06:
					case 0x07:
					case 0x08:
					case 0x09:
						// 藍芽問題
						errorStr += getResources().getString(R.string.ble_error);
						break;

					case 0x0a:
						// 控制出問題 ex.request類指令會出現
						errorStr += getResources().getString(
								R.string.control_error1);
						break;
					case 0x0b:
						// 其他APP正在連線使用服務，稍後再試
						errorStr += getResources().getString(R.string.blebusy);
						break;

					case 0x0d:
						// 藍牙通道已開啟
						errorStr += getResources().getString(R.string.error_0d);
						break;
					case 0x0e:
						// 藍牙已斷線
						errorStr += getResources().getString(R.string.error_0e);
						break;
					case 0x0f:
						// 藍牙資料接收逾時(只針對通訊模組)
						errorStr += getResources().getString(R.string.error_0f);
						break;
					case 0x10:
						// 藍牙資料傳送逾時(只針對通訊模組)
						errorStr += getResources().getString(R.string.error_10);
						break;

					default:
						errorStr += getResources().getString(
								R.string.error_unkonw);
					}
					if (progressDialog != null) {
						Log.d("asiz delete", "progressDialog 4");
						progressDialog.dismiss();
						progressDialog = null;
					}
					Show_ErrorDialog(errorStr);
				}
			});
		}
	}

	private void InitParmeter() {
		mPage = 0;
	}

	private void InitIntenerface() {
		// gridData must exist before the adapter is attached, because getCount reads its size.
		gridData = getGridData();
		mAdapter = new MyAdapter(this);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(mAdapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Sets the page arrows for page 0 before any swipe.
		Show_MateFL();

		TextView nameplateText = (TextView) findViewById(R.id.nameplateText);
		TextView deadlineText = (TextView) findViewById(R.id.deadlineText);
		nameplateText.setText(Variable.NowQrcode.BuildingName);
		deadlineText.setText(getResources().getString(R.string.key_date)
				+ Variable.NowQrcode.Deadline);
		gridviewFL = (FrameLayout) findViewById(R.id.gridviewFL);

		LayoutScanner(findViewById(R.id.MainFLayout));

	}

	private void InitTouch() {
		FrameLayout backView = (FrameLayout) findViewById(R.id.backView);
		// The back area leaves for Pass1Activity and finishes this activity.
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoPass1();
			}
		});

		// This first listener is replaced by Show_Down_View and Show_DowntoUP_View each time they
		// run, so later presses alternate the panel direction.
		Button downBtn = (Button) findViewById(R.id.downBtn);
		downBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Show_Down_Up(1);
			}
		});

		ImageView mateLastView = (ImageView) findViewById(R.id.mateLastImg);
		mateLastView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Update_MateFL(0);
			}
		});

		ImageView mateNextView = (ImageView) findViewById(R.id.mateNextImg);
		mateNextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Update_MateFL(1);
			}
		});

		gridView.setOnTouchListener(new View.OnTouchListener() {
			// Scratch values kept by the listener between calls; only the values from the current
			// tap are used.
			int BasicW, BasicH, Row, Column, position;
			int endY;
			FrameLayout.LayoutParams layoutParams;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true for ACTION_DOWN keeps this view receiving the gesture, so the
				// matching ACTION_UP arrives.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = (int) event.getX();
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					endX = (int) event.getX();
					// A horizontal move of more than 50 pixels counts as a swipe. Leftward goes to
					// the next page and rightward to the previous one, but only when that arrow is
					// visible, so swipes follow the same limit as the arrows.
					if (startX - endX > 50) {
						ImageView mateNextImg = (ImageView) findViewById(R.id.mateNextImg);
						if (mateNextImg.getVisibility() == View.VISIBLE) {
							Update_MateFL(1);
							Show_MateFL();
						}
					} else if (endX - startX > 50) {
						ImageView mateLastImg = (ImageView) findViewById(R.id.mateLastImg);

						if (mateLastImg.getVisibility() == View.VISIBLE) {
							Update_MateFL(0);
							Show_MateFL();
						}
					} else {
						// While a floor request is in progress, taps are not consumed and change
						// nothing.
						if (PressFlow) {
							return false;
						}

						// Only the first tap is handled until FloorSW is cleared again; later taps
						// fall through and return false.
						if (!FloorSW) {
							FloorSW = true;
							Log.d("3", "3--->");

							endY = (int) event.getY();
							layoutParams = (FrameLayout.LayoutParams) gridView
									.getLayoutParams();
							BasicW = layoutParams.width;
							BasicH = layoutParams.height;

							// The grid is laid out as 35 columns by 2 rows
							BasicW /= 35;
							BasicH /= 2;

							// For example, a 2450 px by 300 px grid gives cells of 70 by 150 px,
							// so a tap at (500, 200) gives Column 7, Row 1 and position 7 + 35 =
							// 42. X is in the grid's own coordinates, so it already includes the
							// page offset set through the left margin.
							Column = (int) Math.floor(endX / BasicW);
							Row = (int) Math.floor((float) endY / BasicH);

							position = Column + Row * 35;
							boolean floorexist = false;
							// Every filled cell is visited. The tapped one is marked "1" and
							// starts the Bluetooth flow, and all others are reset to "0", so at
							// most one cell is highlighted.
							for (int i = 0; i < gridData.size(); i++) {
								if (!gridData.get(i).get("exist").toString()
										.equals("-1")) {
									if (i == position) {
										gridData.get(i).put("numbericon", "1");
										destFloor = i;
										Variable.destFloor = Integer
												.parseInt(gridData
														.get(destFloor)
														.get("id").toString());
										AutoBLE();
										floorexist = true;
										PressFlow = true;
									} else {
										gridData.get(i).put("numbericon", "0");
									}
								}

							}
							mAdapter.notifyDataSetChanged();
							// A tap on an empty cell or outside the 70 cells starts nothing, so
							// the tap guard is released at once.
							if (!floorexist) {
								FloorSW = false;
							}
							return true;
						}
					}
				} else {
					// Move and other events are consumed so that the grid does not scroll or
					// select on its own.
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Mode 0 shows the grid and slides the panel down, mode 1 hides the grid and slides it up;
	 * other values do nothing.
	 */
	private void Show_Down_Up(int mode) {
		if (mode == 0) {
			gridviewFL.setVisibility(View.VISIBLE);
			Show_Down_View();
		} else if (mode == 1) {
			gridviewFL.setVisibility(View.INVISIBLE);
			Show_DowntoUP_View();
		}
	}

	/**
	 * Mode 0 starts the frame animation and mode 1 stops it after 50 ms. Each call sets the
	 * drawable again, so both act on a freshly set background.
	 */
	private void Show_Blue_Down(int mode) {
		ImageView bluedownImg = (ImageView) findViewById(R.id.bluedownImg);
		bluedownImg.setBackgroundResource(R.anim.bluedownanim);
		final AnimationDrawable animationdrawable2 = (AnimationDrawable) bluedownImg
				.getBackground();

		if (mode == 0) {
			animationdrawable2.start();
		} else if (mode == 1) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					animationdrawable2.stop();
				}
			}, 50);
		}
	}

	private void Show_Down_View() {
		final FrameLayout downFL = (FrameLayout) findViewById(R.id.downFL);

		// Slides the panel down by CoordY(485) over 500 ms. At the end the animation is cleared
		// and the top margin is set to CoordY(1200), so the panel stays where the animation left
		// it.
		TranslateAnimation transdown = new TranslateAnimation(0, 0, 0,
				MRAActivity.CoordY(485));
		transdown.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(
					android.view.animation.Animation _animation) {
			}

			public void onAnimationRepeat(
					android.view.animation.Animation _animation) {
			}

			public void onAnimationEnd(
					android.view.animation.Animation _animation) {
				FrameLayout downFL = (FrameLayout) findViewById(R.id.downFL);
				downFL.clearAnimation();
				FrameLayout.LayoutParams layoutParams_down = (FrameLayout.LayoutParams) downFL
						.getLayoutParams();
				layoutParams_down.topMargin = MRAActivity.CoordY(1200);
				downFL.setLayoutParams(layoutParams_down);
			}
		});
		transdown.setDuration(500);
		downFL.startAnimation(transdown);
		transdown.setFillAfter(true);
		// 285 ms in, the button is rewired so its next press slides the panel back up and hides
		// the grid.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Button downBtn = (Button) findViewById(R.id.downBtn);
				downBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Show_DowntoUP_View();
						gridviewFL.setVisibility(View.INVISIBLE);
					}
				});
			}
		}, 285);

	}

	private void Show_DowntoUP_View() {
		final FrameLayout downFL = (FrameLayout) findViewById(R.id.downFL);

		// Mirror of Show_Down_View: slides up by CoordY(485) and settles at top margin
		// CoordY(716).
		TranslateAnimation transup = new TranslateAnimation(0, 0, 0,
				-MRAActivity.CoordY(485));
		transup.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(
					android.view.animation.Animation _animation) {
			}

			public void onAnimationRepeat(
					android.view.animation.Animation _animation) {
			}

			public void onAnimationEnd(
					android.view.animation.Animation _animation) {
				FrameLayout downFL = (FrameLayout) findViewById(R.id.downFL);
				downFL.clearAnimation();
				FrameLayout.LayoutParams layoutParams_up = (FrameLayout.LayoutParams) downFL
						.getLayoutParams();
				layoutParams_up.topMargin = MRAActivity.CoordY(716);
				downFL.setLayoutParams(layoutParams_up);
			}
		});

		transup.setDuration(500);
		downFL.startAnimation(transup);
		transup.setFillAfter(true);
		// The rewired button refreshes the grid, which clears any highlight, before showing it and
		// sliding the panel down again.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Button downBtn = (Button) findViewById(R.id.downBtn);
				downBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAdapter.refresh();
						gridviewFL.setVisibility(View.VISIBLE);
						Show_Down_View();
					}
				});
			}
		}, 285);
	}

	/**
	 * Scans for 500 ms, then builds the device rows, ranks them and connects to the first
	 * candidate. The loading dialog appears at once, while the scan is still running.
	 */
	private void AutoBLE() {
		isAuto = true;
		Variable.im_Service.StartScan();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Variable.im_Service.StopScan();

				bluedialogData = getBlueData();
				SequenceData(bluedialogData);
				AutoConnectBLE();
			}

		}, 500);

		Show_Dialog_Progress();
	}

	/**
	 * Same step as the first branch of AutoConnectBLE, but it reports whether a device was left to
	 * try instead of opening the manual list.
	 */
	private boolean ConnectOtherBLE() {
		boolean value = false;

		Log.d("Janet", "0215 autoNum = " + autoNum);
		// 如果藍芽無法上線 再自動連另外一台

		if (autoNum < autoArray.length) {
			Log.d("Janet", "ConnectOtherBLE");
			IM_Service.deviceNum = autoArray[autoNum];
			autoNum++;

			Log.d("janet", "0215 DoConnection-2");
			Variable.im_Service.DoConnection();
			CheckConnectBLE();
			blelist = false;
			value = true;
		}

		return value;
	}

	/**
	 * Takes the next ranked device: IM_Service.deviceNum is set to its index in
	 * IM_Service.dictionary, the connection is started and the 5 second check is armed. With no
	 * candidates left, the manual list is shown on the UI thread, since this method is also called
	 * from status callbacks.
	 */
	private void AutoConnectBLE() {

		if (autoNum < autoArray.length) {
			Log.d("Asiz", "自動");
			IM_Service.deviceNum = autoArray[autoNum];
			autoNum++;

			Log.d("janet", "0623 DoConnection-2");
			Variable.im_Service.DoConnection();
			CheckConnectBLE();
			blelist = false;
		} else {
			Log.d("Asiz", "手動");
			// Set before the dialog opens, so a pending timeout check that fires now does nothing.
			blelist = true;
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null) {
						Log.d("asiz delete", "progressDialog 2");
						progressDialog.dismiss();
						progressDialog = null;
					}

					Show_BLE_Dialog();
				}
			});
		}
	}

	// 檢查是否有連藍芽上
	private void CheckConnectBLE() {
		// The flag is cleared before the check is armed, so only a notification after this call
		// can stop the timeout. Removing the old callback first keeps a single check pending.
		ModuleClass.notifyState = false;
		mHandler.removeCallbacks(CheckTimeout);
		mHandler.postDelayed(CheckTimeout, 5000);
	}

	private final Runnable CheckTimeout = new Runnable() {
		@Override
		public void run() {

			SetTimeOut();
		}
	};

	public void SetTimeOut() {

		Log.d("janet", "0912 SetTimeOut()");
		Log.d("janet", "0912 ModuleClass.notifyState=" + ModuleClass.notifyState);
		Log.d("janet", "0912 bleliste="+blelist);

		// A timeout is reported only if no notification arrived and the manual list is not in use.
		// Going through Variable.NowActivity routes it into the "TimeOut" branch, which tries the
		// next device in automatic mode.
		if (ModuleClass.notifyState == false && blelist == false) {
			Variable.NowActivity.UpdatedInterface("TimeOut");
			Log.d("janet", "0912  set time out");
		}
	}

	private void Show_BLE_Dialog() {

		// From this point failures are shown as dialogs instead of being retried.
		isAuto = false;
		Variable.im_Service.StartScan();
		// Dismissing stops the scan and drops the adapter, so later "Reset" messages no longer
		// refresh this list.
		final Dialog dialog = new Dialog(this, R.style.MyDialog) {
			public void dismiss() {
				super.dismiss();
				blueadapter = null;
				Variable.im_Service.StopScan();
			}

		};
		dialog.setContentView(R.layout.dialog_bluetooth_list);
		dialog.setCancelable(false);
		LayoutScanner(dialog.findViewById(R.id.Dialog_BLEFL));

		bluedialogData = getBlueData();
		blueadapter = new BMyAdapter(this);
		bluelistView = (ListView) dialog.findViewById(R.id.bleListView);
		bluelistView.setAdapter(blueadapter);
		bluelistView.setDivider(null);

		bluelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			private int lastP = -1;

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// Tapping a row only marks it; the connection starts when OK is pressed.
				if (blueadapter.selectItem != arg2) {
					blueadapter.selectItem = arg2;
					blueadapter.refresh();
				}
			}
		});

		TextView okText = (TextView) dialog.findViewById(R.id.okText);
		okText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.refresh();

				// With no row selected, OK does nothing and the dialog stays open. The selected
				// row number is used directly as the device index in IM_Service.dictionary.
				if (blueadapter.selectItem != -1) {
					Log.d("janet", "0623 DoConnection-1");
					IM_Service.deviceNum = blueadapter.selectItem;
					Variable.im_Service.DoConnection();
					dialog.dismiss();

					Show_Dialog_Progress();
					FloorSW = false;
				}
			}
		});
		TextView cancelText = (TextView) dialog.findViewById(R.id.cancelText);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling clears both tap flags and the highlight, so the grid accepts a new
				// floor tap.
				mAdapter.refresh();
				dialog.dismiss();
				FloorSW = false;
				PressFlow = false;
			}
		});
		dialog.show();
	}

	private void Show_Dialog_Progress() {
		// The overridden dismiss finds the image through the progressDialog field, so it relies on
		// that field still pointing at this dialog when dismiss is called. It stops the frame
		// animation and sets the field to null.
		progressDialog = new Dialog(this, R.style.MyDialog) {
			public void dismiss() {
				super.dismiss();
				Log.d("janet","progressDialog dismiss");
				ImageView progressImg = (ImageView) progressDialog
						.findViewById(R.id.progressImg);
				final AnimationDrawable animationdrawable2 = (AnimationDrawable) progressImg
						.getBackground();
				animationdrawable2.stop();
				progressImg.clearAnimation();
				progressDialog = null;

			}
		};
		progressDialog.setContentView(R.layout.dialog_loading);
		
		ImageView progressImg = (ImageView) progressDialog
				.findViewById(R.id.progressImg);
		progressImg.setBackgroundResource(R.anim.progbaranim);
		final AnimationDrawable animationdrawable2 = (AnimationDrawable) progressImg
				.getBackground();

		animationdrawable2.start();

		progressDialog.setCancelable(false);
		// The animation is started before the dialog is shown, and the dialog cannot be cancelled,
		// so only the flow code can close it.
		LayoutScanner(progressDialog.findViewById(R.id.Dialog_loadingFL));

		progressDialog.show();
		Log.d("janet","progressDialog show");
	}

	private void Show_Car_OK(String targetfloor, String carnumber,
							 String srcStr) {
		final Dialog car_ok_dialog = new Dialog(this, R.style.MyDialog);
		car_ok_dialog.setContentView(R.layout.dialog_car_ok);
		car_ok_dialog.setCancelable(false);
		LayoutScanner(car_ok_dialog.findViewById(R.id.Dialog_Car_OkFL));

		TextView car_floorText = (TextView) car_ok_dialog
				.findViewById(R.id.car_floorText);

		TextView car_numberText = (TextView) car_ok_dialog
				.findViewById(R.id.car_numberText);

		TextView car_srcText = (TextView) car_ok_dialog
				.findViewById(R.id.car_srcText);

		// Builds the target floor, service number and current floor texts; both floor lines end in
		// " F".
		car_floorText.setText(getResources().getString(R.string.target_floor)
				+ targetfloor + " F");
		car_numberText.setText(getResources().getString(R.string.service_num)
				+ carnumber);

		car_srcText.setText(getResources().getString(R.string.now_floor)
				+ srcStr + " F");

		TextView okText = (TextView) car_ok_dialog.findViewById(R.id.okText);
		okText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("1","1--->");
				mAdapter.refresh();
				car_ok_dialog.dismiss();
				// Closing the result dialog ends the request, so a new floor tap is accepted.
				PressFlow = false;
			}
		});
		car_ok_dialog.show();
	}

	/**
	 * Shows the given text in a confirmation dialog whose OK button only refreshes the grid and
	 * closes it.
	 */
	private void Show_Car_NO(String carno) {
		final Dialog car_no_dialog = new Dialog(this, R.style.MyDialog);
		car_no_dialog.setContentView(R.layout.dialog_car_no);
		car_no_dialog.setCancelable(false);
		LayoutScanner(car_no_dialog.findViewById(R.id.Dialog_Car_NoFL));

		TextView car_nofloorText = (TextView) car_no_dialog
				.findViewById(R.id.car_nofloorText);
		car_nofloorText.setText(carno);

		TextView okText = (TextView) car_no_dialog.findViewById(R.id.okText);
		okText.setText(getResources().getString(R.string.word_conform));
		okText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.refresh();
				car_no_dialog.dismiss();
			}
		});

		car_no_dialog.show();
	}

	private void Show_ErrorDialog(String error) {
		final Dialog errorDialog = new Dialog(this, R.style.MyDialog);
		errorDialog.setContentView(R.layout.dialog_loading_busy);
		errorDialog.setCancelable(false);
		LayoutScanner(errorDialog.findViewById(R.id.Dialog_loading_busyFL));

		TextView errorText = (TextView) errorDialog.findViewById(R.id.errorText);
		errorText.setText(error);
		errorDialog.findViewById(R.id.okText).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View arg0) {
						// Closing an error clears the highlight and PressFlow, which allows a new
						// floor tap.
						errorDialog.dismiss();
						mAdapter.refresh();
						PressFlow = false;
					}
				});
		errorDialog.show();
	}

	public void Show_CurrentDialog() {
		if (current_dialog == null) {
			current_dialog = new Dialog(this, R.style.MyDialog);
			current_dialog.setContentView(R.layout.dialog_current_floor);
			current_dialog.setCancelable(false);
			FrameLayout wheelFL = (FrameLayout) current_dialog
					.findViewById(R.id.wheelFL);
			LinearLayout WheelLL = new LinearLayout(this);

			// Wheel labels are 0 to 9 followed by the letters A to Z, since character codes 65 to
			// 90 are the upper-case letters in ASCII, for example 10 + 55 gives 'A'.
			String strAry[] = new String[36];
			int i;
			for (i = 0; i < strAry.length; i++) {
				if (i < 10) {
					strAry[i] = String.valueOf(i);
				} else {
					strAry[i] = String.valueOf((char) (i + 55));
				}
			}
			WheelView[] wheelView = new WheelView[2];
			for (i = 0; i < wheelView.length; i++) {
				wheelView[i] = new WheelView(this);
				// Both wheels are sized from the inherited scaling factors and start on the label
				// "0".
				wheelView[i].setMinimumWidth((int) (281 * ScalingW));
				wheelView[i].setMinimumHeight((int) (550 * ScalingH));
				wheelView[i].setInterpolator(new AnticipateInterpolator());
				wheelView[i]
						.setViewAdapter(new ArrayWheelAdapter<String>(this,
								strAry));

				if (i == 0) {
					wheelView[i].setCurrentItem(0);
				} else {
					wheelView[i].setCurrentItem(0);
				}
				WheelLL.addView(wheelView[i]);
			}
			wheelFL.addView(WheelLL);

			LayoutScanner(current_dialog.findViewById(R.id.Dialog_floorFL));
			View.OnClickListener btnClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both buttons close the dialog; only OK also opens the manual device list.
					switch (v.getId()) {
						case R.id.okText:
							Show_BLE_Dialog();
							break;
					}
					current_dialog.dismiss();
				}
			};
			current_dialog.findViewById(R.id.okText).setOnClickListener(
					btnClick);

			current_dialog.findViewById(R.id.cancelText).setOnClickListener(
					btnClick);
		}
		current_dialog.show();

	}

	/**
	 * mPage is changed before the slide animation starts, so the animation's end handler sets the
	 * margin for the new page. Going back passes true, which slides the grid right by CoordX(720).
	 */
	public void Update_MateFL(int mode) {// 0:back, 1 next
		if (mode == 0 && mPage > 0) {
			mPage--;
			Show_MateFL();
			Anim_IconMenu(true);
		} else if (mode == 1 && mPage < (qrNum - 1) / 7) {
			mPage++;
			Show_MateFL();
			Anim_IconMenu(false);
		}
	}

	public void Show_MateFL() {
		ImageView mateLastImg = (ImageView) findViewById(R.id.mateLastImg);
		ImageView mateNextImg = (ImageView) findViewById(R.id.mateNextImg);

		if (mPage <= 0) {
			mateLastImg.setVisibility(View.GONE);
		} else {
			mateLastImg.setVisibility(View.VISIBLE);
		}

		// The next arrow is hidden from page (qrNum - 1) / 10 on, for example from page 2 when
		// there are 25 floors.
		if (mPage >= (qrNum - 1) / 10) {
			mateNextImg.setVisibility(View.GONE);
		} else {
			mateNextImg.setVisibility(View.VISIBLE);
		}
	}

	public void Anim_IconMenu(boolean isNext) {

		Animation animation = null;
		if (isNext) {
			animation = new TranslateAnimation(0f, MRAActivity.CoordX(720) * 1,
					0, 0);
		} else {
			animation = new TranslateAnimation(0f, MRAActivity.CoordX(720) * -1,
					0, 0);
		}

		// Fill-after keeps the grid in its moved position until the end handler replaces the
		// animation with a real left margin.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(
					android.view.animation.Animation _animation) {

			}

			public void onAnimationRepeat(
					android.view.animation.Animation animation) {

			}

			public void onAnimationEnd(
					android.view.animation.Animation animation) {
				gridView.clearAnimation();
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) gridView
						.getLayoutParams();
				// The final position comes from mPage, not from the animation, for example
				// CoordX(-1440) on page 2.
				layoutParams.leftMargin = MRAActivity.CoordX(mPage * -720);
				gridView.setLayoutParams(layoutParams);

			}
		});
		gridView.startAnimation(animation);
		animation.start();
	}

	private List<HashMap<String, Object>> getGridData() {
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		int i, nowPage, nowNum = 0, num;
		// Each of the 70 cells starts empty ("exist" and "id" both "-1"), so positions with no
		// floor render invisible.
		for (i = 0; i < 70; i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			tempHashMap.put("exist", "-1");
			tempHashMap.put("id", "-1");
			tempHashMap.put("numbericon", "0");
			arrayList.add(tempHashMap);
		}

		ArrayList<HashMap<String, Object>> qrArrayList = QrcodeDB
				.GetFloor(Variable.NowQrcode.uid);

		qrNum = qrArrayList.size();

		// Each page holds 10 floors as 5 columns by 2 rows: the top row uses cells 5p to 5p+4 and
		// the bottom row cells 35+5p to 35+5p+4. For example, the 7th floor gives nowPage 0 + 7 =
		// 7 and num 35 + 1 = 36, which is the second cell of the bottom row on page 0.
		for (i = 0; i < qrArrayList.size(); i++) {
			if (qrArrayList.get(i).get("exist").toString().equals("1")) {
				nowPage = nowNum / 10;
				if (nowNum % 10 >= 5) {
					nowPage += 7;
				}
				num = (nowPage * 5) + (nowNum % 5);
				// "exist" keeps the floor's index in the full list, not its grid position.
				arrayList.get(num).put("exist", String.valueOf(i));
				arrayList.get(num).put("name",
						qrArrayList.get(i).get("name").toString());
				arrayList.get(num).put("id",
						qrArrayList.get(i).get("id").toString());
				nowNum++;
				// nowNum can only reach qrNum when every entry is marked "1", so this return just
				// stops after the last one.
				if (nowNum == qrNum) {
					return arrayList;
				}
			}
		}

		return arrayList;
	}

	private List<HashMap<String, Object>> getBlueData() {
		bluearrayList = new ArrayList<HashMap<String, Object>>();
		int i;
		String name;
		BluetoothDevice device;
		int rssi;
		// Row i is built from dictionary entry i and dictionaryRssi entry i, which keeps row
		// positions equal to device numbers.
		for (i = 0; i < IM_Service.dictionary.size(); i++) {
			device = IM_Service.dictionary.get(i);
			rssi = IM_Service.dictionaryRssi.get(i);

			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			name = device.getName();
			Log.d("main", "0915 device name=" + name);
			// A device with no name is listed as "Null".
			if (name == null) {
				name = "Null";
			}

			tempHashMap.put("Rssi", rssi);
			tempHashMap.put("Name", name);
			tempHashMap.put("Mac", device.getAddress());
			bluearrayList.add(tempHashMap);
		}
		return bluearrayList;
	}

	/**
	 * Fills autoArray with indexes into array, and so into IM_Service.dictionary, ordered by
	 * stored IsAllow ascending and then by Rssi descending, so the strongest signal comes first.
	 * The list itself is not reordered.
	 * autoNum is reset so the walk starts at the first candidate. An empty list leaves autoArray
	 * empty, which sends AutoConnectBLE straight to the manual list.
	 */
	private void SequenceData(List<HashMap<String, Object>> array) {
		int i, j, tNum, tmpRssi, tmp1Rssi,tmpAllow,tmpAllow1;
		boolean isChange;
		autoArray = new int[array.size()];
		autoNum = 0;
		for (i = 0; i < autoArray.length; i++) {
			autoArray[i] = i;
		}

		String nowAuthCode = Variable.NowQrcode.AuthCode;

		// This is a bubble sort over the index array. For example, devices at 0 (IsAllow 2, Rssi
		// -40), 1 (IsAllow 0, Rssi -70) and 2 (IsAllow 0, Rssi -50) end up as autoArray [2, 1, 0].
		for (i = 0; i < array.size() - 1; i++) {
			for (j = 0; j < array.size() - 1 - i; j++) {

				isChange = false;

				// Select reloads Variable.NowBLE with the record for this code and MAC, so each
				// IsAllow must be read before the next lookup overwrites it.
				Variable.NowBLE.Select(nowAuthCode, array.get(autoArray[j]).get("Mac")
						.toString());
				tmpAllow = Variable.NowBLE.IsAllow;

				Variable.NowBLE.Select(nowAuthCode, array.get(autoArray[j + 1]).get("Mac")
						.toString());
				tmpAllow1= Variable.NowBLE.IsAllow;
				// A lower IsAllow sorts first, and a tie is broken by the stronger, higher Rssi.
				if (tmpAllow > tmpAllow1) {
					isChange = true;
				} else if (tmpAllow == tmpAllow1) {

					tmpRssi = Integer.parseInt(array.get(autoArray[j]).get("Rssi")
							.toString());
					tmp1Rssi = Integer.parseInt(array.get(autoArray[j + 1]).get("Rssi")
							.toString());

					if (tmpRssi < tmp1Rssi) {
						isChange = true;
					}
				}
				if (isChange) {
					tNum = autoArray[j];
					autoArray[j] = autoArray[j + 1];
					autoArray[j + 1] = tNum;
				}

			}
		}

	}

	private boolean setSrcFloor(int num) {
		int i;
		boolean value = false;

		// Empty cells have id -1, so only a filled cell with the same numeric id can match, and
		// that cell's name becomes srcStr.
		for (i = 0; i < gridData.size(); i++) {
			if (Integer.parseInt(gridData.get(i).get("id").toString()) == num) {
				srcStr = gridData.get(i).get("name").toString();

				value = true;
				return value;
			} else {
				srcStr = "";
			}
		}

		// If no grid cell matches, the id is taken as a 1-based position in the full floor list,
		// for example id 10 gives the 10th entry's name; for id 0, srcStr stays empty.
		if (num != 0) {

			ArrayList<HashMap<String, Object>> qrArrayList = QrcodeDB
					.GetAllFloor(Variable.NowQrcode.uid);
			srcStr = qrArrayList.get(num - 1).get("name").toString();
		}

		return value;
	}

	public void GotoLogo() {
		// The current page is recorded as LastPage and NowPage is set to Page.Pass1Activity. The
		// activity finishes after starting LogoActivity with a fade, so it does not stay on the
		// back stack.
		Variable.LastPage = Variable.NowPage;
		Variable.NowPage = Variable.Page.Pass1Activity;
		Intent intent = new Intent(this, LogoActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		this.finish();

	}

	public void GotoPass1() {
		// Records the page change, slides to Pass1Activity and finishes this activity.
		Variable.LastPage = Variable.NowPage;
		Variable.NowPage = Variable.Page.Pass1Activity;
		Intent intent = new Intent(this, Pass1Activity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		this.finish();

	}

	/**
	 * Renders gridData as floor buttons; empty cells stay invisible so the filled cells keep their
	 * grid positions.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return gridData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so no state carries over from a recycled view.
			convertView = mInflater.inflate(R.layout.item_floor, null);
			InitInterface(convertView, position);
			return convertView;
		}

		public void InitInterface(View convertView, int position) {
			if (gridData.get(position).get("exist").toString().equals("-1")) {
				convertView.setVisibility(View.INVISIBLE);
			} else {
				TextView idText = (TextView) convertView
						.findViewById(R.id.idText);
				idText.setText(gridData.get(position).get("name").toString());
			}

			Show(convertView, position);

			LayoutScanner(convertView);
		}

		private void Show(View convertView, int position) {
			ImageView iconImg = (ImageView) convertView
					.findViewById(R.id.iconImg);
			TextView idText = (TextView) convertView
					.findViewById(R.id.idText);

			// "numbericon" "1" marks the tapped floor with the second icon and a blue text colour;
			// "0" restores the normal look.
			if (gridData.get(position).get("numbericon").toString()
					.equals("0")) {
				iconImg.setImageResource(R.drawable.main_btn_a_floor_0);
				idText.setTextColor(Color.parseColor("#353F42"));
			} else if (gridData.get(position).get("numbericon").toString()
					.equals("1")) {
				iconImg.setImageResource(R.drawable.main_btn_a_floor_1);
				idText.setTextColor(Color.parseColor("#0CA6D0"));
			}
		}

		/**
		 * Rebuilds the cells from the database, which also drops any highlight set by a tap.
		 */
		public void refresh() {
			gridData = getGridData();
			notifyDataSetChanged();

		}

	}

	/**
	 * Renders bluedialogData as the manual device list and keeps the user's choice.
	 */
	public class BMyAdapter extends BaseAdapter {

		/**
		 * Position of the chosen row, or -1 while nothing is selected; OK only connects when it is
		 * not -1.
		 */
		public int selectItem = -1;

		private LayoutInflater mInflater;

		public BMyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return bluedialogData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public void refresh() {
			// Rows are rebuilt from the current scan results. selectItem is kept, so it still
			// points at the same row number even if the devices have changed.
			bluedialogData = getBlueData();
			notifyDataSetChanged();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = mInflater.inflate(R.layout.item_bluetooth_list, null);
			InitInterface(convertView, position);
			return convertView;
		}

		public void InitInterface(View convertView, int position) {
			TextView listText = (TextView) convertView
					.findViewById(R.id.listText);
			listText.setText(bluedialogData.get(position).get("Name")
					.toString());

			View blistView = convertView.findViewById(R.id.blistView);

			// Only the selected row shows its marker view.
			if (position == selectItem) {
				blistView.setVisibility(View.VISIBLE);
			} else {
				blistView.setVisibility(View.INVISIBLE);
			}

			LayoutScanner(convertView);
		}
	}

	private class Show_Blue_Top implements Runnable {
		public void run() {
			// The thread only hands the work back to the UI thread, because the image and its
			// animation must be changed there.
			runOnUiThread(new Runnable() {
				public void run() {

					ImageView bluetopImg = (ImageView) findViewById(R.id.bluetopImg);
					bluetopImg.setBackgroundResource(R.anim.bluetopanimlist);
					final AnimationDrawable animationdrawable1 = (AnimationDrawable) bluetopImg
							.getBackground();
					animationdrawable1.start();
				}
			});
		}
	}



}
