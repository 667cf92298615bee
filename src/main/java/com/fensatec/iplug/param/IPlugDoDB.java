/*
 * Stores device, network, setting, timer, equipment-id and control data in six tables through the
 * MySql helper, and caches query results as lists of maps whose values are strings or null. One
 * shared instance must get an Activity through setActivity before initDB or any other call,
 * because every method uses the helper built there. initDB creates any missing tables. Each
 * get...Info method clears its list, refills it in _ID order and returns the row count, and the
 * matching get...List returns that same list. Save methods upsert item by item: Device by DEVID,
 * Timer by TIMERTIME, and Param and Control as one shared row. Exceptions are logged, not thrown.
 */
package com.fensatec.iplug.param;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.fensatec.iplug.CommonFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The private constructor plus getInstance make every caller share one helper and one set of
 * cached lists.
 */
public class IPlugDoDB {

	/**
	 * Created on the first getInstance call and returned to every later caller.
	 */
	private static IPlugDoDB INSTANCE;
    /**
     * Built by setActivity; each table method calls it directly, so setActivity has to run before
     * initDB or any read or write.
     */
    private MySql mysql;
	
    /**
     * Each of these caches is filled by its get...Info method and handed out by reference through
     * get...List. A later get...Info clears and refills the same object, so a list a caller still
     * holds changes along with it.
     */
    List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> networkList = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> settingList = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> timerList = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> paramList = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> controlList = new ArrayList<Map<String, Object>>();
	
	private IPlugDoDB() {
    }

    public void setActivity(Activity act)
    {
    	// Only the first call builds the helper; a later call with another Activity keeps the
    	// helper bound to the first one.
    	if (mysql == null)
		{
    		mysql = new MySql(act);
		}
    }
    
    public static IPlugDoDB getInstance() {
        if (INSTANCE == null) {
        	INSTANCE = new IPlugDoDB();
        }
        return INSTANCE;
    }

    // Doubles single quotes so a value stays inside its SQL string literal
    private static String escapeSql(String sValue)
    {
    	// For example, O'Brien becomes O''Brien. A null value stays null, and string concatenation
    	// then writes it as the text null, so a null field is stored as 'null'.
    	return sValue == null ? null : sValue.replace("'", "''");
    }

    public void initDB()
    {
    	// Each init method opens and closes the helper on its own and catches its own exceptions,
    	// so one failing table does not stop the tables after it.
    	initDeviceTable();
    	initNetworkTable();
    	initSettingTable();
    	initTimerTable();
    	initParamTable();
    	initControlTable();
    }

