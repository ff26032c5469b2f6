/*
 * Process-wide static state and helper functions shared by the app's screens. The fields hold the
 * current MRAActivity, the BLE service Intent and protocol object, the three databases, page
 * markers and flags, some of which MRAActivity sets and reads. The helpers convert units, encode
 * strings as hex, format numbers and the current date and time, and compare a date-time string
 * with now. Others save or load PNG images under external storage. ImageNameToRID, loadingImgToSD
 * and CloseKeyboard dereference NowActivity, so an MRAActivity must have run onCreate first.
 */
package com.dalrito.library;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.dalrito.im.IM_Service;
import com.dalrito.protocol.Protocol_App;
import com.dalrito.sql.BLEDB;
import com.dalrito.sql.QrcodeDB;
import com.dalrito.sql.SystemDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

public class Variable
{
	//=======resource(對照R.java)===========================================================
	public static int ImageNameToRID(String ImageString)
	{
		// getIdentifier returns 0 when the named package has no drawable with that name.
		Resources res = NowActivity.getResources();
		int intID = res.getIdentifier(ImageString, "drawable","com.dalrito.icardioclub");
		return intID;

	}
	
	//=====除錯模式===========================================================================
	public static boolean DeBugMode = false;
	/**
	 * Reassigned by each MRAActivity.onCreate, so it points at the most recently created screen.
	 */
	public static MRAActivity NowActivity;//现在Activity指向
	
	//====IM Service參數(BLE)=============================================================
	public static IM_Service im_Service;
	public static Protocol_App protocol_App;
	
	//====APP版本號碼===========================================================================
	public static String AppVersion = "0.0.27";
	
	//client端:要第一個執行決定的參數=========================================================
	public static int FirstOpenApp = 0; //=0執行app，還沒執行app
	
	public static int destFloor = 0;
	//back機制======================================================================================
	public static boolean BackKey = false; //使否有使用返回鍵
	
	//Next Page指示===================================================================================
	public enum Page
	{
		LogoActivity,
		MainActivity,
		ManageActivity,
		Pass1Activity,
		Pass2Activity,
		QRActivity,
	};
	
	public static Page NowPage = Page.LogoActivity;
	public static Page LastPage = Page.LogoActivity;
	public static Page NextPage = Page.LogoActivity;
	//System init=====================================================================================
	public static SystemDB NowSystem = null;
	//Qrcode init=====================================================================================
	public static QrcodeDB NowQrcode = null;
	//BLE init==== ======================================================================================
	public static BLEDB NowBLE = null;
	//==Service初始=======================================================
	public static Intent im_ServiceIntent = null;
	
	
	
	//=======公式專區=====================================================================================
	public static float ISBS_kmTomi(float kmHour)
	{
		// Each converter multiplies by a fixed factor in double and narrows the result to float,
		// so 10 km/h gives about 6.21 mph.
		return (float)(kmHour * 0.621371);
	}
	
	public static float ISBS_cmToin(float cm)
	{
		return (float)(cm * 0.393701);
	}
	
	public static float ISBS_kgTolb(float kg)
	{
		return (float)(kg * 2.204623);
	}
	
	public static float ISBS_mToft(float meter)
	{
		return (float)(meter * 3.281);
	}
	
	public static float ISBS_inTocm(float inch)
	{
		return (float)(inch * 2.54);
	}
	
	public static float ISBS_lbTokg(float pound)
	{
		return (float)(pound * 0.453597);
	}
	
	public static float ISBS_miTokm(float mi)
	{
		return (float)(mi * 1.609344);
	}
	
	public static double CelciusToFahrenheit(double celcius)
	{
		// 36.6 °C gives 97.88, which is rounded to one decimal as 97.9.
		return SetDecimalPlace(celcius * 1.8 + 32, 1);
	}
	
	
	
	public static void SetFrame(View view,int x,int y,int width,int height)
	{
		// Replaces any existing params. The pixel values are used as given, not scaled the way GTE
		// scales them, and the margins only take effect inside a FrameLayout.
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.LEFT | Gravity.TOP;
		params.leftMargin=x;
		params.topMargin=y;
		params.width=width;
		params.height=height;
		view.setLayoutParams(params);
	}
	
