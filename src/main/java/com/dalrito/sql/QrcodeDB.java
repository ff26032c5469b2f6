/*
 * Stores QR code records in the Qrcode table and turns them into lists of HashMaps for display.
 * The public fields hold one record: Select and SortData fill them from the table, while
 * InsertData, UserInsertData and Save write them back, with uid naming the row that Save updates.
 * The static methods use only the shared Database handle from DataBaseClass, so some instance must
 * have been constructed before they are called. FloorList is stored as one string of entries,
 * which GetFloor and GetAllFloor split apart.
 */
package com.dalrito.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalrito.library.Variable;

import java.util.ArrayList;
import java.util.HashMap;

public class QrcodeDB extends DataBaseClass 
{
	/**
	 * -1 matches no row, so Save changes nothing until InsertData, Select or UserInsertData has
	 * set a real id.
	 */
	public				int		uid = -1;
	public				String	AuthCode = "";
	public				String	Deadline = "";
	public				String	Groupss = "";	
	public				String	BuildingName = "";
	public				String	DeviceName = "";
	public				String	ElevatorList = "";
	public				String	FloorList = "";	
	
	public QrcodeDB(Context context) 
	{
		super(context);
	}
	
	public void InsertData() // 新增
	{
		ContentValues InsertValue = new ContentValues();
		
		do{
			// Math.random is below 1, so ids run from 0 to 9999; for example, 0.42317 gives 4231.
			// The loop draws again until no row has that id.
			uid = (int)(Math.random() * 10000);
		}while(SelectExist(uid));
		
		InsertValue.put("_id", uid);
		InsertValue.put("AuthCode", AuthCode);
		InsertValue.put("Deadline", Deadline);	
		InsertValue.put("Groupss", Groupss);
		InsertValue.put("BuildingName", BuildingName);
		InsertValue.put("DeviceName", DeviceName);
		InsertValue.put("ElevatorList", ElevatorList);
		InsertValue.put("FloorList", FloorList);
		
		this.Database.insert("Qrcode", null, InsertValue);
        InsertValue.clear();
	}
	
	/**
	 * Looks up a row whose Groupss is 'user' and that has this AuthCode. With no such row, the
	 * current fields are inserted as a new record. Otherwise the stored Deadline and the Deadline
	 * field are passed to Variable.JudgeAgo: a result of 0 overwrites that row with the fields,
	 * and any other result reloads the stored row into them.
	 */
	public void UserInsertData(String CAuthCode,String CDeadline)
	{
		String[] Update = SelectExistUserAuthCode(CAuthCode);
		
		if(Update[0].equals("-1")){
			InsertData();
		}else{
			// uid must point at the found row before Save or Select runs, because both key on it.
			uid = Integer.parseInt(Update[0]);
			
			if(Variable.JudgeAgo(Update[1], Deadline) == 0){
				Save();
			}
			else
			{
				Select(uid);
			}
		}
	}
	
	public void Save() // 修改
	{
		ContentValues UpdateValue = new ContentValues();
		
		UpdateValue.put("AuthCode", AuthCode);
		UpdateValue.put("Deadline", Deadline);	
		UpdateValue.put("Groupss", Groupss);
		UpdateValue.put("BuildingName", BuildingName);
		UpdateValue.put("DeviceName", DeviceName);
		UpdateValue.put("ElevatorList", ElevatorList);
		UpdateValue.put("FloorList", FloorList);
		
		// Rewrites every column except _id in the row that uid names.
		this.Database.update("Qrcode", UpdateValue, "_id = "+uid, null);
        UpdateValue.clear();
	}
	
	public static void DeleteData(int PK) // 刪除
	{
		Database.delete("Qrcode", "_id = "+PK, null);
	}
	