    private void initDeviceTable()
    {
    	try {
			mysql.open("Device");
			// The table is created only when it is absent, so calling initDB again keeps existing
			// rows.
			if (!mysql.isTableExist("Device"))
			{
				// The SELECT in getDeviceInfo lists these columns in a different order, so its
				// positional reads follow that query, not this column order.
				mysql.execsql("CREATE TABLE Device(_ID INTEGER PRIMARY KEY AUTOINCREMENT,BRIGHTNESS TEXT,DEVID TEXT,IMAGE TEXT,INFO TEXT,LOCATION TEXT,NAME TEXT,NETWORK TEXT,PRODUCT TEXT,ONOFF INTEGER,STATE INTEGER,VERSION TEXT)");
			}
			mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "initDeviceDB: " + ex.getMessage());
		}
    }
    
    private void initNetworkTable()
    {
    	try {
			mysql.open("Network");
			if (!mysql.isTableExist("Network"))
			{
				mysql.execsql("CREATE TABLE Network(_ID INTEGER PRIMARY KEY AUTOINCREMENT,INFO TEXT,NAME TEXT,TOKEN TEXT)");
			}
			mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "initNetworkDB: " + ex.getMessage());
		}
    }
    
    private void initSettingTable()
    {
    	try {
			mysql.open("Setting");
			if (!mysql.isTableExist("Setting"))
			{
				mysql.execsql("CREATE TABLE Setting(_ID INTEGER PRIMARY KEY AUTOINCREMENT,NAME TEXT,VALUE Integer)");
			}
			mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", "initSettingTable: " + ex.getMessage());
		}
    }
    
    private void initTimerTable()
    {
    	try {
			mysql.open("Timer");
			if (!mysql.isTableExist("Timer"))
			{
				mysql.execsql("CREATE TABLE Timer(_ID INTEGER PRIMARY KEY AUTOINCREMENT,TIMERTIME TEXT,ILLUMINATE INTEGER,ONOFF INTEGER,REPEAT TEXT)");
			}
			mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "initTimerTable: " + ex.getMessage());
		}
    }
    
    private void initParamTable()
    {
    	try {
			mysql.open("Param");
			if (!mysql.isTableExist("Param"))
			{
				mysql.execsql("CREATE TABLE Param(_ID INTEGER PRIMARY KEY AUTOINCREMENT,EQUIPID Integer)");
			}
			mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "initParamTable: " + ex.getMessage());
		}
    }
    
    private void initControlTable()
    {
    	try {
			mysql.open("Control");
			if (!mysql.isTableExist("Control"))
			{
				mysql.execsql("CREATE TABLE Control(_ID INTEGER PRIMARY KEY AUTOINCREMENT,RCENABLE Integer,BKI_1 Integer,BKI_2 Integer,BKS_1 TEXT,BKS_2 TEXT)");
			}
			mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "initControlTable: " + ex.getMessage());
		}
    }
    
    public int getDeviceInfo()
    {
    	// Stays 0 if opening or querying throws, so a caller cannot tell a failure from an empty
    	// table by this value alone.
    	int iDeviceTBCount = 0;

        // Cleared before the query, so after a failure the list is empty or holds only the rows
        // read before the exception.
        deviceList.clear();
    	try {
			mysql.open("Device");
			
			// Column 0 is _ID under the alias _id and is never read; fields are read by position
			// from 1 to 11. ONOFF is at 8 and PRODUCT at 9, unlike the table order, so editing
			// this list means shifting the getString and getInt indices below.
			String sqlSelect = "SELECT _ID as _id, BRIGHTNESS, DEVID, IMAGE, INFO, LOCATION, NAME, NETWORK, ONOFF, PRODUCT, STATE, VERSION FROM Device ORDER BY _ID";
	        Cursor result = mysql.fetcharray(sqlSelect);
	        iDeviceTBCount = result.getCount();
	        
	        // On an empty result the cursor moves past the end, isAfterLast is true at once, the
	        // loop body never runs and the method returns 0.
	        result.moveToFirst();
	        while (!result.isAfterLast())
	        {
	        	String sBrightness = result.getString(1);
	        	String sDevid = result.getString(2);
	        	String sImage = result.getString(3);
	        	String sInfo = result.getString(4);
	        	String sLocation = result.getString(5);
	        	String sName = result.getString(6);
	        	String sNetwork = result.getString(7);
	        	int iOnOff = result.getInt(8);
	        	String sProduct = result.getString(9);
	        	int iState = result.getInt(10);
	        	String sVersion = result.getString(11);
	        	
	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("BRIGHTNESS", sBrightness);
	            map.put("DEVID", sDevid);
	            map.put("IMAGE", sImage);
	            map.put("INFO", sInfo);
	            map.put("LOCATION", sLocation);
	            map.put("NAME", sName);
	            map.put("NETWORK", sNetwork);
	            // Integer columns go into the map as decimal strings, so readers compare against
	            // "1", not 1.
	            map.put("ONOFF", Integer.toString(iOnOff));
	            map.put("PRODUCT", sProduct);
	            map.put("STATE", Integer.toString(iState));
	            map.put("VERSION", sVersion);
	            
	            // These three keys are not table columns; every row loaded here gets the fixed
	            // values "1", "0" and "".
	            map.put("SOURCE",  "1");
	            map.put("EXISTINAP",  "0");
	            map.put("KEY",  "");
	            
	            deviceList.add(map);
	            
	            result.moveToNext();
	        }
	        result.close();
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "getDeviceInfo: " + ex.getMessage());
		}
        
    	return iDeviceTBCount;
    }
    
    public List<Map<String, Object>> getDeviceList()
    {
    	return deviceList;
    }
    
	public int getNetworkInfo()
	{
		int iNetworkTBCount = 0;
		
		networkList.clear();
		try {
			mysql.open("Network");
			
			// Column 0 is the unused _id alias, so INFO, NAME and TOKEN are read from positions 1
			// to 3.
			String sqlSelect = "SELECT _ID as _id, INFO, NAME, TOKEN FROM Network ORDER BY _ID";
			Cursor result = mysql.fetcharray(sqlSelect);
			iNetworkTBCount = result.getCount();
			
			result.moveToFirst();
			while (!result.isAfterLast())
			{
				String sInfo = result.getString(1);
				String sName = result.getString(2);
				String sToken = result.getString(3);
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("INFO", sInfo);
				map.put("NAME", sName);
				map.put("TOKEN", sToken);

				networkList.add(map);
				
				result.moveToNext();
			}
			result.close();
			
			mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "getNetworkInfo: " + ex.getMessage());
		}
		
		return iNetworkTBCount;
	}

    public List<Map<String, Object>> getNetworkList()
    {
    	return networkList;
    }
    
    public int getSettingInfo()
    {
    	int iSettingTBCount = 0;

        settingList.clear();
    	try {
			mysql.open("Setting");
			
			// VALUE is read with getInt and stored as a string, so a setting of 5 appears in the
			// map as "5".
			String sqlSelect = "SELECT _ID as _id, NAME, VALUE FROM Setting ORDER BY _ID";
	        Cursor result = mysql.fetcharray(sqlSelect);
	        iSettingTBCount = result.getCount();
	        
	        result.moveToFirst();
	        while (!result.isAfterLast())
	        {
	        	String sName = result.getString(1);
	        	int iValue = result.getInt(2);

	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("NAME", sName);
	            map.put("VALUE", Integer.toString(iValue));

	            settingList.add(map);
	            
	            result.moveToNext();
	        }
	        result.close();
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "getNetworkInfo: " + ex.getMessage());
		}
        
    	return iSettingTBCount;
    }

    public List<Map<String, Object>> getSettingList()
    {
    	return settingList;
    }

    public int getParamInfo()
    {
    	int iSettingTBCount = 0;

        paramList.clear();
    	try {
			mysql.open("Param");
			
			// EQUIPID is read from position 1 and stored as a string; saveParam keeps this table
			// at one row after its first save.
			String sqlSelect = "SELECT _ID as _id, EQUIPID FROM Param ORDER BY _ID";
	        Cursor result = mysql.fetcharray(sqlSelect);
	        iSettingTBCount = result.getCount();
	        
	        result.moveToFirst();
	        while (!result.isAfterLast())
	        {
	        	int iValue = result.getInt(1);

	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("EQUIPID", Integer.toString(iValue));

	            paramList.add(map);
	            
	            result.moveToNext();
	        }
	        result.close();
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "getParamInfo: " + ex.getMessage());
		}
        
    	return iSettingTBCount;
    }

    public List<Map<String, Object>> getParamList()
    {
    	return paramList;
    }
    
    public int getControlInfo()
    {
    	int iSettingTBCount = 0;

        controlList.clear();
    	try {
			mysql.open("Control");
			
			// RCENABLE, BKI_1 and BKI_2 are read as ints and turned into strings, while BKS_1 and
			// BKS_2 stay text and may be null.
			String sqlSelect = "SELECT _ID as _id, RCENABLE, BKI_1, BKI_2, BKS_1, BKS_2 FROM Control ORDER BY _ID";
	        Cursor result = mysql.fetcharray(sqlSelect);
	        iSettingTBCount = result.getCount();
	        
	        result.moveToFirst();
	        while (!result.isAfterLast())
	        {
	        	int iRc = result.getInt(1);
	        	int iBki1 = result.getInt(2);
	        	int iBki2 = result.getInt(3);
	        	String sBks1 = result.getString(4);
	        	String sBks2 = result.getString(5);

	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("RCENABLE", Integer.toString(iRc));
	            map.put("BKI_1", Integer.toString(iBki1));
	            map.put("BKI_2", Integer.toString(iBki2));
	            map.put("BKS_1", sBks1);
	            map.put("BKS_2", sBks2);

	            controlList.add(map);
	            
	            result.moveToNext();
	        }
	        result.close();
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "getControlInfo: " + ex.getMessage());
		}
        
    	return iSettingTBCount;
    }

    public List<Map<String, Object>> getControlList()
    {
    	return controlList;
    }    
    
    public void saveDevice(Vector<IPlugDevice> deviceVector)
    {
        // Both flags are set again on every pass, so each item's choice between INSERT and UPDATE
        // depends only on its own DEVID lookup.
        Boolean bInsertFlg = false;
        Boolean bUpdateFlg = false;
    	try {
			mysql.open("Device");

	        for (int i=0; i < deviceVector.size(); i++)
	        {
	        	// Text fields are quote-escaped before they are placed in the SQL strings; ONOFF
	        	// and STATE are ints and are added without quotes.
	        	String sBrightness = escapeSql(deviceVector.get(i).getBrightness());
	        	String sDevid = escapeSql(deviceVector.get(i).getDevid());
	        	String sImage = escapeSql(deviceVector.get(i).getImage());
	        	String sInfo = escapeSql(deviceVector.get(i).getInfo());
	        	String sLocation = escapeSql(deviceVector.get(i).getLocation());
	        	String sName = escapeSql(deviceVector.get(i).getName());
	        	String sNetwork = escapeSql(deviceVector.get(i).getNetwork());
	        	String sProduct = escapeSql(deviceVector.get(i).getProduct());
	        	int iOnOff = deviceVector.get(i).getOnOff();
	        	int iState = deviceVector.get(i).getState();
	        	String sVersion = escapeSql(deviceVector.get(i).getVersion());
	
	            // The lookup runs per item on the same open connection, so an item inserted
	            // earlier in this loop is found by a later item with the same DEVID, and that
	            // later item updates it.
	            String sqlSelect = "SELECT * FROM Device WHERE DEVID='" + sDevid + "';";
		     	Cursor result = mysql.fetcharray(sqlSelect);
		        if (result.getCount() == 0)
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Insert True");
		        	bInsertFlg = true;
		        }
		        else
		        {
		        	bInsertFlg = false;
		        	bUpdateFlg = true;
		        }
		        result.close();
	
		        if (bInsertFlg)
		        {
		        	String sqlInsert = "INSERT INTO Device(BRIGHTNESS,DEVID,IMAGE,INFO,LOCATION,NAME,NETWORK,PRODUCT,ONOFF,STATE,VERSION) VALUES(" + "'" + sBrightness + "',"+ "'" + sDevid + "'," + "'" + sImage + "',"+ "'" + sInfo + "',"+ "'" + sLocation + "',"+ "'" + sName + "',"+ "'" + sNetwork + "'," + "'" + sProduct + "',"+ iOnOff + "," + iState + "," + "'" + sVersion  + "'" + ")";
		            mysql.execsql(sqlInsert);
		        }
		        else if (bUpdateFlg)
		        {
		        	// DEVID is the match key and is not rewritten; if several rows share a DEVID,
		        	// the WHERE clause updates all of them.
		        	String sqlUpdate = "UPDATE Device SET BRIGHTNESS= '" + sBrightness + "', IMAGE= '" + sImage + "', INFO= '" + sInfo + "', LOCATION= '" + sLocation + "', NAME= '" + sName + "', NETWORK= '" + sNetwork + "', PRODUCT= '" + sProduct + "', STATE= " + iState + ", ONOFF= " + iOnOff + ", VERSION= '" + sVersion + "' WHERE DEVID='" +  sDevid  + "';";
		        	mysql.execsql(sqlUpdate);
		        }
	        }
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "saveDevice: " + ex.getMessage());
		}
    }

    public int getTimeListInfo()
    {
        // Like the other readers, returns the cursor's row count, or 0 when an exception is
        // caught.
        int iTimerCount = 0;
        
        timerList.clear();
    	try {
			mysql.open("Timer");
			
			String sqlSelect = "SELECT _ID as _id, TIMERTIME, ILLUMINATE, ONOFF, REPEAT FROM Timer ORDER BY _ID";
	     	Cursor result = mysql.fetcharray(sqlSelect);
	     	iTimerCount = result.getCount();
	     	
	     	result.moveToFirst();
	     	while (!result.isAfterLast())
	     	{
	        	// TIMERTIME goes into the map under the key WHEN, not under its column name.
	        	String sWhen = result.getString(1);
	        	int iIlluminate = result.getInt(2);
	        	int iOnOff = result.getInt(3);
	        	String sRepeat = result.getString(4);

	            Map<String, Object> map = new HashMap<String, Object>();
	            map.put("WHEN", sWhen);
	            map.put("ILLUMINATE", Integer.toString(iIlluminate));
	            map.put("ONOFF", Integer.toString(iOnOff));
	            map.put("REPEAT", sRepeat);
	            
	            timerList.add(map);
	            
	            result.moveToNext();
	     	}
	        result.close();
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "getTimeListInfo: " + ex.getMessage());
		}
        
    	return iTimerCount;
    }

    public List<Map<String, Object>> getTimerList()
    {
    	return timerList;
    }
    
    public void saveTimer(Vector<IPlugTimer> timerVector)
    {
    	Boolean bInsertFlg = false;
    	Boolean bUpdateFlg = false;
    	
    	try {
			mysql.open("Timer");
			
	        for (int i=0; i < timerVector.size(); i++)
	        {
	            // Each timer is keyed by its exact TIMERTIME text: "07:30" and "7:30" count as
	            // different timers.
	            String sWhen = escapeSql(timerVector.get(i).getWhen());
	            String sRepeat = escapeSql(timerVector.get(i).getRepeat());
	            int iOnOff = timerVector.get(i).getOnOff();
	            int iIlluminate = timerVector.get(i).getIlluminate();
	        	
	        	// A match means the timer exists and is updated; no match inserts a new row.
	        	String sqlSelect = "SELECT * FROM Timer WHERE TIMERTIME='" + sWhen + "';";
		     	Cursor result = mysql.fetcharray(sqlSelect);
		        if (result.getCount() == 0)
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Insert True");
		        	bInsertFlg = true;
		        }
		        else
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Update True");
		        	bInsertFlg = false;
		        	bUpdateFlg = true;
		        }
		        result.close();
	
		        if (bInsertFlg)
		        {
		        	String sqlInsert = "INSERT INTO Timer(TIMERTIME,REPEAT,ONOFF,ILLUMINATE) VALUES('" + sWhen + "','" + sRepeat + "'," + iOnOff + "," + iIlluminate + ")";
		        	mysql.execsql(sqlInsert);
		        }
		        else if (bUpdateFlg)
		        {
		        	// TIMERTIME is set to the value it is matched on, so only REPEAT, ILLUMINATE
		        	// and ONOFF actually change.
		        	String sqlUpdate = "UPDATE Timer SET TIMERTIME= '" + sWhen + "', REPEAT= '" + sRepeat + "', ILLUMINATE= " + iIlluminate  + ", ONOFF= " + iOnOff + " WHERE TIMERTIME='" +  sWhen  + "';";
		        	mysql.execsql(sqlUpdate);
		        }
	        }
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "saveTimer: " + ex.getMessage());
		}
    }
    
    public void saveParam(Vector<IPlugParam> paramVector)
    {
    	Boolean bInsertFlg = false;
    	Boolean bUpdateFlg = false;
    	
    	try {
			mysql.open("Param");
			
	        for (int i=0; i < paramVector.size(); i++)
	        {
	            int iEquipId = paramVector.get(i).getEquipId();
	        	
	        	// The lookup counts all rows, not a match on EQUIPID. With an empty table and
	        	// items [5, 7], item 5 inserts a row, item 7 finds one row and updates it, so the
	        	// table ends with one row holding 7.
	        	String sqlSelect = "SELECT * FROM Param;";
		     	Cursor result = mysql.fetcharray(sqlSelect);
		        if (result.getCount() == 0)
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Insert True");
		        	bInsertFlg = true;
		        }
		        else
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Update True");
		        	bInsertFlg = false;
		        	bUpdateFlg = true;
		        }
		        result.close();
	
		        if (bInsertFlg)
		        {
		        	String sqlInsert = "INSERT INTO Param(EQUIPID) VALUES(" + iEquipId + ")";
		        	mysql.execsql(sqlInsert);
		        }
		        else if (bUpdateFlg)
		        {
		        	// Without a WHERE clause this sets EQUIPID on every row.
		        	String sqlUpdate = "UPDATE Param SET EQUIPID= " + iEquipId + ";";
		        	mysql.execsql(sqlUpdate);
		        }
	        }
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", "saveParam: " + ex.getMessage());
		}
    }
    
    public void saveRcEnable(Vector<IPlugControl> controlVector)
    {
    	Boolean bInsertFlg = false;
    	Boolean bUpdateFlg = false;
    	// Never changed, so the INSERT below always writes 0 into BKI_2.
    	int iBk2 = 0;
    	
    	try {
			mysql.open("Control");
			
	        for (int i=0; i < controlVector.size(); i++)
	        {
	            int iControl = controlVector.get(i).getRCEnable();
	            String sBk1 = escapeSql(controlVector.get(i).getSBk1());
	            String sBk2 = escapeSql(controlVector.get(i).getSBk2());
	            int iBk1 = controlVector.get(i).getIBk1();
	        	
	        	// Any existing Control row turns the item into an update; only an empty table gets
	        	// an INSERT of all five columns.
	        	String sqlSelect = "SELECT * FROM Control;";
		     	Cursor result = mysql.fetcharray(sqlSelect);
		        if (result.getCount() == 0)
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Insert True");
		        	bInsertFlg = true;
		        }
		        else
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Update True");
		        	bInsertFlg = false;
		        	bUpdateFlg = true;
		        }
		        result.close();
	
		        if (bInsertFlg)
		        {
		        	String sqlInsert = "INSERT INTO Control(RCENABLE,BKI_1,BKI_2,BKS_1,BKS_2) VALUES(" + iControl + ","+ iBk1 + "," + iBk2 + ",'"  + sBk1 + "','"  + sBk2 + "')";
		        	mysql.execsql(sqlInsert);
		        }
		        else if (bUpdateFlg)
		        {
		        	// Only RCENABLE changes, on every row; the other columns read above are used
		        	// only when inserting.
		        	String sqlUpdate = "UPDATE Control SET RCENABLE= " + iControl + ";";
		        	mysql.execsql(sqlUpdate);
		        }
	        }
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", "updateRcEnable: " + ex.getMessage());
		}
    }
    
    public void saveBKI1(Vector<IPlugControl> controlVector)
    {
    	Boolean bInsertFlg = false;
    	Boolean bUpdateFlg = false;
    	// Never changed, so an INSERT from this method also writes 0 into BKI_2.
    	int iBk2 = 0;
    	
    	try {
			mysql.open("Control");
			
	        for (int i=0; i < controlVector.size(); i++)
	        {
	            int iControl = controlVector.get(i).getRCEnable();
	            String sBk1 = escapeSql(controlVector.get(i).getSBk1());
	            String sBk2 = escapeSql(controlVector.get(i).getSBk2());
	            int iBk1 = controlVector.get(i).getIBk1();
	        	
	        	// As in saveRcEnable, the row count alone chooses between INSERT and UPDATE.
	        	String sqlSelect = "SELECT * FROM Control;";
		     	Cursor result = mysql.fetcharray(sqlSelect);
		        if (result.getCount() == 0)
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Insert True");
		        	bInsertFlg = true;
		        }
		        else
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Update True");
		        	bInsertFlg = false;
		        	bUpdateFlg = true;
		        }
		        result.close();
	
		        if (bInsertFlg)
		        {
		        	String sqlInsert = "INSERT INTO Control(RCENABLE,BKI_1,BKI_2,BKS_1,BKS_2) VALUES(" + iControl + ","+ iBk1 + "," + iBk2 + ",'"  + sBk1 + "','"  + sBk2 + "')";
		        	mysql.execsql(sqlInsert);
		        }
		        else if (bUpdateFlg)
		        {
		        	// Only BKI_1 changes, on every row; RCENABLE and the texts read above are used
		        	// only when inserting.
		        	String sqlUpdate = "UPDATE Control SET BKI_1= " + iBk1 + ";";
		        	mysql.execsql(sqlUpdate);
		        }
	        }
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", "updateRcEnable: " + ex.getMessage());
		}
    }
    
    public void saveControl(Vector<IPlugControl> controlVector)
    {
    	Boolean bInsertFlg = false;
    	Boolean bUpdateFlg = false;
    	// Never changed, so an INSERT here also writes 0 into BKI_2.
    	int iBk2 = 0;
    	
    	try {
			mysql.open("Control");
			
	        for (int i=0; i < controlVector.size(); i++)
	        {
	            int iControl = controlVector.get(i).getRCEnable();
	            String sBk1 = escapeSql(controlVector.get(i).getSBk1());
	            String sBk2 = escapeSql(controlVector.get(i).getSBk2());
	            int iBk1 = controlVector.get(i).getIBk1();
	        	
	        	// An empty table gets a full INSERT; otherwise the two text columns are updated
	        	// one by one below.
	        	String sqlSelect = "SELECT * FROM Control;";
		     	Cursor result = mysql.fetcharray(sqlSelect);
		        if (result.getCount() == 0)
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Insert True");
		        	bInsertFlg = true;
		        }
		        else
		        {
		        	Log.i("IPLUG", CommonFunction.getTime() + "Update True");
		        	bInsertFlg = false;
		        	bUpdateFlg = true;
		        }
		        result.close();
	
		        if (bInsertFlg)
		        {
		        	String sqlInsert = "INSERT INTO Control(RCENABLE,BKI_1,BKI_2,BKS_1,BKS_2) VALUES(" + iControl + ","+ iBk1 + "," + iBk2 + ",'"  + sBk1 + "','"  + sBk2 + "')";
		        	mysql.execsql(sqlInsert);
		        }
		        else if (bUpdateFlg)
		        {
		        	// An empty or missing text leaves the stored text as it is, so this path cannot
		        	// clear a stored value to empty.
		        	if (!TextUtils.isEmpty(sBk1))
		        	{
			        	// No WHERE clause, so every Control row gets the new BKS_1.
			        	String sqlUpdate = "UPDATE Control SET BKS_1='" + sBk1 + "';";
			        	mysql.execsql(sqlUpdate);
		        	}
		        	if (!TextUtils.isEmpty(sBk2))
		        	{
		        		String sqlUpdate = "UPDATE Control SET BKS_2='" + sBk2 + "';";
			        	mysql.execsql(sqlUpdate);
		        	}
		        	
		        }
	        }
	        
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", "saveControl: " + ex.getMessage());
		}
    }
    
    /**
     * Deletes every row whose TIMERTIME matches the escaped text exactly; no match deletes
     * nothing. timerList is not touched, so it shows the old rows until getTimeListInfo runs
     * again.
     */
    public void deleteTimer(String sWhen)
    {
    	try {
			Log.i("IPLUG", "delete " + sWhen);
			mysql.open("Timer");
	        String sqlDelete= "DELETE FROM Timer WHERE TIMERTIME='" + escapeSql(sWhen) + "';";
	        mysql.execsql(sqlDelete);
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "deleteTimer: " + ex.getMessage());
		}
    }
    
    /**
     * Deletes every row with this DEVID; deviceList keeps the removed device until getDeviceInfo
     * refills it.
     */
    public void deleteDevice(String sDevId)
    {
    	try {
			Log.i("IPLUG", CommonFunction.getTime() + "delete " + sDevId);
			mysql.open("Device");
	        String sqlDelete= "DELETE FROM Device WHERE DEVID='" + escapeSql(sDevId) + "';";
	        mysql.execsql(sqlDelete);
	        mysql.close();
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "deleteDevice: " + ex.getMessage());
		}
    }
}
