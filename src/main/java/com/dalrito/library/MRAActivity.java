/*
 * Base screen that scales layouts drawn for an 800×1280 reference screen to the real display, and
 * runs app-wide startup and shutdown. The first onCreate in a process measures the screen into
 * static fields. SizeW, SizeH, CoordX, CoordY and the Points helpers read those fields. The first
 * launch also starts the IM_BLE service and opens the three databases, storing them in Variable.
 * LayoutScanner and GTE rescale a FrameLayout tree. Confirming the Back dialog marks background
 * mode and finishes the screen, and onDestroy then stops the service and clears FirstOpenApp so
 * the next launch starts everything again.
 */
package com.dalrito.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrito.elevator_system.R;
import com.dalrito.im.IM_BLE;
import com.dalrito.protocol.Protocol_App;
import com.dalrito.sql.BLEDB;
import com.dalrito.sql.QrcodeDB;
import com.dalrito.sql.SystemDB;

public class MRAActivity extends Activity
{
	//===基準解析度 / 基準點抓左上為起點===
	public static int Ref_width = 800;
	/**
	 * Layout sizes and margins are written for this 800×1280 reference, and GTE maps each of them
	 * to the real screen through the Prac_ values.
	 */
	public static int Ref_height = 1280;
	public static float Ref_density = 320;
	//===調整比例，計算螢幕差異比例===
	public static float ScalingW = 0f;//螢幕寬度調整比例
	/**
	 * Both ratios are set once, by the first onCreate, and read by AutoProportionSize.
	 */
	public static float ScalingH = 0f;//螢幕高度調整比例
	//===實際裝置===
	public static int Prac_width = 0;//實際帶裝置寬度
	/**
	 * All three stay 0 until the first onCreate runs, and until then every SizeW, SizeH, CoordX
	 * and CoordY result is 0.
	 */
	public static int Prac_height = 0;//實際帶裝置高度
	public static float Prac_density = 0f; //實際帶裝置密度
	/**
	 * Integer quotients of the real size by the reference size, so any screen narrower than 800 px
	 * gives 0, and 1080 px wide gives 1.
	 */
	public static int monic_w = 0;
	public static int monic_h = 0;
	
	//===執行次數===
	public static int FirstOpen = 0; //執行0次
	
	//===背景模式==
	public static boolean backgroundMode = false;
	
	//===全程資源===
	private static Resources res = null;
	
	private DisplayMetrics metrics;
	/**
	 * Each screen runs this on creation. The screen metrics are measured only once per process,
	 * while the service and databases are started only when Variable.FirstOpenApp is 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		backgroundMode = false;
		res = getResources();
		// Must be set before InitBLE, which builds its Intent from NowActivity, and it is
		// refreshed by every new screen, so Variable helpers act on the newest one.
		Variable.NowActivity = this;
		//-----全螢幕(開始)-----
		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); //全螢幕
        // Android accepts requestWindowFeature only before content is set, so a subclass has to
        // call this onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//不要title
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//鎖定直向螢幕
        //-----全螢幕(結束)-----
        
        //===第一次執行設定比例==
        if(FirstOpen == 0)
        {
        	// FirstOpen is static and never reset, so later screens and later launches in the same
        	// process keep the first measurement.
        	FirstOpen = 1;
    		DisplayMetrics dm = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(dm);
    		Prac_width = dm.widthPixels;
    		Prac_height = dm.heightPixels;
    		Prac_density = dm.density;
    		//===寬/高比例===
            ScalingW = (float)Prac_width / (float)Ref_width;
            // The ratios are taken in float, so a 1080×1920 screen gives ScalingW 1.35 and
            // ScalingH 1.5.
            ScalingH = (float)Prac_height / (float)Ref_height;
        }
        
        //===系統第一次啟動開app也要啟動===
        if(Variable.FirstOpenApp == 0)
        {
        	// onDestroy puts this back to 0 when leaving in background mode, so the service and
        	// the databases are set up again on the next launch.
        	Variable.FirstOpenApp = 1;//設定只執行一次
        	InitBLE();
        	DataBaseCreate();
        }
        
        
        
        this.metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);

		// Integer division: 1080 / 800 gives 1 and 720 / 800 gives 0.
		MRAActivity.monic_w = this.metrics.widthPixels / Ref_width;
		MRAActivity.monic_h = this.metrics.heightPixels / Ref_height;
				
	}
	
	/**
	 * Keeps the Intent in Variable so that onDestroy can stop the same service later.
	 */
	public void InitBLE()
	{
		//------BLE初始化----
		Variable.im_Service = new IM_BLE();
		Variable.im_ServiceIntent = new Intent(Variable.NowActivity,IM_BLE.class);
		        
		Variable.protocol_App = new Protocol_App();
		this.startService(Variable.im_ServiceIntent);
		Log.e("alex"," Variable.im_ServiceIntent intent new service");
	}
	
