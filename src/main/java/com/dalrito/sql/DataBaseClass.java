/*
 * Opens the shared DalritoDB SQLite file and, when the file is first created, builds the SYSTEM,
 * Qrcode and BLE tables and seeds one SYSTEM row. Database is static, so every subclass instance
 * reads and writes through whichever handle was assigned last.
 */
package com.dalrito.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
 * 這個CLASS是DATABASEHELPER
 * 主要用來設定DB版本等
 * 
 */


public class DataBaseClass extends SQLiteOpenHelper {
	
	protected	static boolean	DeBug = true;
	protected	static final String	DBName = "DalritoDB";
	protected	static final int DBVersion = 1;
	protected	static SQLiteDatabase Database;
	
	protected	static final String ID = "_id";

	public DataBaseClass(Context context)
	{
		super(context, DBName, null, DBVersion);
		// On a fresh install this call runs onCreate before it returns.
		Database = getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Set here because onCreate runs inside getWritableDatabase, before the constructor's own
		// assignment, and the CREATE helpers use Database.
		this.Database = db;
		this.CREATE_SYSTEM();
		this.CREATE_QRCODE();
		this.CREATE_BLEDB();
		this.INIT_SYSTEM();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	@Override
	public synchronized void close() {
		super.close();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	private void CREATE_SYSTEM()
	{
		String	SQLStr = "";
		SQLStr ="CREATE TABLE IF NOT EXISTS SYSTEM( " +
				"DBVER INT, " +
				"FIRST_OPEN INT, " +
				"LAST_PAGE INT, " +
				"LANGUAGE INT" +
				");";
		
		this.Database.execSQL(SQLStr);
	}
	
	private void CREATE_QRCODE()
	{
		String	SQLStr = "";
		SQLStr ="CREATE TABLE IF NOT EXISTS Qrcode( " +
				"_id INTEGER PRIMARY KEY, " +
				"AuthCode TEXT, " +
				"Deadline TEXT, " +
				"Groupss TEXT, " +
				"BuildingName TEXT, " +
				"DeviceName TEXT, " +
				"ElevatorList TEXT, " +
				"FloorList TEXT" +
				");";
		
		this.Database.execSQL(SQLStr);
	}
	
	private void CREATE_BLEDB()
	{
		String	SQLStr = "";
		SQLStr ="CREATE TABLE IF NOT EXISTS BLE( " +
				"AuthCode TEXT, " +
				"IsAllow INT, " +
				"Mac TEXT" +
				");";
		
		this.Database.execSQL(SQLStr);
	}
	
	private void INIT_SYSTEM()
	{
		ContentValues InsertValue = new ContentValues();
		
		// DBVER holds DBVersion, the value SystemDB filters its reads and updates on.
		InsertValue.put("DBVER", DBVersion);
		InsertValue.put("FIRST_OPEN", 1);
		InsertValue.put("LAST_PAGE", 0);
		InsertValue.put("LANGUAGE", 0);
		
		this.Database.insert("SYSTEM", ID, InsertValue);
	}

	/**
	 * Runs any SQL statement and reports failure by returning false instead of throwing; DeBug
	 * only controls whether a log line is written.
	 */
	public boolean	COLUMN_INSERT(String SQLStr)
	{
		boolean ISOK = true;	
		try
		{
			this.Database.execSQL(SQLStr);
			if(this.DeBug)
			{
				Log.v("SQL","SQL_OK");
			}
		}
		catch(Exception e)
		{
			ISOK = false;
			if(this.DeBug)
			{
				Log.v("SQL","SQL_Error");
			}
		}
		return ISOK;
	}
}