	// 將兩個資料的排序進行交換
	public void SortData(int intPK1, int intPK2)
	{
		ContentValues tempUpdateValue1 = new ContentValues();
		ContentValues tempUpdateValue2 = new ContentValues();
		Cursor tempCursor1 = Database.query("Qrcode", 
								 new String[]{"AuthCode", "Deadline", "Groupss",
								 			 "BuildingName", "DeviceName", "ElevatorList",
								 			 "FloorList"}, 
								 "_id = "+intPK1, null, null, null, null, "1");
		Cursor tempCursor2 = Database.query("Qrcode", 
								 new String[]{"AuthCode", "Deadline", "Groupss",
								 			 "BuildingName", "DeviceName", "ElevatorList",
								 			 "FloorList"}, 
								 "_id = "+intPK2, null, null, null, null, "1");
		
        if(tempCursor1.moveToFirst())
        {
    		AuthCode = tempCursor1.getString(tempCursor1.getColumnIndex("AuthCode"));
        	Deadline = tempCursor1.getString(tempCursor1.getColumnIndex("Deadline"));
        	Groupss = tempCursor1.getString(tempCursor1.getColumnIndex("Groupss"));	
        	BuildingName = tempCursor1.getString(tempCursor1.getColumnIndex("BuildingName"));
        	DeviceName = tempCursor1.getString(tempCursor1.getColumnIndex("DeviceName"));
        	ElevatorList = tempCursor1.getString(tempCursor1.getColumnIndex("ElevatorList"));
        	FloorList = tempCursor1.getString(tempCursor1.getColumnIndex("FloorList"));
        	
    		Log.d("qrcode","1001 DeviceName="+DeviceName);
        }
        // Both updates happen only when row 2 exists. If row 1 was missing, the fields still hold
        // their earlier values, and those are written to row 2.
        if(tempCursor2.moveToFirst())
        {
    		tempUpdateValue1.put("AuthCode", tempCursor2.getString(tempCursor2.getColumnIndex("AuthCode")));
    		tempUpdateValue1.put("Deadline", tempCursor2.getString(tempCursor2.getColumnIndex("Deadline")));
    		tempUpdateValue1.put("Groupss", tempCursor2.getString(tempCursor2.getColumnIndex("Groupss")));	
    		tempUpdateValue1.put("BuildingName", tempCursor2.getString(tempCursor2.getColumnIndex("BuildingName")));
    		tempUpdateValue1.put("DeviceName", tempCursor2.getString(tempCursor2.getColumnIndex("DeviceName")));
    		tempUpdateValue1.put("ElevatorList", tempCursor2.getString(tempCursor2.getColumnIndex("ElevatorList")));
    		tempUpdateValue1.put("FloorList", tempCursor2.getString(tempCursor2.getColumnIndex("FloorList")));
            
    		Log.d("qrcode","1001 DeviceName="+tempCursor2.getString(tempCursor2.getColumnIndex("DeviceName")));
    		
    		Database.update("Qrcode", tempUpdateValue1, "_id = "+intPK1, null);
    		
    		tempUpdateValue2.put("AuthCode", AuthCode);
    		tempUpdateValue2.put("Deadline", Deadline);	
    		tempUpdateValue2.put("Groupss", Groupss);
    		tempUpdateValue2.put("BuildingName", BuildingName);
    		tempUpdateValue2.put("DeviceName", DeviceName);
    		tempUpdateValue2.put("ElevatorList", ElevatorList);
    		tempUpdateValue2.put("FloorList", FloorList);
    		
    		Database.update("Qrcode", tempUpdateValue2, "_id = "+intPK2, null);
        }
		
		tempCursor1.close();
		tempCursor2.close();
	} /* End of SortData() */
	
