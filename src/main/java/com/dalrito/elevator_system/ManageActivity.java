/*
 * Shows the building and device of the pass in Variable.NowQrcode and, when the upload view is
 * tapped, sends the pass to a nearby controller. UploadBLE scans for 500 ms, picks the strongest
 * controller, connects and arms CheckTimeout. The connection layer then reports back through
 * UpdatedInterface with dash-separated mode strings. Each ending goes through Show_Result, which
 * cancels the watchdog, disconnects and replaces the progress dialog with a result dialog.
 * progressDialog is the shared state: it is set when an upload starts and cleared by the first
 * result, so later reports for the same upload show nothing.
 */
package com.dalrito.elevator_system;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrito.im.IM_Service;
import com.dalrito.library.MRAActivity;
import com.dalrito.library.ModuleClass;
import com.dalrito.library.Variable;

/**
 * Admin pass screen: uploads the pass in Variable.NowQrcode to the controller heard strongest.
 */
public class ManageActivity extends MRAActivity {

	/**
	 * Runs the scan delay and the watchdog on the activity's thread; Show_Result removes the
	 * watchdog through this same handler.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Non-null only while an upload is waiting for its result; Show_Result uses this so that only
	 * the first report gets a dialog.
	 */
	private Dialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage);
		InitIntenerface();
		InitTouch();
	}

	private void InitIntenerface() {
		TextView nameplateText = (TextView) findViewById(R.id.nameplateText);
		TextView deviceText = (TextView) findViewById(R.id.deviceText);
		nameplateText.setText(Variable.NowQrcode.BuildingName);
		deviceText.setText(Variable.NowQrcode.DeviceName);
		LayoutScanner(findViewById(R.id.ManageFLayout));
	}

	private void InitTouch() {
		findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GotoPass1();
			}
		});
		findViewById(R.id.uploadView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UploadBLE();
			}
		});
	}

	/**
	 * Scans for 500 ms, then connects to the controller heard strongest under a 5 s watchdog.
	 */
	private void UploadBLE() {
		Show_Dialog_Progress();
		Variable.im_Service.StartScan();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				Variable.im_Service.StopScan();
				// No controller was heard during the 500 ms scan, so the upload fails without
				// connecting.
				if (IM_Service.dictionary.isEmpty()) {
					Show_Result(false, "(0x04)");
					return;
				}
				// Finds the index of the strongest RSSI, starting from entry 0; the strict
				// comparison keeps the earlier index on a tie. For example, readings -70, -50, -60
				// leave deviceNum at 1.
				IM_Service.deviceNum = 0;
				for (int i = 1; i < IM_Service.dictionaryRssi.size(); i++) {
					if (IM_Service.dictionaryRssi.get(i) > IM_Service.dictionaryRssi.get(IM_Service.deviceNum)) {
						IM_Service.deviceNum = i;
					}
				}
				// StopScan has cleared notifyState; a discovered controller sets it
				Variable.im_Service.DoConnection();
				// If no notification has come 5 s after connecting, CheckTimeout reports TimeOut;
				// a result that arrives earlier removes the watchdog in Show_Result.
				mHandler.postDelayed(CheckTimeout, 5000);
			}
		}, 500);
	}

	private final Runnable CheckTimeout = new Runnable() {
		@Override
		public void run() {
			if (ModuleClass.notifyState == false) {
				UpdatedInterface("TimeOut");
			}
		}
	};

	@Override
	public void UpdatedInterface(final String mode) {
		// A mode such as Connection-0 splits into a name and a value; the length checks stop a
		// bare name such as Connection from reading a missing second part.
		final String[] strAry = mode.split("-");
		Log.d("ManageActivity", "mode=" + mode);
		if (strAry[0].equals("Connection") && strAry.length > 1) {
			if (strAry[1].equals("0")) {
				// A Connection status of 0 goes on to Send_03, and the upload then waits for an
				// Information report; any other status ends the upload as failed.
				Variable.protocol_App.Send_03();
			} else {
				Show_Result(false, "(0x04)");
			}
		} else if (strAry[0].equals("Information")) {
			Show_Result(true, "");
		} else if (strAry[0].equals("TimeOut")) {
			Show_Result(false, "(0x08)");
		} else if ((strAry[0].equals("Error") || strAry[0].equals("ErrorSYS") || strAry[0].equals("ErrorMCU"))
				&& strAry.length > 1) {
			// The reported code is shown in hex form, so Error-1A is shown as 0x1A; mode names not
			// handled here are ignored.
			Show_Result(false, "0x" + strAry[1]);
		}
	}

	/**
	 * Disconnects and shows dialog_loading_ok, or dialog_loading_no with the error's code.
	 */
	private void Show_Result(final boolean uploaded, final String errorCode) {
		// Cancelling the watchdog first keeps a late TimeOut from reaching an upload that has
		// already ended.
		mHandler.removeCallbacks(CheckTimeout);
		Variable.im_Service.DoDisconnect();
		// The dialog work is posted to the UI thread, so Show_Result can be called from any
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the upload in progress gets a result
				if (progressDialog == null) {
					return;
				}
				progressDialog.dismiss();
				progressDialog = null;

				final Dialog resultDialog = new Dialog(ManageActivity.this, R.style.MyDialog);
				resultDialog.setContentView(uploaded ? R.layout.dialog_loading_ok : R.layout.dialog_loading_no);
				resultDialog.setCancelable(false);
				LayoutScanner(resultDialog.findViewById(uploaded ? R.id.Dialog_loading_okFL : R.id.Dialog_loading_noFL));
				TextView errorText = (TextView) resultDialog.findViewById(R.id.errorText);
				// A failure shows the errorcode string, then the code, a blank line and load_no;
				// for example, ErrorMCU-05 puts 0x05 right after the errorcode string.
				errorText.setText(uploaded ? getResources().getString(R.string.load_ok)
						: getResources().getString(R.string.errorcode) + errorCode + "\n\n"
								+ getResources().getString(R.string.load_no));
				resultDialog.findViewById(R.id.okText).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resultDialog.dismiss();
					}
				});
				resultDialog.show();
			}
		});
	}

	private void Show_Dialog_Progress() {
		progressDialog = new Dialog(this, R.style.MyDialog);
		progressDialog.setContentView(R.layout.dialog_loading);
		ImageView progressImg = (ImageView) progressDialog.findViewById(R.id.progressImg);
		progressImg.setBackgroundResource(R.anim.progbaranim);
		((AnimationDrawable) progressImg.getBackground()).start();
		// The dialog cannot be cancelled, so it stays on screen until Show_Result dismisses it.
		progressDialog.setCancelable(false);
		LayoutScanner(progressDialog.findViewById(R.id.Dialog_loadingFL));
		progressDialog.show();
	}

	public void GotoPass1() {
		// Records the page being left before switching NowPage, then finishes so that this screen
		// does not stay under the pass list.
		Variable.LastPage = Variable.NowPage;
		Variable.NowPage = Variable.Page.Pass1Activity;
		Intent intent = new Intent(this, Pass1Activity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		this.finish();
	}
}