	/**
	 * Replaces any database objects already held in Variable with new ones bound to this screen.
	 */
	public void DataBaseCreate()
	{
		//===系統DB===
		Variable.NowSystem = new SystemDB(this);
		//===Qrcode DB===
		Variable.NowQrcode = new QrcodeDB(this);
		//===BLE DB===
		Variable.NowBLE = new BLEDB(this);
		if(Variable.DeBugMode)
		{
		}
	}
	
	public void UpdatedInterface(String type)
	{
		
	}
	
	@Override  
    protected void onUserLeaveHint() 
	{
        super.onUserLeaveHint();
        Log.d("jordan", "Sam-->onUserLeaveHint"); 
        // Also called by hand from the Back dialog, so both leaving by Home and confirming the
        // exit make onDestroy stop the service.
        backgroundMode = true;
    } 
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The user is back in the app, so a screen that finishes later leaves the service running.
		backgroundMode = false;
	}
	
	@Override
	public  boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Stays true for Back so the press is consumed and the screen does not finish on its own.
		// Other keys return whatever the superclass reports.
		boolean handled = true;
		
		switch(keyCode)
		{
		 case KeyEvent.KEYCODE_BACK:
			 {	
				 //===使用dialog===
				 final Dialog CloseDialog = new Dialog(MRAActivity.this,R.style.MyDialog);
				 CloseDialog.setContentView(R.layout.dialog_close);
				 // The Back key cannot dismiss this dialog either, so only the two buttons close
				 // it.
				 CloseDialog.setCancelable(false);//点击dialog外面无法取消dialog
	
				 // Scales the dialog layout too, so each child of Dialog_CloseFL must carry
				 // FrameLayout params or GTE's cast fails.
				 MRAActivity.LayoutScanner(CloseDialog.findViewById(R.id.Dialog_CloseFL));
					
				  OnClickListener btnClick = new OnClickListener(){
			  			@Override
			  			public void onClick(View v) {
			  				switch(v.getId())
			  				{
			  					case R.id.okText:
			  						Variable.BackKey = true;//按返回鍵
									// Sets backgroundMode so that the onDestroy after finish()
									// stops the BLE service.
									onUserLeaveHint();
									finish();//關掉主執行檔
									break;
			  				}
			  				// Reached for both buttons, so Cancel only closes the dialog.
			  				CloseDialog.dismiss();
			  			}
			  		};
	  		  		
	  		  	CloseDialog.findViewById(R.id.okText).setOnClickListener(btnClick);
	  		  	CloseDialog.findViewById(R.id.cancelText).setOnClickListener(btnClick);
	  		  	CloseDialog.show();
			 }

			 break;
		 default:
			 handled = super.onKeyDown(keyCode, event);
		}
		 
		 return handled;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

    	// Only an exit marked by onUserLeaveHint tears the service down. A screen that is finished
    	// while the user stays in the app leaves it running, because onResume cleared the flag.
    	if(backgroundMode){
    		Log.d("chris", "關閉App");
    		Variable.FirstOpenApp = 0;
    		
			if( Variable.im_ServiceIntent != null){
				Log.e("alex","Variable.im_ServiceIntent stopService-1");
				this.stopService(Variable.im_ServiceIntent);
				// Clearing the Intent keeps a later onDestroy from stopping the service a second
				// time.
				Variable.im_ServiceIntent = null;
			}
    		
    	}

	}
	
	/**
	 * Walks the tree depth-first and detaches drawables from every ImageView and ViewGroup, so
	 * they no longer call back into the views being dropped.
	 */
	public void unbindDrawablesAll(View view) 
	{
		if (view instanceof ImageView)
		{
			ImageView iv = ((ImageView) view);
			// Precondition: an ImageView's drawable has to be a BitmapDrawable or null, since any
			// other drawable type fails this cast.
			BitmapDrawable ib = (BitmapDrawable) iv.getDrawable();
			if (ib != null)
			{
				ib.setCallback(null);
			}

			iv.invalidate();
			iv.setImageBitmap(null);
			iv.setImageDrawable(null);
			if (view.getBackground() != null) 
			{
				iv.getBackground().setCallback(null);
			}
			iv.setBackgroundDrawable(null);

		} else if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
			{
				unbindDrawablesAll(((ViewGroup) view).getChildAt(i));
			}

			if (view.getBackground() != null)
			{
				view.getBackground().setCallback(null);
			}
			view.setBackgroundDrawable(null);
		} else if (view instanceof TextView) 
		{
			// Reached by TextView, Button and EditText, because none of them is an ImageView or a
			// ViewGroup. Here only the background is cleared.
			TextView tv = (TextView) view;

			tv.removeCallbacks(null);
			tv.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * A null view is ignored.
	 */
	public void unbindDrawablesBG(View view)
	  {
	    if(view != null)
	      view.setBackgroundDrawable(null);
	  }
	
	
	//=======實際顯示比例換算專區=============================================================================
	//------自動縮放------
	//原理：取得FrameLayout Class 中的各元件屬性在重新設定
	public static void LayoutScanner(View LayoutViews)//FrameLayout 
	{
		// Only direct children are handled here. GTE recurses into children whose class is exactly
		// FrameLayout, so the children of other ViewGroup types keep their sizes.
		if(LayoutViews instanceof ViewGroup)
		{
			//----重新設定基本屬性資訊----
			for(int i = 0; i < ((ViewGroup)LayoutViews).getChildCount(); i++)//掃描所有的vies元件並且重新設定
			{
				GTE(((ViewGroup)LayoutViews).getChildAt(i));
			}
		}

	}
	
	//===依螢幕比例重新設定元件大小、位置與字大小===
	@SuppressLint("NewApi")
	public static void GTE(View view)
	{
		// Precondition: the view's parent has to be a FrameLayout. For example, a width of 400 on
		// a 1080-wide screen becomes 1080*400/800 = 540, while MATCH_PARENT stays unchanged.
		FrameLayout.LayoutParams  params = (FrameLayout.LayoutParams)view.getLayoutParams();
		//將修改好的參數設回去
		//---調整寬度大小---
		params.width = SizeW(params.width);
		//---調整高度大小---
		params.height = SizeH(params.height);
		//---調整位置以及大小(左邊)---
		params.leftMargin = CoordX(params.leftMargin);
		//---調整位置以及大小(上方)---
		params.topMargin = CoordY(params.topMargin);
		//===設定字大小===
		//判別他的物件種類
		if(view.getClass() == FrameLayout.class)
		{
			// The getClass tests match exact classes only, so subclasses such as ToggleButton skip
			// the text branch. Nested children are scaled after their parent's params.
			LayoutScanner(view);
		}
		else if((view.getClass() == TextView.class) || (view.getClass() == EditText.class) || (view.getClass() == Button.class))
		{
			TextView textview = (TextView)view;
			if(textview.getTag() != null)
			{
				if(textview.getTag().equals("AutoOneLineSize"))//固定單行，調整字Size
				{
					// Both operands are int, so the division truncates, and empty text gives 0. For
					// example, width 270 with 9 characters gives 30 px per character.
					float LimitW = (textview.length() == 0) ? 0 : params.width / textview.length(); //取得每個字的可顯示寬度
					// Sets the current pixel size again in px units before comparing it with the
					// width.
					textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview.getTextSize()); //設定字大小
					//===假如字長度*字寬度 大於元件寬度，則重新設定字大小===
					if((textview.getTextSize() * textview.length() > params.width) && (LimitW != 0))
					{
						textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, LimitW);//重新Size字大小
						//值大於元件高度，則修改成最高(字高度)
						if(textview.getTextSize() > (params.height - 5))
						{
							// Caps the size at the view height minus 5, so with a height of 32 a
							// 30 px size becomes 27.
							textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height - 5);
						}
					}
				}
				else if(textview.getTag().toString().indexOf("AutoNLineSize,") != -1)//固定N行數，調整字Size
				{
					
					// The tag must look like "AutoNLineSize,3", and a non-numeric line count makes
					// parseInt throw.
					String[] TempValue = textview.getTag().toString().split(",");
					//---計算行數和可換行數---
					float LineSize = Integer.parseInt(TempValue[1]);
					// Allows 30% extra per line for spacing and 10% extra per character. For 20
					// characters on 3 lines in 300×150, width gives 300/(22/3) ≈ 40.9 and height
					// gives 150/3.9 ≈ 38.5, and the smaller value, 38.5, is used.
					float ExtraLine = LineSize + (0.3f * LineSize);
					float ExtraLintDensity = 0.1f; /*行距密度*/
					float NewLength = textview.length() + (textview.length() * ExtraLintDensity);
					//---依高度與寬度取較小的字大小---
					if((params.height / ExtraLine) > (params.width / (NewLength / LineSize)))
					{
						textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.width / (NewLength / LineSize));
					}
					else
					{
						textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height / ExtraLine);
					}
				}
				else if(textview.getTag().equals("AutoLineSize"))//依照行數和寬度，調整字Size
				{
					float ExtraLintDensity = 0.1f; /*行距密度*/
					float NewLength = textview.length() + (textview.length() * ExtraLintDensity);
					// Tries 1 to 9 lines and takes the first count whose height-based size is
					// smaller than its width-based size. For 20 characters in 300×150: one line
					// gives 115.4 vs 13.6, two give 57.7 vs 27.3, and three give 38.5 vs 40.9, so
					// 38.5 is used. If no count fits, the size is left unchanged.
					for(int i = 1 ; i < 10 ; i++)
					{
						float ExtraLine = i + (0.3f * i);
						if((params.height / ExtraLine) < (params.width / (NewLength / i)))
						{
							textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.height / ExtraLine);
							break;
						}
					}
				}
				else if(textview.getTag().equals("AutoProportionSize"))//依據手機螢幕比例調整，套用字元件
				{
					// Takes the smaller ratio so text fits both ways: 1.35 and 1.5 give 1.35,
					// which turns 30 px into 40.5 px.
					float Modulus = (ScalingW > ScalingH)? ScalingH : ScalingW;
					textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview.getTextSize() * Modulus);
				}
			}
			else//用原本的字大小
			{
				 // An untagged TextView gets its current pixel size set again in px units.
				 textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview.getTextSize());
			}
		}
		else if(view.getClass() == ToggleButton.class)
		{
			ToggleButton togglebutton = (ToggleButton)view;
			float Orgtext_size = togglebutton.getTextSize();
			float Orgdensity = togglebutton.getResources().getDisplayMetrics().scaledDensity;
			// setTextSize without a unit takes sp, so PointsH divides the scaled pixels by
			// scaledDensity. For 32 px on a 1920-high screen at density 2 this gives
			// 1920*32/1280/2 = 24 sp.
			togglebutton.setTextSize((PointsH(Orgtext_size, Orgdensity)));
			float text_width = togglebutton.getPaint().measureText(togglebutton.getText().toString());
			// The size is halved when the measured text width is greater than the view's scaled
			// height.
			if(text_width > params.height)
				togglebutton.setTextSize((PointsH(Orgtext_size, Orgdensity))/2);
						
		}
		
		//===改變寬高大小===
		view.setLayoutParams(params);
	}
	
	//=======比例相關運算=====================================================================
	//---調整元件的寬度的大小---
	// MATCH_PARENT and WRAP_CONTENT are negative and stay as they are.
	public static int SizeW(int OrgWidth) { return (OrgWidth < 0) ? OrgWidth : ((Prac_width * OrgWidth) / Ref_width); } //計算元件的寬度的大小
	//---調整元件的高度的大小---
	public static int SizeH(int OrgHeight) { return (OrgHeight < 0) ? OrgHeight : ((Prac_height * OrgHeight) / Ref_height); } //計算元件的高度的大小
	//---調整元件的左右位置---
	public static int CoordX(int OrgX) { return ((Prac_width * OrgX) / Ref_width); } //計算元件X的位置
	//------調整元件的上下位置（距離上方)------
	public static int CoordY(int OrgY) { return ((Prac_height * OrgY) / Ref_height); } //計算元件Y的位置
	//------調整元件的文字大小------
	public static float PointsW(float OrgPoints, float OrgDensity)
	{
		// Scales by the width ratio and then divides by the density, giving a size in sp from one
		// in px.
		return ((Prac_width * OrgPoints) / Ref_width) / OrgDensity ;
	} //計算元件字體大小(寬度)
	public static float PointsH(float OrgPoints, float OrgDensity)
	{
		// For example, 32 px on a 1920-high screen at scaledDensity 2 gives 48 / 2 = 24.
		return ((Prac_height * OrgPoints) / Ref_height) / OrgDensity ;
	} //計算元件字體大小(高度)
	
	
	//------像素單位換算------
	//---手機像素(px)轉換成字體(sp)---
	public static int MRA_pxTosp(Context context,float MidWridth)
	{
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// Adding 0.5 rounds half up for positive input, so 47 px at scale 3 gives (int)16.17 = 16.
		return (int) (MidWridth / scale + 0.5f);
	} 
	//---字體(sp)轉換成手機像素(px)---
	public static int MRA_spTopx(Context context,float MidWridth)
	{
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		// 15 sp at scale 3 gives (int)45.5 = 45 px.
		return (int) (MidWridth * scale + 0.5f);
	} 
	
}