	public static String HexToASII(String str)
	{
		// Reads two hex digits per character, so "4142" gives "AB". Input shorter than two
		// characters returns null.
		if (str.length() >= 2) 
        {
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < str.length(); i+=2) 
            {
                output.append((char) Integer.parseInt(str.substring(i, i + 2), 16));
            }            
            return output.toString();
        }
		return null;
	}
	
	public static String StringToHex(String str)
	{
		StringBuffer hexStr = new StringBuffer();
		char[] charAry = str.toCharArray();
		
		for(int i = 0; i < charAry.length; i++)
		{
			// toHexString adds no zero padding, so each character takes as many digits as its
			// value needs: "A\n" gives "41a".
			hexStr.append(Integer.toHexString(charAry[i]));
		}		
		
		return hexStr.toString();
		
	}
	
	public static String StringToUTF8(String string)
	{
		try 
		{
			// URL-encodes and then drops each '%', so "é" becomes "%C3%A9" and then "C3A9".
			// Unreserved ASCII passes through as it is, and a space becomes '+'. Any exception
			// returns null.
			String str = URLEncoder.encode(string, "UTF-8");
			String[] hexStrAry = str.split("%");
			String hexStr = "";
			for(String Value : hexStrAry)
				hexStr += Value;
			return hexStr;
		} 
		catch (Exception e)
		{
		}
		
		return null;
		
	}
	
	//------設定小數點最多位數----
	public static double SetDecimalPlace(double num,int index)
	{
		// Without grouping and in a locale with a '.' decimal point, Double.valueOf reads back
		// what is formatted, such as 1112.5.
		NumberFormat nf_index = NumberFormat.getInstance(Locale.US);
		nf_index.setGroupingUsed(false);
		// NumberFormat rounds half-even by default, so 1.25 with index 1 gives 1.2.
		nf_index.setMaximumFractionDigits(index);
		return Double.valueOf(nf_index.format(num));
	}
	
	//-----數字顯示式樣調整-----
	public static String SetIntegerPlace(int number,int index)
	{
		// 设置数的格式
		NumberFormat nf_index = NumberFormat.getInstance();
		// Uses the default locale and pads with leading zeros to index digits, so 7 with index 2
		// gives "07".
		nf_index.setGroupingUsed(false); 
		nf_index.setMinimumIntegerDigits(index);
		return nf_index.format(number);
	}
	
	//-----數字顯示式樣調整-----
	public static String StringPlace(String str,int index)
	{
		// 设置数的格式
		if(str.length() < index)
		{
			// At most one "0" is added, however far short of index the string is.
			str = "0" + str;
		}
		return str;
	}
	
	//-----取得日期-----
	public static String GatDate()
	{
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1. Month and day are padded to two digits.
		int month=c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		String Date = year + "/" + SetIntegerPlace(month,2)  + "/" + SetIntegerPlace(day,2);
		return Date;
	}
	
	//-----取得時間-----
	public static String GatTime()
	{
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute= c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		// A 24-hour clock, with each field padded to two digits.
		String Time = SetIntegerPlace(hour,2) + ":" + SetIntegerPlace(minute,2) + ":" + SetIntegerPlace(sec,2);
		return Time;
	}
	
	//-----判別Qrcode是否過期-----
	public static int JudgeExpired(String dateTime) //0:未過期時間，1:過期時間，2:格式錯誤
	{
		// Expects a date split by '/' and a time split by ':', with exactly one space between
		// them. A wrong field count returns 2, while a non-numeric field makes parseInt throw.
		int Flag = 2; //default値是格式錯誤
		String[] DateTimeAry = dateTime.split(" ");//把新的時間放出來
		//===取得現在時間===
		Calendar c = Calendar.getInstance();
		int this_year = c.get(Calendar.YEAR);
		int this_month = c.get(Calendar.MONTH) + 1;
		int this_DayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		int this_HourOfDay = c.get(Calendar.HOUR_OF_DAY);
		int this_Minute = c.get(Calendar.MINUTE);
		int this_Second = c.get(Calendar.SECOND);
		//===判斷哪一個時間比較早===
		if(DateTimeAry.length == 2)
		{
			String[] DateArry = DateTimeAry[0].split("/");
			if(DateArry.length == 3)
			{
				// Compares from the largest field to the smallest, and the first field that
				// differs decides. The time is only parsed when the date is today.
				if(Integer.parseInt(DateArry[0]) < this_year) Flag = 1;
				else if(Integer.parseInt(DateArry[0]) > this_year) Flag = 0;
				else if(Integer.parseInt(DateArry[1]) < this_month) Flag = 1;
				else if(Integer.parseInt(DateArry[1]) > this_month) Flag = 0;
				else if(Integer.parseInt(DateArry[2]) < this_DayOfMonth) Flag = 1;
				else if(Integer.parseInt(DateArry[2]) > this_DayOfMonth) Flag = 0;
				else
				{
					String[] DateHMS = DateTimeAry[1].split(":");
					if(DateHMS.length == 3)
					{
						// A time equal to now, down to the second, counts as not expired: at
						// 10:30:15, "10:30:15" gives 0 and "10:30:14" gives 1.
						if(Integer.parseInt(DateHMS[0]) < this_HourOfDay) Flag = 1;
						else if(Integer.parseInt(DateHMS[0]) > this_HourOfDay) Flag = 0;
						else if(Integer.parseInt(DateHMS[1]) < this_Minute) Flag = 1;
						else if(Integer.parseInt(DateHMS[1]) > this_Minute) Flag = 0;
						else if(Integer.parseInt(DateHMS[2]) < this_Second) Flag = 1;
						else Flag = 0;
					}
				}
			}
		}
		return Flag;
	}
	
	//-----今天與未來時間點差距判斷-----
	public static int JudgeAgo(String NewTime,String OldTime)
	{
		// Returns 2 when NewTime does not split into exactly two parts on spaces, otherwise 0. A
		// non-numeric field makes parseInt throw.
		int Flag = 0;
		String[] DateTimeAry = NewTime.split(" ");//把新的時間放出來
		//size = 包含時間與日期，值=2
		if(DateTimeAry.length == 2)
		{
			String[] NewDateArry = DateTimeAry[0].split("/");
			String[] NewDateHMS = DateTimeAry[1].split(":");
			int new_year = Integer.parseInt(NewDateArry[0]);
			int new_month = Integer.parseInt(NewDateArry[1]);
			int new_DayOfMonth = Integer.parseInt(NewDateArry[2]);
			int new_HourOfDay = Integer.parseInt(NewDateHMS[0]);
			int new_Minute = Integer.parseInt(NewDateHMS[1]);
			int new_Second = Integer.parseInt(NewDateHMS[2]);
		}
		else
		{
			Flag = 2; //格式錯誤
		}

		return Flag;
	}
	
	//-----儲存圖檔進入SD-----
	public static void saveMerchandiseImgToSD(Bitmap mBitmap, String KindName)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect.
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		File f = new File(Environment.getExternalStorageDirectory() + File.separator + "Temp Monitor App/" + KindName + ".png");
		try 
		{
			// createNewFile does not create parent folders, so the "Temp Monitor App" folder must
			// already exist, or an IOException is printed and nothing is saved. An existing file
			// is overwritten.
			f.createNewFile();
			//write the bytes in file
			try (FileOutputStream fo = new FileOutputStream(f))
			{
				fo.write(bytes.toByteArray());
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	//-----讀取圖檔出SD-----
	public static Bitmap loadingImgToSD(String KindName)
	{
		Bitmap bitmap = null;
		// Get the URI of the selected file 
		final File file = new	File(Environment.getExternalStorageDirectory() + File.separator + "Temp Monitor App/" + KindName + ".png");
		if(file != null)
		{
			try
			{
				// A missing file makes openInputStream throw FileNotFoundException, which is
				// caught here, and the method then returns null. A file that cannot be decoded
				// also gives null.
				final Uri beamUri = Uri.fromFile(file);
				// Create a bitmap of the uri for setting the image resource
				ContentResolver cr = NowActivity.getContentResolver();
				try (InputStream in = cr.openInputStream(beamUri))
				{
					bitmap = BitmapFactory.decodeStream(in);
				}
			}
			catch	(IOException e)
			{	
				e.printStackTrace();
			}	
		}
		return bitmap;
	}
	
	//-----清除目前鍵盤畫面-----
	public static void CloseKeyboard()
	{
		InputMethodManager imm =(InputMethodManager)NowActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) 
		{
			// HIDE_NOT_ALWAYS does not hide a keyboard that was opened with SHOW_FORCED.
			imm.hideSoftInputFromWindow(NowActivity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	
}
