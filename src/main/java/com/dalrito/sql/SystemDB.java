/*
 * Loads and saves the single settings row in SYSTEM, the one whose DBVER equals DBVersion, through
 * the fields First_Open, Last_Page and Language.
 */
package com.dalrito.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SystemDB extends DataBaseClass
{
	public int First_Open = 0;
	public int Last_Page = 0;
	public int Language = 0;

	public SystemDB(Context context) 
	{
		super(context);
		Database = getReadableDatabase();
		// The fields are filled as soon as the object exists, so callers can read them right away.
		Select();
	}
	
	public void Save() // 修改
	{
		ContentValues UpdateValue = new ContentValues();
		
        UpdateValue.put("FIRST_OPEN", First_Open);
        UpdateValue.put("LAST_PAGE", Last_Page);
        UpdateValue.put("LANGUAGE", Language);
		
		this.Database.update("SYSTEM", UpdateValue, "DBVER="+DBVersion, null);
        UpdateValue.clear();
	}

	public void Select()
	{
		Cursor cursor = Database.query("SYSTEM", 
									   new String[]{"FIRST_OPEN", "LAST_PAGE", "LANGUAGE"}, 
									   "DBVER="+DBVersion, null, null, null, null, "1");
	
        if(cursor.moveToFirst())
        {
    		First_Open = cursor.getInt(cursor.getColumnIndex("FIRST_OPEN"));
    		Last_Page = cursor.getInt(cursor.getColumnIndex("LAST_PAGE"));
    		Language = cursor.getInt(cursor.getColumnIndex("LANGUAGE"));
        }
        else
        {
        	// -1 in all three fields marks that no settings row was found.
        	First_Open = -1;
        	Last_Page = -1;
        	Language = -1;
        }
        cursor.close();
	}
}
