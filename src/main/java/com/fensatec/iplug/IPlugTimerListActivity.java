/*
 * Shows the timers stored on one plug device as a list, fetching them in batches through the
 * shared CommonFunction.g_discoverAPProcess and rebuilding the list when results arrive on
 * mTimeHandler. onCreate starts the fetch with sendGettimerCmd. Each GET_TIMERS_RESULT either
 * requests the next batch or, once none remain, turns the received IPlugTimer vector into string
 * maps in m_timerAPList through setTimersResult. Tapping a row or the add menu opens
 * IPlugTimerSetActivity; its result is sent to the plug by setTimerCmd, and SET_TIMER_END triggers
 * a full refetch. A horizontal swipe marks one row, whose delete marker removes that timer from
 * the plug and renumbers the later rows.
 */
package com.fensatec.iplug;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugDevice;
import com.fensatec.iplug.param.IPlugDoDB;
import com.fensatec.iplug.param.IPlugTimer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class IPlugTimerListActivity extends AppCompatActivity implements View.OnClickListener{

	// One entry per list row; TimerAdapter.getCount returns its size, so this list, not
	// m_timerAPList, decides how many rows are drawn. It is static, so every instance of the
	// activity shares it.
	public static LinkedList<String> data;
	private TimerAdapter timerAdapter;
	 private SharedPreferences.Editor editor;
	 private IPlugDoDB iPlugDoDB;
	 IPlugDevice m_iPlugDevice;
	 // Row data as string-valued maps keyed STATE, ONOFF, UTC, UTCTIME, REPEAT, SUNRISE, SUNSET,
	 // REPEATTIME, BRIGHTNESS, R, G, B, ID and NAME. NAME is "TIMER" for plug timers; entries
	 // built from m_otherTimers carry only STATE and NAME.
	 List<Map<String, Object>> m_timerAPList=new ArrayList<Map<String, Object>>();
	 private Vector<IPlugTimer>m_timerVector=new Vector<IPlugTimer>();
	 List<Map<String, Object>> timerList=new ArrayList<Map<String, Object>>();
	 // Number of rows with content: getView fills rows only while this is above zero, and
	 // createTimerSettingWindow(int) ignores positions at or beyond it.
	 private int iTimerListCount=0;
	 // Parallel to data: 1 marks the single row whose delete marker should show, 0 every other
	 // row.
	 private LinkedList<Integer> deleteData;
	 // Index of the row most recently drawn with its delete marker, read by deleteTimerItem; stays
	 // -1 until getView draws one.
	 private int m_iDeleteItem=-1;
	 private Boolean m_bDeleteViewShowFlg=false;
	 // Timers still to fetch in the current batch sequence; sendGettimerCmd lowers it per batch,
	 // and the handler keeps requesting while it is above zero.
	 private int m_iTimersCount=0;
	 // First slot of the next batch request; advanced by MAX_TIMERS_CAN_GET after each request.
	 private int m_iStartTimerId=0;
	 // Size snapshot and cursor used by resetTimerList and resetAllTimers to resend timers one per
	 // RESET_TIMER_END.
	 private int m_iTimerVectorSize=0;
	 private int m_iResetTimerId=0;
	 private AlertDialog m_settimerAlertDlg;
	 // Zone and daylight offsets of the default calendar, stored in seconds.
	 private int m_zoneOffset=0;
	 private int m_dstOffset=0;
	 private ListView listView;
	 // Returned by TimerAdapter.isEnabled for every row, so false makes the whole list unclickable
	 // while a set request is pending.
	 private boolean m_listviewEnable=true;
	 private Boolean m_bDeleteItem=false;
	 // Row map that createPlugTimerObj reads; callers must assign it before calling.
	 private Map<String, Object> timerMap= new HashMap<String, Object>();
	 // Names appended after the timer rows; the toggle handler routes the last one or two rows to
	 // setSunRise and setSunSet when this array is not empty.
	 private String[] m_otherTimers=new String[0];
	 private int m_bDayLightSetEnd=0;
	 
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timer_lists);
		// Device handed over by the caller; its timer count decides how many slots are fetched.
		m_iPlugDevice=(IPlugDevice)getIntent().getSerializableExtra("iplugdevset_val");
		if(m_iPlugDevice!=null)
			m_iTimersCount = m_iPlugDevice.getTimerCount();
		
		// A count of 0 still fetches one slot, and -1 falls back to IPlugConst.TIMER_COUNT_OLD.
		if(m_iTimersCount==0)
			m_iTimersCount=1;
		
		if(m_iTimersCount==-1)
			m_iTimersCount=IPlugConst.TIMER_COUNT_OLD;
		
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar); 
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.fensatec_little);
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(R.string.timerlist_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
        
        // Clears both the local rows and the shared vector and restarts at slot 0, because
        // setTimersResult appends to m_timerAPList rather than replacing it.
        if(m_iTimersCount>0){
        	m_timerAPList.clear();
    		CommonFunction.g_timerVector.clear();
    		m_iStartTimerId = 0;
        	sendGettimerCmd();
        }
        
        // A single placeholder row so the list shows one row before results arrive; getView leaves
        // it blank while iTimerListCount is 0.
        data = new LinkedList<String>();
		data.add("1");
		
		deleteData = new LinkedList<Integer>();
		deleteData.add(0);
		
		Calendar cal = Calendar.getInstance();
		// Calendar reports milliseconds, so UTC+2 gives 7200000 / 1000 = 7200 seconds.
		m_zoneOffset=(cal.get(Calendar.ZONE_OFFSET))/1000;
		m_dstOffset=(cal.get(Calendar.DST_OFFSET))/1000;
		
        iPlugDoDB = IPlugDoDB.getInstance();
        listView = findViewById(R.id.timerlistView);
		
        timerAdapter = new TimerAdapter(this);
        listView.setAdapter(timerAdapter); 
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position,
    				long id) {
    			Log.i("IPLUG", CommonFunction.getTime()+"createTimerSettingWindow");
    			m_bDeleteViewShowFlg = false;
    			createTimerSettingWindow(position);
    		}
        });
        
		// Swipe detection: a move whose horizontal distance exceeds 50 px while the vertical
		// distance stays under 50 px flags a delete; on release the row under the touch-down point
		// gets 1 in deleteData and all others 0.
		listView.setOnTouchListener(new View.OnTouchListener() {
			float oldX = 0, oldY = 0;

			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = event.getX();
					oldY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// Uses the last active pointer, so a second finger's position is measured
					// against the first finger's start point.
					float deltaX = event.getX(event.getPointerCount() - 1)
							- oldX;
					float deltaY = event.getY(event.getPointerCount() - 1)
							- oldY;
					if (Math.abs(deltaX) > 50 && Math.abs(deltaY) < 50) {				
						m_bDeleteItem = true;
					}else
						m_bDeleteItem = false;
					break;
				case MotionEvent.ACTION_UP:

					if (m_bDeleteItem) {
						// pointToPosition returns ListView.INVALID_POSITION (-1) when no row lies
						// under the point; then no index matches and every flag is cleared.
						int oldPosition = ((ListView) v).pointToPosition(
								(int) oldX, (int) oldY);

						for (int n = 0; n < data.size(); n++) {
							if (n == oldPosition)
								deleteData.set(n, 1);
							else
								deleteData.set(n, 0);
						}
						
						m_bDeleteViewShowFlg = true;
						timerAdapter.notifyDataSetChanged();
						m_bDeleteItem = false;
					}else
						m_bDeleteViewShowFlg = false;
					break;
				}

				// если FALSE, то список реагирует на прикосновение,
				// нажатие и длительное нажатие
				// а также рисует выбранный цвет списка
				// если TRUE, то список не реагирует ни на что.
				return false;
			}

		});
        // With a known summer-time window, a time before its start sends daylight ids 254 and then
        // 255 one second apart, a time inside the window sends only 255, and a time after its end
        // sends nothing.
        if(CommonFunction.g_lSummerTimeStart!=0||CommonFunction.g_lSummerTimeEnd!=0){
    		Long lCurrUtc=CommonFunction.getCurrUTC();
    		
    		if(lCurrUtc<CommonFunction.g_lSummerTimeStart){
    			setDayLightTimer(254);
    			try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			setDayLightTimer(255);
    		}else if(lCurrUtc>=CommonFunction.g_lSummerTimeStart&&lCurrUtc<=CommonFunction.g_lSummerTimeEnd){
    			setDayLightTimer(255);
    		}
        }
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.timerlist_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent firstIntent;
		switch (item.getItemId()) {
		// Home hands the device, including any changed timer count, back to IPlugDeviceSetActivity
		// with result code 1.
		case android.R.id.home:
			firstIntent= new Intent(this, IPlugDeviceSetActivity.class);
			firstIntent.putExtra("iplugdevset_val", m_iPlugDevice);
			setResult(1, firstIntent);
	        finish();
			break;
		case R.id.timer_add:
			createTimerSettingWindow();
			break;
		default:
			result = false;
		}

		return result;
	}

	// Rebuilds data and deleteData from the database's timer count, keeping one placeholder row
	// when the count is zero.
	private void updateData(){
		if(data.size() > 0){
			data.clear();
			deleteData.clear();
		}
		iTimerListCount= iPlugDoDB.getTimeListInfo();
		timerList=iPlugDoDB.getTimerList();

		Log.i("IPLUG", CommonFunction.getTime()+"iTimerListCount="+iTimerListCount+" timerList size="+iTimerListCount);
		for(int i = 0; i < iTimerListCount; i++){
			data.add(String.valueOf(i));
			deleteData.add(0);
		}
		if(iTimerListCount==0){
			data.add("1");
			deleteData.add(0);
		}
		 
	}
	
	// Opens the setting screen for a new timer. Id -1 tells onActivityResult and setTimerCmd to
	// place it in the slot after the existing timers; its sunrise and sunset flags become true if
	// any existing row already has them set.
	private void createTimerSettingWindow(){
		Intent timerSetIntent;
		timerSetIntent= new Intent(this, IPlugTimerSetActivity.class);
		IPlugTimer iPlugTimer=new IPlugTimer();
		int iRise, iSet;
		try{
			iPlugTimer.setSunRise(false);
			iPlugTimer.setSunSet(false);
	                 
			for(int i=0;i<m_timerAPList.size();i++){
	        	timerMap = m_timerAPList.get(i);
	        	iRise=Integer.parseInt((String)timerMap.get("SUNRISE"));
	        	iSet=Integer.parseInt((String)timerMap.get("SUNSET"));
	        	if(iRise==1)
	        		iPlugTimer.setSunRise(true);
	        	if(iSet==1)
	        		iPlugTimer.setSunSet(true);
	        }
			
			iPlugTimer.setId(-1);
			iPlugTimer.setState(1);
			iPlugTimer.setOnOff(1);
			iPlugTimer.setDevid(m_iPlugDevice.getDevid());
			iPlugTimer.setIpAddr(m_iPlugDevice.getIpAddr());
			iPlugTimer.setKey(m_iPlugDevice.getKey());
			timerSetIntent.putExtra("iplugtimerlist_val", iPlugTimer);
			startActivityForResult(timerSetIntent,1);
		}catch (Exception ex){
			Log.e("IPLUG", CommonFunction.getTime()+"createTimerSettingWindow1: "+ex.getMessage());
		}
		
	}

	private void createTimerSettingWindow(int iPosition){
		Log.i("IPLUG", CommonFunction.getTime()+"createTimerSettingWindow iPosition="+iPosition);
		// Positions at or beyond iTimerListCount, such as the placeholder row, open nothing.
		if(iPosition<iTimerListCount){
			Intent timerSetIntent = new Intent(this, IPlugTimerSetActivity.class);
			try{
				timerMap = m_timerAPList.get(iPosition);
				
				IPlugTimer iPlugTimer = createPlugTimerObj();
	            
				// When the selected row carries neither flag, the sunrise and sunset flags are
				// taken from all rows, as in the add case.
				if(iPlugTimer.getSunRise()==false&&iPlugTimer.getSunSet()==false){
					int iRise;
					int iSet;
					for(int i=0;i<m_timerAPList.size();i++){
			        	timerMap = m_timerAPList.get(i);
			        	iRise=Integer.parseInt((String)timerMap.get("SUNRISE"));
			        	iSet=Integer.parseInt((String)timerMap.get("SUNSET"));
			        	if(iRise==1)
			        		iPlugTimer.setSunRise(true);
			        	if(iSet==1)
			        		iPlugTimer.setSunSet(true);
			        }
				}
				
				if(iPlugTimer != null){
					iPlugTimer.setDevid(m_iPlugDevice.getDevid());
					iPlugTimer.setIpAddr(m_iPlugDevice.getIpAddr());
					iPlugTimer.setKey(m_iPlugDevice.getKey());
					timerSetIntent.putExtra("iplugtimerlist_val", iPlugTimer);
					startActivityForResult(timerSetIntent, 1);
	            }
			}catch (Exception ex){
				Log.e("IPLUG", CommonFunction.getTime()+"createTimerSettingWindow2: "+ex.getMessage());
			}
		}
	}

	// Converts timerMap back into an IPlugTimer, using BRIGHTNESS for both illuminate and
	// brightness. Rows whose NAME is not "TIMER" give null; a parse failure part-way returns the
	// partly filled object after logging.
	private IPlugTimer createPlugTimerObj(){
			IPlugTimer iPlugTimer=new IPlugTimer();
			try{
				if(((String)timerMap.get("NAME")).equals("TIMER")){
					iPlugTimer.setWhen((String)timerMap.get("UTCTIME"));
					iPlugTimer.setRepeat((String)timerMap.get("REPEAT"));
					iPlugTimer.setIlluminate(Integer.parseInt((String)timerMap.get("BRIGHTNESS")));
					iPlugTimer.setOnOff(Integer.parseInt((String)timerMap.get("ONOFF")));
					iPlugTimer.setBrightness(Integer.parseInt((String)timerMap.get("BRIGHTNESS")));
					iPlugTimer.setUTCTime(Long.parseLong((String)timerMap.get("UTC")));
					iPlugTimer.setState(Integer.parseInt((String)timerMap.get("STATE")));
					iPlugTimer.setRepeatTime(Integer.parseInt((String)timerMap.get("REPEATTIME")));
					iPlugTimer.setId(Integer.parseInt((String)timerMap.get("ID")));
					iPlugTimer.setUTCTimeDiff(m_iPlugDevice.getUTCTimeDiff());
					iPlugTimer.setSunRise(false);
					iPlugTimer.setSunSet(false);
					int iRise=Integer.parseInt((String)timerMap.get("SUNRISE"));
					int iSet=Integer.parseInt((String)timerMap.get("SUNSET"));
					if(iRise==1)
						iPlugTimer.setSunSet(true);
					if(iSet==1)
						iPlugTimer.setSunRise(true);
				}else
					iPlugTimer = null;
			}catch (Exception ex){
				Log.e("IPLUG", CommonFunction.getTime()+"createPlugTimerObj: "+ex.getMessage());
			}
			
			return iPlugTimer;
		}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intentData ){
			try{
				IPlugTimer iPlugTimer=(IPlugTimer)intentData.getSerializableExtra("iplugtimer_val");
				
				if(resultCode==IPlugConst.RESULT_TIMER_ADD){
					disableAllListItem();
					// For a new timer the refetch must cover one more slot than the device
					// currently reports.
					if(iPlugTimer.getId()==-1)
						m_iTimersCount=m_iPlugDevice.getTimerCount()+1;
					
					// Must run before the count is raised: setTimerCmd sends a new timer to slot
					// getTimerCount(). With 3 timers the new one goes to slot 3, gets id 3, and
					// the count becomes 4.
					setTimerCmd(iPlugTimer);

					if(iPlugTimer.getId()==-1){
						iPlugTimer.setId(m_iPlugDevice.getTimerCount());
						m_iPlugDevice.setTimerCount(m_iPlugDevice.getTimerCount()+1);
					}

					// The dialog's button only closes it; SET_TIMER_END dismisses it otherwise.
					m_settimerAlertDlg = new AlertDialog.Builder(this)
					.setIcon(R.drawable.fensatec_little)
					.setTitle("SetTimers")
					.setMessage("Waiting for the response of settimer...")
					.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
					}).create();
					m_settimerAlertDlg.show();	
				}
				
				// Makes the refetch started by SET_TIMER_END cover every slot, including an added
				// one.
				m_iTimersCount=m_iPlugDevice.getTimerCount();
			}catch (Exception ex){
				Log.e("IPLUG", "onActivityResult: "+ex.getMessage());
			}

			
			Log.i("IPLUG", CommonFunction.getTime()+"data size="+data.size());
	}

	@Override
	public void onClick(View view) {
		// Any click registered on the activity hides delete markers on the next redraw.
		m_bDeleteViewShowFlg = false;		
	}
	
	private void deleteTimerItem(){
		// m_iDeleteItem is set in getView while a delete marker is drawn. The row's timer is
		// deleted from its slot on the plug, which is also its index in
		// CommonFunction.g_timerVector. The plug moves the later timers down one slot, and so do
		// the later rows.
		if(m_iDeleteItem>=0){
			int iSlot=Integer.parseInt((String)m_timerAPList.remove(m_iDeleteItem).get("ID"));
			deleteTimerList(iSlot);
			// Example: rows with IDs 0, 1, 2, 3; deleting row 1 removes slot 1, and the remaining
			// rows are renumbered 0, 1, 2.
			for(int i=m_iDeleteItem;i<m_timerAPList.size();i++){
				Map<String, Object> map=m_timerAPList.get(i);
				map.put("ID", Integer.toString(Integer.parseInt((String)map.get("ID"))-1));
			}
			
			changeListView();
			
			timerAdapter.notifyDataSetChanged();
		}
	}
	
	// Runs after the last batch has arrived. Each fetched IPlugTimer with a nonzero UTC time
	// becomes a row map, so empty slots give no row; names from m_otherTimers follow as extra
	// rows. The list is redrawn even after an exception, and the shared vector is cleared
	// afterwards.
	private void setTimersResult(){
		int j;
		try{
			m_timerVector = CommonFunction.g_discoverAPProcess.getTimerVector();
			
			for(int i=0;i<m_timerVector.size();i++){
				IPlugTimer iPlugTimer = m_timerVector.get(i);
				if(iPlugTimer.getUTCTime()!=0){
					Map<String, Object> map = new HashMap<String, Object>();
	                map.put("STATE", Integer.toString(iPlugTimer.getState()));
	                map.put("ONOFF", Integer.toString(iPlugTimer.getOnOff()));
	                map.put("UTC", Long.toString(iPlugTimer.getUTCTime()));
	                // Formatted in the device's default time zone, the inverse of the parse in
	                // setTimerCmd.
	                map.put("UTCTIME", getLocalTimeFromUTC(iPlugTimer.getUTCTime()));
	                // REPEAT is the label whose TIMER_REPEAT value equals the repeat time; when
	                // none matches, j ends at the array length and REPEAT is left out.
	                for(j=0;j<IPlugConst.TIMER_REPEAT.length;j++){
	                	if(iPlugTimer.getRepeatTime() == IPlugConst.TIMER_REPEAT[j]){
	                		map.put("REPEAT",IPlugConst.TIMER_REPEAT_STR[j]);
	                		break;
	                	}
	                } 
	                
	                map.put("SUNRISE","0");
	                map.put("SUNSET","0");
	                // Index 3 of the repeat table marks a sunrise timer and index 4 a sunset
	                // timer.
	                if(j==3)
	                	map.put("SUNRISE","1");
	                else if(j==4)
	                	map.put("SUNSET","1");
	                	
	                map.put("REPEATTIME",Integer.toString(iPlugTimer.getRepeatTime()));
	                map.put("BRIGHTNESS", Integer.toString(iPlugTimer.getBrightness()));
	                map.put("R", Integer.toString(iPlugTimer.getR()));
	                map.put("G", Integer.toString(iPlugTimer.getG()));
	                map.put("B", Integer.toString(iPlugTimer.getB()));
	                map.put("ID", Integer.toString(iPlugTimer.getId()));
	                map.put("NAME", "TIMER");
	                m_timerAPList.add(map);
				}
			}
			
			// An unknown count (-1) is replaced by the number of timer rows, taken before the
			// other names are appended.
			if(m_iPlugDevice.getTimerCount()==-1)
				m_iPlugDevice.setTimerCount(m_timerAPList.size());
			
			for(int i=0;i< m_otherTimers.length;i++){
				Map<String, Object> map = new HashMap<String, Object>();
	            map.put("STATE", "0");
	            map.put("NAME", m_otherTimers[i]);
	            m_timerAPList.add(map);
			}
			
			
			iTimerListCount=m_timerAPList.size();

		}catch (Exception ex){
			Log.e("IPLUG", "setTimersResult: "+ex.getMessage());
		}
		
		changeListView();
		
		timerAdapter.notifyDataSetChanged();
		
		CommonFunction.g_discoverAPProcess.clearTimerVector();
	}

	// Rebuilds one data entry per row with every delete flag at 0, which also hides any visible
	// delete marker.
	private void changeListView(){
		if(data.size() > 0){
			data.clear();
			deleteData.clear();
		}
		
		for(int i = 0; i < m_timerAPList.size(); i++){
			data.add(Integer.toString(i));
			deleteData.add(0);
		}
		Log.i("IPLUG", CommonFunction.getTime()+"onPostExecute data size="+data.size());
	}
	
	private void sendGettimerCmd(){
		
		int iTimersCount=0;
		// Receives the number of timers still to fetch before this batch is subtracted.
		CommonFunction.g_discoverAPProcess.setTimerCounter(m_iTimersCount);
		
		// timers are requested in batches of at most 7
		if(m_iTimersCount<=IPlugConst.MAX_TIMERS_CAN_GET){
			// Example with a batch size of 7 and 10 timers: the first call requests start 0, end 7
			// and leaves 3; the next requests start 7, end 10 and leaves 0.
			iTimersCount=m_iTimersCount;
			m_iTimersCount = 0;
		}else{
			iTimersCount=IPlugConst.MAX_TIMERS_CAN_GET;
			m_iTimersCount = m_iTimersCount-iTimersCount;
		}

		try{
			CommonFunction.g_discoverAPProcess.setHandler(mTimeHandler, IPlugConst.TL_ACTIVITY);
			CommonFunction.g_discoverAPProcess.setAPIpAddr(m_iPlugDevice.getIpAddr());
			CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			CommonFunction.g_discoverAPProcess.setSearchKey(m_iPlugDevice.getKey());
			CommonFunction.g_discoverAPProcess.setStartTimerId(m_iStartTimerId);
			CommonFunction.g_discoverAPProcess.setEndTimerId(m_iStartTimerId+iTimersCount);
			CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.GET_TIMERS_CATEGORY);
			CommonFunction.g_discoverAPProcess.startThread(IPlugConst.TL_ACTIVITY);
		}catch (Exception ex){
			Log.e("IPLUG", CommonFunction.getTime()+"sendGettimerCmd: "+ex.getMessage());
			enableAllListItem();
		}

		// The next batch starts a full batch later; after the last batch the count is 0, so the
		// value is no longer used.
		m_iStartTimerId=m_iStartTimerId+IPlugConst.MAX_TIMERS_CAN_GET;

		// The list is re-enabled once the final batch request has been sent.
		if(m_iTimersCount<=0)
			enableAllListItem();
	}

	// Sends the stored latitude and longitude to the plug; the handler calls it before building
	// the list when CommonFunction.g_bSunRisetFlg is set.
	private void SendSunRisetCmd(){
		try{
			CommonFunction.g_discoverAPProcess.setHandler(mTimeHandler, IPlugConst.TL_ACTIVITY);
			CommonFunction.g_discoverAPProcess.setAPIpAddr(m_iPlugDevice.getIpAddr());
			CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			CommonFunction.g_discoverAPProcess.setSearchKey(m_iPlugDevice.getKey());
	
			CommonFunction.g_discoverAPProcess.setLatitude(CommonFunction.g_latitude);
			CommonFunction.g_discoverAPProcess.setLongitude(CommonFunction.g_longitude);
			
			CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SET_RISE_SET_CATEGORY);
			CommonFunction.g_discoverAPProcess.startThread(IPlugConst.TL_ACTIVITY);
		}catch (Exception ex){
			Log.e("IPLUG", CommonFunction.getTime()+"SendSunRisetCmd: "+ex.getMessage());
		}
	}
	
	// Formats epoch seconds as a local "yyyy-MM-dd HH:mm" string, multiplying by 1000 for Date;
	// returns null if formatting throws.
	private String getLocalTimeFromUTC(long lUtc)
	{
		String formatStr=null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			formatStr= sdf.format(new Date(lUtc*1000));
		}catch (Exception ex){
			Log.e("IPLUG", CommonFunction.getTime()+"TL getLocalTimeFromUTC: "+ex.getMessage());
		}
		
		return formatStr;
    }
	
	// Sends one timer to the plug: its "when" text is parsed in the default zone back to epoch
	// seconds, the reverse of getLocalTimeFromUTC. The plug's answer arrives as SET_TIMER_END. If
	// parsing or sending throws, the list is re-enabled here because no answer will come.
	private void setTimerCmd(IPlugTimer iPlugTimer){

		try{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Calendar cal = Calendar.getInstance();
			String timezoneId = cal.getTimeZone().getID();
			TimeZone tz = TimeZone.getTimeZone(timezoneId);
			dateFormat.setTimeZone(tz);
			Date date=dateFormat.parse(iPlugTimer.getWhen());
			String utc = Long.toString(date.getTime()/1000);
			CommonFunction.g_discoverAPProcess.setTimerState(iPlugTimer.getState());
			CommonFunction.g_discoverAPProcess.setTimerUTC(utc);
			// A timer that switches off always sends illuminate "0", whatever brightness it
			// stored.
			if(iPlugTimer.getOnOff()==0)
				CommonFunction.g_discoverAPProcess.setTimerIlluminate("0");
			else
				CommonFunction.g_discoverAPProcess.setTimerIlluminate(Integer.toString(iPlugTimer.getIlluminate()));
			CommonFunction.g_discoverAPProcess.setTimerRepeat(iPlugTimer.getRepeatTime());
			// A new timer (id -1) goes into the slot after the existing ones, so callers must
			// raise the device count only after this call.
			if(iPlugTimer.getId()==-1)
				CommonFunction.g_discoverAPProcess.setTimerID(m_iPlugDevice.getTimerCount());
			else
				CommonFunction.g_discoverAPProcess.setTimerID(iPlugTimer.getId());
			CommonFunction.g_discoverAPProcess.setDevId(iPlugTimer.getDevid());
			CommonFunction.g_discoverAPProcess.setAPIpAddr(iPlugTimer.getIpAddr());
			CommonFunction.g_discoverAPProcess.setSearchKey(iPlugTimer.getKey());
			CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SET_TIMER_GET_TIMERS_CATEGORY);

			CommonFunction.g_discoverAPProcess.startThread(IPlugConst.TL_ACTIVITY);
			}catch (Exception ex){
				Log.e("IPLUG", "setTimerCmd: "+ex.getMessage());
				enableAllListItem();
			}
	}
	
	// Sends a delete for one slot and removes that index from the shared vector, so later entries
	// move down one index. The device's count drops even when the send throws.
	private void deleteTimerList(int iDeleteNo){
		IPlugTimer iPlugTimer=CommonFunction.g_timerVector.get(iDeleteNo);
		try{
			CommonFunction.g_discoverAPProcess.setTimerID(iDeleteNo);
			CommonFunction.g_discoverAPProcess.setDevId(iPlugTimer.getDevid());
			CommonFunction.g_discoverAPProcess.setAPIpAddr(iPlugTimer.getIpAddr());
			CommonFunction.g_discoverAPProcess.setSearchKey(iPlugTimer.getKey());
			CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.DELETE_TIMER_CATEGORY);
			CommonFunction.g_discoverAPProcess.startThread(IPlugConst.TL_ACTIVITY);
			CommonFunction.g_timerVector.remove(iDeleteNo);
		}catch (Exception ex){
			Log.e("IPLUG", CommonFunction.getTime()+"deleteTimerList: "+ex.getMessage());
		}
		
		m_iPlugDevice.setTimerCount(m_iPlugDevice.getTimerCount()-1);
	}
	
	// Moves every timer after iDeleteNo down one position in the shared vector and renumbers its
	// id. With 5 entries and iDeleteNo 1, entries 2, 3, 4 become 1, 2, 3; position 4 still holds
	// the old last entry.
	private void resetTimerList(int iDeleteNo){
		m_iTimerVectorSize= CommonFunction.g_timerVector.size();
		IPlugTimer iPlugTimer;
		for(int i=iDeleteNo;i<m_iTimerVectorSize-1;i++){
			iPlugTimer = CommonFunction.g_timerVector.get(i+1);
			iPlugTimer.setId(i);
			CommonFunction.g_timerVector.set(i, iPlugTimer);
		}
		resetAllTimers();
	}
	
	// Resends one timer per call; the handler calls again on each RESET_TIMER_END. Positions 0 to
	// size-2 are sent in order, then the cursor resets and the last slot is deleted.
	private void resetAllTimers(){
		IPlugTimer iPlugTimer;
		
		if(m_iResetTimerId<m_iTimerVectorSize-1){
			iPlugTimer = CommonFunction.g_timerVector.get(m_iResetTimerId);
			try{
				CommonFunction.g_discoverAPProcess.setTimerState(iPlugTimer.getState());
				CommonFunction.g_discoverAPProcess.setTimerUTC(Long.toString(iPlugTimer.getUTCTime()));
				CommonFunction.g_discoverAPProcess.setTimerIlluminate(Integer.toString(iPlugTimer.getBrightness()));
				CommonFunction.g_discoverAPProcess.setTimerRepeat(iPlugTimer.getRepeatTime());
				CommonFunction.g_discoverAPProcess.setTimerID(iPlugTimer.getId());
				CommonFunction.g_discoverAPProcess.setDevId(iPlugTimer.getDevid());
				CommonFunction.g_discoverAPProcess.setAPIpAddr(iPlugTimer.getIpAddr());
				CommonFunction.g_discoverAPProcess.setSearchKey(iPlugTimer.getKey());
				CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.RESET_TIMER_CATEGORY);
				
				CommonFunction.g_discoverAPProcess.startThread(IPlugConst.TL_ACTIVITY);
			}catch (Exception ex){
				Log.e("IPLUG", CommonFunction.getTime()+"resetAllTimers: "+ex.getMessage());
			}
			m_iResetTimerId++;
		}else{
			m_iResetTimerId = 0;
			deleteTimerList(m_iTimerVectorSize-1);
		}
	
	}
	
	// Rebuilds the row's timer, changes only its state and sends the whole timer, so the plug
	// receives every other field unchanged.
	private void setTimerStateCmd(int iPosition, int iState){
		timerMap = m_timerAPList.get(iPosition);
		
		IPlugTimer iPlugTimer = createPlugTimerObj();
		
		if(iPlugTimer != null){
			iPlugTimer.setState(iState);
			iPlugTimer.setDevid(m_iPlugDevice.getDevid());
			iPlugTimer.setIpAddr(m_iPlugDevice.getIpAddr());
			iPlugTimer.setKey(m_iPlugDevice.getKey());
			
			// The list stays disabled until sendGettimerCmd sends the final batch of the refetch.
			disableAllListItem();
			
			setTimerCmd(iPlugTimer);
			// Lets the SET_TIMER_END refetch cover all of the device's slots.
			m_iTimersCount=m_iPlugDevice.getTimerCount();
		}
	}

	private void setSunRise(int iPosition, int iState){
		
	}
	
	private void setSunSet(int iPosition, int iState){
		
	}

	//список недоступен
	private void disableAllListItem(){
		m_listviewEnable=false;
	}
	
	//список доступен
	private void enableAllListItem(){
		m_listviewEnable=true;
	}
	
	// Sends one daylight id to the plug, registering the handler under TL_ACTIVITY while the
	// thread starts under DS_ACTIVITY.
	private void setDayLightTimer(int iDayLightId){
		try{
			CommonFunction.g_discoverAPProcess.setHandler(mTimeHandler, IPlugConst.TL_ACTIVITY);
			CommonFunction.g_discoverAPProcess.setAPIpAddr(m_iPlugDevice.getIpAddr());
			CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			CommonFunction.g_discoverAPProcess.setSearchKey(m_iPlugDevice.getKey());
			CommonFunction.g_discoverAPProcess.setDayLightId(iDayLightId);
			CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SET_TIMER_DAYLIGHT_CATEGORY);
	
			CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
			
		}catch (Exception ex){
			Log.e("IPLUG", CommonFunction.getTime()+"setTimeCmd: "+ex.getMessage());
		}
	}
	
		// Draws one row per entry in data, reading each row's content from m_timerAPList by
		// position.
		class TimerAdapter extends BaseAdapter {
			private LayoutInflater mInflater;

			public TimerAdapter(Context context) {

				this.mInflater = LayoutInflater.from(context);

			}

			@Override
			public int getCount() {

				return data.size();

			}

			@Override
			public Object getItem(int position) {

				// Rows have no item object or id; the click listener works from the position
				// alone.
				return null;

			}

			@Override
			public long getItemId(int position) {

				return 0;

			}

			//доступность списка
			public boolean isEnabled(int position) {
				// Every row gets the same answer, so the list is enabled or disabled as a whole.
				return m_listviewEnable;
			
			}

			@SuppressLint("ResourceAsColor")
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				final int pos = position; 

				ViewHolder holder = new ViewHolder();
				View view ;
					view = LayoutInflater.from(IPlugTimerListActivity.this.getApplicationContext())
							.inflate(R.layout.timer_lists_item, null);
					// иннициализация компонентов
                    
					holder.timerView = view.findViewById(R.id.timerlist_item);
					holder.deleteView= view.findViewById(R.id.deleteView_item);
					holder.toggleButton=view.findViewById(R.id.timerlist_bgtoggle);
					holder.toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if(isChecked){
								// The toggle's state is saved in the "contact" preferences with
								// the row index as key.
								SharedPreferences data = getSharedPreferences("contact", 0);
								editor = data.edit();  
								editor.putInt(Integer.toString(pos), 1); 
								editor.commit();  
							}else{
								SharedPreferences data = getSharedPreferences("contact", 0);
								editor = data.edit();  
								editor.putInt(Integer.toString(pos), 0); 
								editor.commit();  
							}
						}
					});	

					holder.toggleButton.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// STATE is updated locally first. When m_otherTimers is non-empty, the
							// last row goes to setSunRise and, with two or more names, the
							// second-to-last to setSunSet; every other row sends its state to the
							// plug.
							boolean on = ((ToggleButton) v).isChecked();

							if (on) {
								m_timerAPList.get(pos).put("STATE", "1");
								
								if(m_otherTimers.length>0&&m_timerAPList.size()==pos+1){
									setSunRise(pos,1);
								}else if(m_otherTimers.length>1&&m_timerAPList.size()==pos+2){
									setSunSet(pos,1);
								}else{
									setTimerStateCmd(pos,1);
								}
							} else {
								m_timerAPList.get(pos).put("STATE", "0");
								
								if(m_otherTimers.length>0&&m_timerAPList.size()==pos+1){
									setSunRise(pos,0);
								}else if(m_otherTimers.length>1&&m_timerAPList.size()==pos+2){
									setSunSet(pos,0);
								}else{
									setTimerStateCmd(pos,0);
								}
							}
							
						}
					});
				
				if (iTimerListCount > 0) {
					int size=m_timerAPList.size();
					
					try{
						if(position<size){
							SharedPreferences sharedata = getSharedPreferences("contact", 0);
							sharedata.getInt(Integer.toString(pos), 0);
							// STATE holds "1" or "0"; an entry without STATE throws here and the
							// row stays blank after logging.
							int iState=Integer.parseInt((String)m_timerAPList.get(position).get("STATE"));
							
							if(iState==1){
								holder.toggleButton.setActivated(true);
								holder.toggleButton.setEnabled(true);
								holder.toggleButton.setChecked(true);
							}else{
								holder.toggleButton.setEnabled(true);
								holder.toggleButton.setChecked(false);
							}
							
							holder.toggleButton.setVisibility(View.VISIBLE);
							
							String sListText;
							String sName=(String)m_timerAPList.get(position).get("NAME");
							if(sName.equals("TIMER")){
								String sWhen=(String)m_timerAPList.get(position).get("UTCTIME");
								String sIlluminate=(String)m_timerAPList.get(position).get("BRIGHTNESS");
								// A timer that switches off shows "OFF" instead of its brightness.
								if(Integer.parseInt((String)m_timerAPList.get(position).get("ONOFF"))==0){
									sIlluminate="OFF";
								}
								
								String sRepeat = (String) m_timerAPList.get(position).get("REPEAT");
										
								// For sunrise and sunset timers only the time is shown:
								// "yyyy-MM-dd HH:mm" becomes " HH:mm", starting at the space.
								if(sRepeat.equals("Sunrise")||sRepeat.equals("Sunset")){
									int iPos=sWhen.indexOf(" ");
									if(iPos>0)
										sWhen= sWhen.substring(iPos);
								}
								
								// For example, brightness 80 gives "Turn 80 at <time> <repeat>".
								sListText="Turn "+sIlluminate+" at "+sWhen+" "+sRepeat;
								holder.timerView.setText(sListText);
							}else
								holder.timerView.setText(sName);

							// The marker shows only while a swipe is active; drawing it records
							// this row as the one deleteTimerItem removes.
							if(deleteData.get(position)==1&&m_bDeleteViewShowFlg){	
								m_iDeleteItem=position;
								holder.deleteView.setVisibility(View.VISIBLE);
								holder.toggleButton.setVisibility(View.INVISIBLE);
								holder.deleteView.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Log.i("IPLUG", CommonFunction.getTime()+"delete data");
										deleteTimerItem();
									}
								});
							}
	
							view.setTag(holder);
						}
					}catch (Exception ex){
						Log.e("IPLUG", CommonFunction.getTime()+"getView: "+ex.getMessage());
					}
				}
                		
				return view;
            }	
		}
			
		// Holds the three views of one row; getView fills a new holder for every row it draws.
		class ViewHolder {

				public TextView timerView;
				public TextView deleteView;
				public ToggleButton toggleButton;
		}
		
	//основной обработчик устройства
	public Handler mTimeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				switch(msg.what){
				// Requests the next batch while timers remain; after the last batch it sends the
				// location if needed and then builds the list.
				case IPlugConst.GET_TIMERS_RESULT:
					if(m_iTimersCount>0){
						sendGettimerCmd();
					}else{
						if(CommonFunction.g_bSunRisetFlg)
							SendSunRisetCmd();
						
						setTimersResult();
					}
					break;
				// After a set, the whole list is fetched again from slot 0, clearing old rows
				// first because setTimersResult appends.
				case IPlugConst.SET_TIMER_END:
					if(m_settimerAlertDlg != null)
						m_settimerAlertDlg.dismiss();
					if(m_iTimersCount>0){
						m_timerAPList.clear();
						CommonFunction.g_timerVector.clear();
						m_iStartTimerId = 0;
						sendGettimerCmd();
					}
					break;
				// Each finished reset sends the next timer, or the final delete once all have been
				// resent.
				case IPlugConst.RESET_TIMER_END:
					resetAllTimers();
					break;
				}
			} catch (Exception ex) {
				Log.e("IPLUG", "IPlugActivity Handler: " + ex.getMessage());
			}
		}
	};
}