	public void Select(int PK)
	{
		Cursor cursor = Database.query("Qrcode", 
									   new String[]{"AuthCode", "Deadline", "Groupss", "BuildingName", "DeviceName", "ElevatorList", "FloorList"}, 
									   									"_id = "+PK, null, null, null, null, "1");

		
        if(cursor.moveToFirst())
        {
        	// uid changes only on a hit; a miss keeps the old uid but fills the text fields with
        	// placeholders.
        	uid = PK;
    		AuthCode = cursor.getString(cursor.getColumnIndex("AuthCode"));
        	Deadline = cursor.getString(cursor.getColumnIndex("Deadline"));
        	Groupss = cursor.getString(cursor.getColumnIndex("Groupss"));	
        	BuildingName = cursor.getString(cursor.getColumnIndex("BuildingName"));
        	DeviceName = cursor.getString(cursor.getColumnIndex("DeviceName"));
        	ElevatorList = cursor.getString(cursor.getColumnIndex("ElevatorList"));
        	FloorList = cursor.getString(cursor.getColumnIndex("FloorList"));
        }
        else
        {
        	AuthCode		= "No Data";
        	Deadline		= "-----";
        	Groupss			= "-----";
        	BuildingName	= "-----";
        	DeviceName 		= "-----";
        	ElevatorList 	= "-----";
        	FloorList 		= "-----";
        }
        cursor.close();
	}
	
	public static void SelectAll()
	{
		Cursor cursor = Database.query("Qrcode", new String[]{"AuthCode", "Deadline", "Groupss", "BuildingName", "DeviceName", "ElevatorList", "FloorList"}, 
									   null, 
									   null, null, null, null);
		
        if(cursor.moveToFirst())
        {
            for(int i=0 ; i<cursor.getCount() ; i++)
            {
                cursor.moveToPosition(i);
            }
        }
        cursor.close();
	}
	
	public boolean SelectExist(int PK)
	{
		boolean IsExist = false;
		Cursor cursor = Database.query("Qrcode", 
									   null, 
									   "_id = "+PK, 
									   null, null, null, null, "1");
		
        if(cursor.moveToFirst())
        {
       	 	IsExist = true;
        }
        cursor.close();
        return IsExist;
	}
	
	public  String[] SelectExistUserAuthCode(String CAuthCode)
	{
		// Slot 0 is the id as text, or "-1" when nothing matched, in which case slot 1 stays null.
		String[] IsExist = new String[2];
		IsExist[0] = "-1";
		
		Cursor cursor = Database.query("Qrcode", 
									   new String[]{"_id","Deadline"}, 
									   "AuthCode = ? AND Groupss = 'user'", 
									   new String[]{String.valueOf(CAuthCode)}, null, null, null, "1");
		
        if(cursor.moveToFirst())
        {
       	 	IsExist[0] = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
        	IsExist[1] = cursor.getString(cursor.getColumnIndex("Deadline"));
        }
        cursor.close();
        return IsExist;
	}
	
	public SQLiteDatabase getDatabase()
	{
		return Database;
	}
	
