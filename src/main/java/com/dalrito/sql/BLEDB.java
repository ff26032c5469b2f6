/*
 * Keeps one row of the BLE table in the public fields AuthCode, IsAllow and Mac, with the AuthCode
 * and Mac pair used as the row's lookup key. Callers set the fields and call InsertData, which
 * checks SelectExist and then either inserts a row or falls through to Save. Select works the
 * other way, copying a stored row back into the fields.
 */
package com.dalrito.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class BLEDB extends DataBaseClass 
{
	private String DB_name = "BLE";
	/**
	 * Column list for the queries; it matches the three columns that CREATE_BLEDB defines.
	 */
	private	String[] DB_array = new String[]{"AuthCode", "IsAllow", "Mac"};
	
	public				String	AuthCode = "";
	public				int		IsAllow = 0;
	public				String	Mac = "";

    public BLEDB(Context context) 
	{
		super(context);
	}
	
	public void InsertData() // 新增
	{
		// The table has no unique constraint, so this check is what keeps a second row with the
		// same AuthCode and Mac from being inserted; an existing pair is updated instead.
		if(!SelectExist(AuthCode,Mac)){
			
			ContentValues InsertValue = new ContentValues();
			Log.d("bledb", "0929 Insert");
			Log.d("bledb", "0929 AuthCode="+AuthCode);
			InsertValue.put("AuthCode", AuthCode);
			InsertValue.put("IsAllow", IsAllow);
			InsertValue.put("Mac", Mac);
			Database.insert(DB_name, null, InsertValue);
	        InsertValue.clear();
	        
		}
		// 否則 就 更新
		else{
			Save();
		}
	}

	public void Save() // 修改
	{
		ContentValues UpdateValue = new ContentValues();
		Log.d("bledb", "0929 Save");
		Log.d("bledb", "0929 AuthCode="+AuthCode);
		UpdateValue.put("AuthCode", AuthCode);
		UpdateValue.put("IsAllow", IsAllow);
		UpdateValue.put("Mac", Mac);
		// AuthCode and Mac are both the match key and part of the new values, so only IsAllow
		// actually changes, and every matching row is updated.
		Database.update(DB_name, UpdateValue, "AuthCode = ? and Mac = ? ", new String[]{String.valueOf(AuthCode), String.valueOf(Mac)});
		UpdateValue.clear();
	}
	
	public void DeleteData(int PK) // 刪除
	{
		Database.delete(DB_name, "_id = "+PK, null);
	}
	
	public void Select(String CAuthCode,String CMac)
	{
		Cursor cursor = Database.query(DB_name, DB_array, "AuthCode = ? and Mac = ? ", new String[]{String.valueOf(CAuthCode), String.valueOf(CMac)}, null, null, null, "1");
        
        if(cursor.moveToFirst())
        {
			Log.d("bledb", "0929 find");
			Log.d("bledb", "0929 AuthCode="+AuthCode);
			Log.d("bledb", "0929 Mac="+CMac);
			Mac = CMac;
    		AuthCode = cursor.getString(cursor.getColumnIndex("AuthCode"));
			IsAllow = cursor.getInt(cursor.getColumnIndex("IsAllow"));
			
        }
        else
        {
    		Log.d("bledb", "0929 empty");
			Log.d("bledb", "0929 AuthCode="+AuthCode);
            Mac = "";
    		AuthCode = "";
    		// On no match both strings are cleared and IsAllow is set to 100, so values left from
    		// an earlier Select do not survive.
    		IsAllow = 100;
        }
        cursor.close();
	}
	
	public void SelectAll()
	{
		Cursor cursor = Database.query(DB_name, DB_array, null, null, null, null, null);
		
        if(cursor.moveToFirst())
        {
            for(int i=0 ; i<cursor.getCount() ; i++)
            {
                cursor.moveToPosition(i);
            }
        }
        cursor.close();
	}
	
	/**
	 * The parameters shadow the fields of the same names. String.valueOf turns a null key into the
	 * text "null", so a null key matches only a row that stores that text.
	 */
	public boolean SelectExist(String AuthCode,String Mac)
	{
		boolean IsExist = false;
		Cursor cursor = Database.query(DB_name, 
									   DB_array, 
									   "AuthCode = ? and Mac = ? ", 
									   new String[]{String.valueOf(AuthCode), String.valueOf(Mac)}, null, null, null, "1");
		
        if(cursor.moveToFirst())
        {
       	 	IsExist = true;
        }
        cursor.close();
        return IsExist;
	}
	
	public SQLiteDatabase getDatabase()
	{
		return Database;
	}
}