	// 得到Qrcode裡未過期或管理者的資料
	public static ArrayList<HashMap<String, Object>> GetData()
	{
		// Every row is read and filtered in Java. A row is kept when Variable.JudgeExpired returns
		// 0 for its Deadline or when its Groupss is 'admin'.
		Cursor cursor = Database.query("Qrcode", 
									   new String[]{"_id", "AuthCode","Deadline", "Groupss", "BuildingName", "DeviceName", "ElevatorList", "FloorList"},
									   null,
									   null, null, null, null);
		
        ArrayList<HashMap<String, Object>> ArrayLists = new ArrayList<HashMap<String, Object>>();
        
        for(int i=0 ; i<cursor.getCount() ; i++)
        {
            cursor.moveToPosition(i);
            
            int IsExpired = Variable.JudgeExpired(cursor.getString(cursor.getColumnIndex("Deadline")));
         
            if(IsExpired == 0 || cursor.getString(cursor.getColumnIndex("Groupss")).equals("admin")){
        		HashMap<String, Object> Value = new HashMap<String, Object>();
            	
				// formanage is "1" for admin rows and "0" otherwise; bluelight, check and
				// numbericon always start as "0", and pk carries the _id as text.
				if(cursor.getString(cursor.getColumnIndex("Groupss")).equals("admin")){
					Value.put("formanage", "1");
				}else{
					Value.put("formanage", "0");
				}
					
				Value.put("buildingText", cursor.getString(cursor.getColumnIndex("BuildingName")));
				Value.put("DeviceName", cursor.getString(cursor.getColumnIndex("DeviceName")));
				Value.put("ElevatorList", cursor.getString(cursor.getColumnIndex("ElevatorList")));
				Value.put("FloorList", cursor.getString(cursor.getColumnIndex("FloorList")));
				Value.put("Deadline", cursor.getString(cursor.getColumnIndex("Deadline")));
				Value.put("bluelight", "0");
				Value.put("check", "0");
				Value.put("numbericon", "0");
				Value.put("pk", String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
				ArrayLists.add(Value);
            }
        }
        
        cursor.close();
        
        return ArrayLists;
	}
	
	public static ArrayList<HashMap<String, Object>> GetFloor(int PK)
	{
		Cursor cursor = Database.query("Qrcode", 
									   new String[]{"FloorList"},
									   "_id = "+PK,
									   null, null, null, null);
		
		// Starts empty so that a missing row yields an empty list; _id is the primary key, so at
		// most one row is read.
		String[] TotalStrArr = new String[0];
		
		for(int i=0 ; i<cursor.getCount() ; i++)
        {
            cursor.moveToPosition(i);
            
    		// Entries are separated by '|' and each has the form id_name_flag; for example,
    		// "1_B1_+|2_1F_-" gives "1_B1_+" and "2_1F_-".
    		TotalStrArr = cursor.getString(cursor.getColumnIndex("FloorList")).split("\\|");
        }
		
		ArrayList<HashMap<String, Object>> qrArrayList = new ArrayList<HashMap<String, Object>>();
		
		for(int i=0 ; i<TotalStrArr.length ; i++)
		{
			HashMap<String, Object> Value = new HashMap<String, Object>();
			String[] OneTemp = TotalStrArr[i].split("\\_");
			
			// Entries that do not split into exactly three parts, such as one whose name contains
			// '_', are dropped.
			if(OneTemp.length == 3)
			{
				Value.put("id", OneTemp[0]);
				Value.put("name", OneTemp[1]);
				// Only '+' entries are returned; in the example, 1/B1 is added with exist "1" and
				// 2/1F is left out.
				if(OneTemp[2].equals("+")){
					Value.put("exist", "1");
					qrArrayList.add(Value);
				}else{
					Value.put("exist", "0");
				}
			}
		}
		
		cursor.close();
		return qrArrayList;
	}
	
	//判斷樓層是否存在用的
	public static ArrayList<HashMap<String, Object>> GetAllFloor(int PK)
	{
		// Parses FloorList the same way as GetFloor but keeps every entry, so list positions match
		// entry positions in the string.
		Cursor cursor = Database.query("Qrcode", 
									   new String[]{"FloorList"},
									   "_id = "+PK,
									   null, null, null, null);
		
		String[] TotalStrArr = new String[0];
		
		for(int i=0 ; i<cursor.getCount() ; i++)
        {
            cursor.moveToPosition(i);
            
    		TotalStrArr = cursor.getString(cursor.getColumnIndex("FloorList")).split("\\|");
        }
		
		ArrayList<HashMap<String, Object>> qrArrayList = new ArrayList<HashMap<String, Object>>();
		
		for(int i=0 ; i<TotalStrArr.length ; i++)
		{
			HashMap<String, Object> Value = new HashMap<String, Object>();
			String[] OneTemp = TotalStrArr[i].split("\\_");
			
			if(OneTemp.length == 3)
			{
				Value.put("id", OneTemp[0]);
				Value.put("name", OneTemp[1]);
				if(OneTemp[2].equals("+")){
					Value.put("exist", "1");
				}else{
					Value.put("exist", "0");
				}
			}
			// Added even when the entry was malformed, which leaves an empty map at that position;
			// in the example both entries appear, with 2/1F carrying exist "0".
			qrArrayList.add(Value);
		}
		
		cursor.close();
		return qrArrayList;
	}
}
