/*
 * Settings screen for one smart plug, opened with the device in the "iplugactivity_val" extra and
 * closed with a result code that tells the caller how it ended. Switch and slider changes become
 * commands sent on a background thread. The shared local discovery process sends them, or the
 * remote-control process does when the phone is on another network and remote control is enabled.
 * Replies and Wi-Fi events arrive as messages on m_dcHandler, which updates the views and starts
 * the next step. Joining a new network runs setSockB, setTcpDisb and reStartAP in that order, each
 * started by the previous reply, and ends by saving the SSID and returning it with the key and
 * security mode.
 */
package com.fensatec.iplug;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fensatec.iplug.param.EncodeDecode;
import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugDevice;
import com.fensatec.iplug.param.IPlugDoDB;
import com.fensatec.iplug.widget.ArrayWheelAdapter;
import com.fensatec.iplug.widget.OnWheelChangedListener;
import com.fensatec.iplug.widget.WheelView;
import com.fensatec.iplug.wifi.CreateAPProcess;
import com.fensatec.iplug.wifi.WFSearchProcess;
import com.fensatec.iplug.wifi.WIFIBroadcast;
import com.fensatec.iplug.wifi.WifiAdmin;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Also receives Wi-Fi connect, scan and status callbacks through WifiEventHandler. The first two
 * only post messages, so their work runs inside m_dcHandler.
 */
public class IPlugDeviceSetActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,View.OnClickListener, WIFIBroadcast.WifiEventHandler{

	private TextView  nbInfoView;
	private SeekBar seekBar;
	private TextView  illuminate_progress;
	private ToggleButton tButton;
	private EditText editName;
	private EditText editLocation;
	private IPlugDoDB m_iPlugDoDB;
	private IPlugDevice m_iPlugDevice;
	private String m_sDeviceName;
	private String m_sDeviceLocation;
	private TextView viewJoin, viewSsid, viewKey;
	private EditText editSsid;
	private EditText editKey;
	private Button bnScan;
	private Button bnWpa2,bnWpa, bnTkip;
	private WheelView ssidPick;
	/**
	 * Scanned SSIDs as an array for the wheel adapter. Wheel position i shows element i, which is
	 * what updateContents reads.
	 */
	String[] wifis;
	/**
	 * Scan results in the same order as m_listWifiSsid. Both lists are cleared together on every
	 * new scan result and on a search timeout.
	 */
	ArrayList<ScanResult>  m_listWifi = new ArrayList<ScanResult>();
	ArrayList<String>  m_listWifiSsid = new ArrayList<String>();
	public CreateAPProcess	   m_createAPProcess;
	public WFSearchProcess     m_wtSearchProcess;
	public WifiAdmin			m_wiFiAdmin;
	
	private int wFOperateEnum = WFOperateEnum.NOTHING;
	private boolean m_wheelScrolled = false;
	private EncodeDecode m_encodeDecode = EncodeDecode.getInstance();
	
	/**
	 * Security mode sent with the new network when joining. It starts as the WPA2 button's mode
	 * and certClick replaces it.
	 */
	private String m_certificate="WPA2PSK AES";
	/**
	 * True when the phone's current SSID contains "FENSATEC". checkFensatecWifi sets it before the
	 * views are built, and it decides whether the network-join controls show.
	 */
	private Boolean m_bFensatecWifi = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.device_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.settings);
        TextView mTitle = findViewById(R.id.toolbar_title);
        mTitle.setText(R.string.devsetting_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		m_iPlugDevice = (IPlugDevice)intent.getSerializableExtra("iplugactivity_val");
		// This must run before findViews, because findViews reads m_bFensatecWifi to set the
		// network controls' visibility.
		checkFensatecWifi();
        findViews();
        m_iPlugDoDB=IPlugDoDB.getInstance();
        // The controls get the device's saved brightness, state, name and network only when a
        // device was passed in.
        if(m_iPlugDevice != null){
        	setView();
        }
       
        m_wtSearchProcess = new  WFSearchProcess(this);
        m_createAPProcess = new CreateAPProcess(this);
        m_wiFiAdmin = WifiAdmin.getInstance(this);
        // Registers this activity to receive Wi-Fi connect and scan callbacks from WIFIBroadcast
        // until it is destroyed.
        WIFIBroadcast.ehList.add(this);       
        // Sends the phone's time to the plug as soon as the screen opens. setTimeEnd, run for
        // SET_TIME_END, stores the resulting UTC offset on the device object.
        setTimeCmd();
        
        // The firmware prompt can appear only for a device with a known IP address, and only while
        // the global upgrade flag is set.
        String ip = m_iPlugDevice.getIpAddr();
    	if (ip != null) {
    		if (CommonFunction.g_bVersionUpgrade == true) {
    			checkNewFirmware();
    		}
    	}
	}

	@Override
	public void onDestroy() {
		// the Wi-Fi callbacks registered in onCreate end with this screen
		WIFIBroadcast.ehList.remove(this);
		super.onDestroy();
	}

	
   @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Runs for user drags and for the setProgress calls in setView and the on/off replies, so
        // the number label always follows the bar.
        illuminate_progress.setText(Integer.toString(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Brightness is sent only when the finger lifts, so one drag sends one command instead of
        // one per step.
        setBrightnessCmd(seekBar.getProgress());
        // setChecked does not fire the toggle's click listener, so marking it on here sends no
        // separate on command.
        tButton.setChecked(true);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dev_setting_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Handle item selection
        boolean bRet = false;
	    switch (item.getItemId()) {
	        case R.id.menuToTimerList: {
	        	bRet = true;
	        	// Uses the same routing test as setOnOffCmd. When the device's saved network
	        	// differs from the phone's SSID and remote control is on, the timer list is not
	        	// opened, yet the item still counts as handled.
	        	String sDevSsid = m_iPlugDevice.getNetwork();
	    		String sSsid = CommonFunction.getWifiSSID(this);
	    		if (!sDevSsid.equals(sSsid)) {
	        		if (CommonFunction.g_bRemoteControl == true) {
	        			break;
	        		}
	        	}
	        
	        	createTimerListWindow();
	        } break;
	        
	        case android.R.id.home: {
	        	Intent intent1 = new Intent(this, IPlugActivity.class);
	        	String sEditName =  editName.getText().toString();
	            String sEditLocation =  editLocation.getText().toString();
	        	// Edits are saved only when the name field is not empty. An empty name leaves the
	        	// stored record unchanged.
	        	if(!editName.getText().toString().isEmpty()){
	     	      	setDeviceTable();
	     	    }
	         
		        intent1.putExtra("iplugactivity_val", m_iPlugDevice);
		        // RESULT_DEVNAME_CHG is returned when either text differs from the values recorded
		        // in setView, even if the save above was skipped because the name was empty.
		        if (sEditName.equals(m_sDeviceName) && sEditLocation.equals(m_sDeviceLocation)) {
		        	setResult(IPlugConst.RESULT_DEVNAME_NOCHG, intent1);
		        }
		        else {
		        	setResult(IPlugConst.RESULT_DEVNAME_CHG, intent1);
		        }
		        
		        finish();
		        bRet = true;
	    	 }
	    	 break;
	    	
	    }

	    return bRet;
	}
	
 
	private void findViews() {
		nbInfoView = findViewById(R.id.nbInfoName);
		seekBar = findViewById(R.id.seekBar);
		// The activity itself receives the slider events, through onProgressChanged and
		// onStopTrackingTouch.
		seekBar.setOnSeekBarChangeListener(this);
		illuminate_progress = findViewById(R.id.illuminate_progress);
		tButton = findViewById(R.id.toggleButton1);
		tButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isChecked already holds the new state when onClick runs, so 1 means switch on
				// and 0 means switch off.
				boolean on = ((ToggleButton) v).isChecked();
				if(on)
				{
					setOnOffCmd(1);
				}else{
					setOnOffCmd(0);
				}
			}
		});

		editName = findViewById(R.id.editName);
		editLocation = findViewById(R.id.editLocation);
		viewJoin = findViewById(R.id.JoinNetName);
		viewSsid = findViewById(R.id.ssidName);
		editSsid = findViewById(R.id.editSsid);
		viewKey = findViewById(R.id.keyName);
		editKey = findViewById(R.id.editKey); 
		editKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId,
					KeyEvent event) {
				// IME_NULL comes from the Enter key and IME_ACTION_GO from the keyboard's Go key.
				// Returning true below consumes every editor action, including the ones that show
				// no dialog.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_GO) {
					// ask before making the device join the entered network
					AlertDialog.Builder builder = new AlertDialog.Builder(IPlugDeviceSetActivity.this);
					builder.setIcon(R.drawable.fensatec_little);
					builder.setTitle("Join " + editSsid.getText().toString() + " ?");
					builder.setMessage("It will take few minutes and if it fails to come up, Please press the reset button on the device and try again.");
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton("Join", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Starts the join chain. The handler's SET_SOCKB_END and
							// SET_TCPDISB_END cases take it through the next steps.
							setSockB();
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				return true;
			}
		});
			
		editName.setOnTouchListener(new View.OnTouchListener() {
		    @Override @SuppressLint("ClickableViewAccessibility")
		    public boolean onTouch(View view, MotionEvent event) {
		        // A touch outside the field makes it unfocusable, and any other touch restores
		        // focus and cursor. Returning false lets the EditText still handle the touch
		        // normally.
		        if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
		        {
		             editName.setFocusable(false);
		             
		         }else
		        {
		        	 editName.setFocusable(true);
		        	 editName.setCursorVisible(true);
		        }
		            
		        return false;
		        
		    }
		});
	
		
		bnScan = findViewById(R.id.btn_scan);
		// Tints the scan button by multiplying its background with a fixed colour.
		bnScan.getBackground().setColorFilter(0xFF2E9AFE, PorterDuff.Mode.MULTIPLY);
		bnScan.setOnClickListener(scanSsid);
		
       
        ssidPick = findViewById(R.id.ssidPick);
        ssidPick.setVisibleItems(5);
        // Each wheel move copies the SSID at the new position into the SSID field.
        ssidPick.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateContents(oldValue,newValue);
				
			}
		});
        
        
        bnWpa2 = findViewById(R.id.btn_wpa2);
        // All three security buttons share certClick, which highlights the pressed one and sets
        // m_certificate.
        bnWpa2.setOnClickListener(certClick);
        bnWpa = findViewById(R.id.btn_wpa);
        bnWpa.setOnClickListener(certClick);
        bnTkip = findViewById(R.id.btn_tkip);
        bnTkip.setOnClickListener(certClick);
        

       
        // On a plug's own access point the network-join controls show.
        if (m_bFensatecWifi) {
        	viewJoin.setVisibility(View.VISIBLE);
            viewSsid.setVisibility(View.VISIBLE);
            viewKey.setVisibility(View.VISIBLE);
            editSsid.setVisibility(View.VISIBLE);
            editKey.setVisibility(View.VISIBLE);
        	bnScan.setVisibility(View.VISIBLE);
        	bnWpa2.setVisibility(View.VISIBLE);
        	bnWpa.setVisibility(View.VISIBLE);
        	bnTkip.setVisibility(View.VISIBLE);
        }
        else {
            viewJoin.setVisibility(View.INVISIBLE);
            viewSsid.setVisibility(View.INVISIBLE);
            viewKey.setVisibility(View.INVISIBLE);
            editSsid.setVisibility(View.INVISIBLE);
            editKey.setVisibility(View.INVISIBLE);
        	bnScan.setVisibility(View.INVISIBLE);
        	bnWpa2.setVisibility(View.INVISIBLE);
        	bnWpa.setVisibility(View.INVISIBLE);
        	bnTkip.setVisibility(View.INVISIBLE);
        }
	}
	
	
	private void setView(){
		// The stored brightness must be a decimal integer string. parseInt throws otherwise, and
		// nothing on this path from onCreate catches it.
		seekBar.setProgress(Integer.parseInt(m_iPlugDevice.getBrightness()));
		illuminate_progress.setText(m_iPlugDevice.getBrightness());
		editName.setText(m_iPlugDevice.getName());
		editLocation.setText(m_iPlugDevice.getLocation());
		// A source of "0" blanks the name and location fields, but m_sDeviceName and
		// m_sDeviceLocation below still receive the stored values.
		if(m_iPlugDevice.getSource().equals("0")){
			editName.setText("");
			editLocation.setText("");
		}
		editSsid.setText(m_iPlugDevice.getNetwork());
		if(m_iPlugDevice.getOnOff()==1){
			tButton.setChecked(true);
		}else{
			tButton.setChecked(false);
		}
		// The up-button handler compares the edited fields against these originals to choose its
		// result code.
		m_sDeviceName = m_iPlugDevice.getName();
		m_sDeviceLocation = m_iPlugDevice.getLocation();
		String ip = m_iPlugDevice.getIpAddr();
		// Without an IP address the info line shows a fixed placeholder host instead.
		if (ip == null) {
			ip = "device.fensatec.";
		}
		// The info line is address, firmware version, timer count and device id separated by
		// spaces. A device with three timers on V2.34 shows "<ip> V2.34 3 <id>".
		String nbString = ip + " " + m_iPlugDevice.getVersion() + " " + Integer.toString(m_iPlugDevice.getTimerCount())
						  + " " + m_iPlugDevice.getDevid();
		nbInfoView.setText(nbString);
	}
	
	private View.OnClickListener scanSsid = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
			// Controls stay disabled until the handler gets a scan result or a search timeout,
			// since both of those cases call enableAllControls.
			disableAllControls();
			// With no search running, one is started. With one already running, it is stopped and
			// restarted after a fresh scan request.
			if (!m_wtSearchProcess.running)
			{
				// the phone is running as an access point: no scan
				if(m_wiFiAdmin.getWifiApState() == 3 || m_wiFiAdmin.getWifiApState() == 13)
				{
					// Records that a search was wanted and returns before the picker is shown. On
					// this path the controls stay disabled.
					wFOperateEnum = WFOperateEnum.SEARCH;
					return;
				}
				else{
					// Scanning needs Wi-Fi on, so it is switched on first if it is off.
					if (!m_wiFiAdmin.mWifiManager.isWifiEnabled()) {
						m_wiFiAdmin.OpenWifi();
					}
					
					m_wiFiAdmin.startScan();
					// The handler stops m_wtSearchProcess again on a non-empty scan result or on
					// WIFI_SEARCH_TIMEOUT.
					m_wtSearchProcess.start();
				}	
			}
			else {
				m_wtSearchProcess.stop();
				m_wiFiAdmin.startScan();
				m_wtSearchProcess.start();
			}
		
			// The SSID wheel shows once a search starts, and getWifiFailed hides it again.
			ssidPick.setVisibility(View.VISIBLE);
			}
			catch(Exception ex) {
				Log.e("IPLUG", CommonFunction.getTime() + "IPlugDeviceSetActivity Scan Click: " + ex.getMessage());
			}
		}

	};
	
	private View.OnClickListener certClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
        	// All three buttons go back to the plain shape first, so only the one just pressed
        	// stays highlighted.
        	bnWpa2.setBackgroundResource(R.drawable.shape_button);
    		bnWpa.setBackgroundResource(R.drawable.shape_button);
    		bnTkip.setBackgroundResource(R.drawable.shape_button);
    		switch (v.getId()) {
    		case R.id.btn_wpa2:
    	        	v.setBackgroundResource(R.drawable.shape_button_clicked);
    	        	// These strings go unchanged to the discovery process in reStartAP and to the
    	        	// caller in endSendAPRestart.
    	        	m_certificate = "WPA2PSK AES";
    	        	break;
    		case R.id.btn_wpa:
            	v.setBackgroundResource(R.drawable.shape_button_clicked);
            	m_certificate = "WPAPSK AES";
            	break;
    		case R.id.btn_tkip:
            	v.setBackgroundResource(R.drawable.shape_button_clicked);
            	m_certificate = "WPAPSK TKIP";
            	break;
    		}
		}
	};
	
    private OnWheelChangedListener changedListener = new OnWheelChangedListener()
    {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Changes made while m_wheelScrolled is true are ignored. Only other changes update
			// the SSID field.
			if (!m_wheelScrolled)
	        {
                updateContents(oldValue, newValue);
	        }
			
		}
	};
	
	
	private void updateContents(int oldValue,int newValue) {
		 // newValue is a wheel position and indexes the wifis array built from the last scan
		 // result.
		 editSsid.setText(wifis[newValue]);	
	}
	
	@Override
	public void onClick(View v) {

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent intentData) {
		try {
			// The timer list returns the device in "iplugdevset_val", and only its timer count is
			// copied back before the info line is rebuilt. A missing result Intent throws inside
			// the try and is only logged, leaving the line as it was.
			IPlugDevice devSetData= (IPlugDevice)intentData.getSerializableExtra("iplugdevset_val");
			m_iPlugDevice.setTimerCount(devSetData.getTimerCount());
			String ip = m_iPlugDevice.getIpAddr();
			if (ip == null) {
				ip = "device.fensatec.";
			}
			String nbString = ip + " " + m_iPlugDevice.getVersion() + " " + Integer.toString(m_iPlugDevice.getTimerCount())
							  + " " + m_iPlugDevice.getDevid();
			nbInfoView.setText(nbString);
		}
		catch(Exception ex){
			Log.e("IPLUG",  CommonFunction.getTime() + "DS onActivityResult: " + ex.getMessage());
		}
	}
	
	private void createTimerListWindow() {
        
       	Intent intent = new Intent(this, IPlugTimerListActivity.class);
	    intent.putExtra("iplugdevset_val", m_iPlugDevice);
	    // Request code 1 is not checked in onActivityResult, because this is the only activity
	    // started for a result here.
	    startActivityForResult(intent, 1);
	}
	
	  @Override
	    public void handleConnectChange()	{
	    	// Posting the message makes the work run on the handler's thread. WIFI_CONN_RSLT has
	    	// no case in m_dcHandler, so the message is dropped there.
	    	Message msg = m_dcHandler.obtainMessage(IPlugConst.WIFI_CONN_RSLT);
	 		m_dcHandler.sendMessage(msg);
	    }
	    
	    @Override
	    public void scanResultsAvaiable()	{
	    	// The scan results themselves are read in the handler's WIFI_SCAN_RSLT case.
	    	Message msg = m_dcHandler.obtainMessage(IPlugConst.WIFI_SCAN_RSLT);
	 		m_dcHandler.sendMessage(msg);
	    }
	    
	    @Override
	    public void wifiStatusNotification()	{
	      // Reads the Wi-Fi state and discards the value.
	      m_wiFiAdmin.mWifiManager.getWifiState();
	    }
	    
	
	
		/**
		 * Created while the activity is constructed, so it uses the main thread's looper and every
		 * case may touch views. Commands started with setHandler(m_dcHandler, ...) report here,
		 * and several cases start the next command. An exception in any case is logged, not
		 * rethrown.
		 */
		public Handler m_dcHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				 try {
				    switch (msg.what) {
				    	case IPlugConst.READ_STATUS_SUCC : {
				    		// This case only refreshes the device object and does not update the
				    		// views.
				    		getDeviceInfo();
				    	} break;
				    	case IPlugConst.END_SEND_AP_RESTART : {
				    		endSendAPRestart();
				    	} break;
				    	case IPlugConst.SET_TIME_END : {
				    		setTimeEnd();
				    	} break;
				    	case IPlugConst.SET_ONOFF_END : {
				    		setOnOffEnd();
				    	} break;
				    	case IPlugConst.SET_ONOFF_RC_END : {
				    		setOnOffRCEnd();
				    	} break;
				    	case IPlugConst.SET_SOCKB_END : {
				    		setTcpDisb();
				    	} break;
				    	case IPlugConst.SET_TCPDISB_END : {
				    		reStartAP();
				    	} break;
				    	case IPlugConst.REQUEST_SOCKB_END: {
				    		requestSockBEnd();
				    	}break;
				    	// wifi search failed
				    	case IPlugConst.WIFI_SEARCH_TIMEOUT : {
				    		// A timeout empties both lists, hides the wheel with a toast and
				    		// re-enables the controls.
				    		m_wtSearchProcess.stop();
				    		m_listWifi.clear();
				    		m_listWifiSsid.clear();
				    		getWifiFailed();
				    		enableAllControls();
				    	} break;
					    // scan results available
					    case IPlugConst.WIFI_SCAN_RSLT : {
					    	// Both lists are rebuilt from scratch, so results from an earlier scan
					    	// never mix in.
					    	m_listWifi.clear();
					    	m_listWifiSsid.clear();
					    	if(m_wiFiAdmin.mWifiManager.getScanResults()!=null)
					    	{
								for(int i = 0 ; i< m_wiFiAdmin.mWifiManager.getScanResults().size() ; i++)
						    	{
						    		// Each pass calls getScanResults again and takes item i from
						    		// the list that call returns.
						    		ScanResult result = m_wiFiAdmin.mWifiManager.getScanResults().get(i);
						    		m_listWifi.add(result);
						    		m_listWifiSsid.add(result.SSID);
						    	}
								// The search is stopped only when at least one network was found.
								// An empty scan leaves it running.
								if(m_listWifi.size()>0)
								{
									m_wtSearchProcess.stop();
								}
								
								int k =m_listWifiSsid.size();
								// wifis and the adapter are replaced together, so wheel positions
								// keep matching array indexes.
								wifis = m_listWifiSsid.toArray(new String[k]);
								ssidPick.setAdapter(new ArrayWheelAdapter<String>(wifis));
								
					    	}
					    	
					    	
				    		// Controls come back even when getScanResults returned null and the
				    		// wheel kept its old contents.
				    		enableAllControls();
					    	
			    			
			    		} break;	
				    	case IPlugConst.WIFI_CREATE_AP_RSLT : {
				    		m_createAPProcess.stop();					    		
				    	} break;
				    }	
				 }
				 catch(Exception ex) {
					 Log.e("IPLUG",  CommonFunction.getTime() + "IPlugDeviceSetActivity handleMessage: " +ex.getMessage());
				 }
			}
		};
		
	    /**
	     * Parses the space-separated device-settings reply from the discovery process, and needs
	     * more than ten fields. Field 5 is the switch state, where "ON" means on and anything else
	     * means off. Field 6 is the raw brightness. A bad number is logged, and the device keeps
	     * its old brightness though its on/off state may already be set.
	     */
	    public void getDeviceInfo() {
		        int  iBrightness; 
		        int  iOnOff;
		        String sResp = CommonFunction.g_discoverAPProcess.getRepsDevSet();
		      
		        try {
			        String[] ss = sResp.split(" ");
			        if (ss.length > 10) {
			        	
			        	if (ss[5].equals("ON")) {
			        		iOnOff = 1;
			        		m_iPlugDevice.setOnOff(iOnOff);
			        	}
			    	    else {
			    	    	iOnOff = 0;
			    	    	m_iPlugDevice.setOnOff(iOnOff);
			    	    }
			    	    
			    	    iBrightness = Integer.parseInt(ss[6]);
			    	    // Scales the raw value with integer division: 250 gives 100, 125 gives 50,
			    	    // and 2 gives 0.
			    	    iBrightness = iBrightness * 100 / 250;
			    	    m_iPlugDevice.setBrightness(Integer.toString(iBrightness));
			        }
			        
		        }
			    catch(Exception ex)	{
		        	Log.e("IPLUG", CommonFunction.getTime() + "getDeviceInfo: " + ex.getMessage());
		        }
	    }
	    
	  private void setDeviceTable(){
		  // Gathers slider, toggle and both text fields into the device object and saves it as a
		  // one-element vector, the form saveDevice takes.
		  int iBrightness = seekBar.getProgress();
		  int iOnOff = 0;
		  
		  if (tButton.isChecked()) {
			  iOnOff = 1;
		  }
		  
		  m_iPlugDevice.setBrightness(Integer.toString(iBrightness));
		  m_iPlugDevice.setOnOff(iOnOff);
		  
		  m_iPlugDevice.setName(CommonFunction.changToUTF8(editName.getText().toString()));
		  m_iPlugDevice.setLocation(CommonFunction.changToUTF8(editLocation.getText().toString()));
		  Vector<IPlugDevice> vector = new Vector<IPlugDevice>();
		  vector.add(m_iPlugDevice);
		  m_iPlugDoDB.saveDevice(vector);
	  }
	  
	  private void setDeviceTableWifi(String sSsid) {
		  // Only the network changes here. The other fields are saved as they currently stand on
		  // the object.
		  m_iPlugDevice.setNetwork(sSsid);  
		  Vector<IPlugDevice> vector = new Vector<IPlugDevice>();
		  vector.add(m_iPlugDevice);
		  m_iPlugDoDB.saveDevice(vector);
		  
	  }
	  
	  /**
	   * Last step of the join chain, reached on SET_TCPDISB_END. It sends the device's id and
	   * address with the SSID, key and security mode from the form. The handler runs
	   * endSendAPRestart for END_SEND_AP_RESTART.
	   */
	  private void reStartAP() {
		
		  try {
			  CommonFunction.g_discoverAPProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
			  CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			  CommonFunction.g_discoverAPProcess.setAPIpAddr(m_iPlugDevice.getIpAddr());
			  CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.AP_RESTART_CATEGORY);
			  CommonFunction.g_discoverAPProcess.setCertificate(m_certificate);
			  CommonFunction.g_discoverAPProcess.setSsidAPRst(editSsid.getText().toString());
			  CommonFunction.g_discoverAPProcess.setPasswdAPRst(editKey.getText().toString());
				  
			  CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
		  }
		  catch (Exception ex){
			  Log.e("IPLUG", CommonFunction.getTime() + "reStartAP: " + ex.getMessage());
		  }
	  }
	  
	  private void endSendAPRestart() {
		  
		  // Saves the new SSID to the database, then returns it with the key and security mode
		  // under RESULT_AP_RESTART and closes the screen.
		  setDeviceTableWifi(editSsid.getText().toString());
		 
		  Intent intent = new Intent(this, IPlugActivity.class);
		  String sSsid = editSsid.getText().toString();
		  String sKey = editKey.getText().toString();
		  intent.putExtra("iplug_wifi_ssid", sSsid);
		  intent.putExtra("iplug_wifi_passwd", sKey);
		  intent.putExtra("iplug_wifi_cert", m_certificate);
		  setResult(IPlugConst.RESULT_AP_RESTART, intent);
	      finish();
		 
	  }
	  
	  private void requestSockBEnd() {
		  // Reads the socket-B value from the discovery process, then at once sends the set
		  // command that continues into the join chain.
		  CommonFunction.g_discoverAPProcess.getSockB();
		  setSockB();
	  }
	  private void requestSockB() {
		  try {
			  // Every command here follows one order: point the shared process at m_dcHandler, set
			  // the device and command fields, then call startThread last.
			  CommonFunction.g_discoverAPProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
			  CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			  CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SOCKB_REQUEST_CATEGORY);
			  CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
		   }
		   catch(Exception ex) {
			   Log.e("IPLUG",  CommonFunction.getTime() + "requestSockB: " + ex.getMessage());
		   }
	  }
	  
	  /**
	   * First step of the join chain. Only the device id is set, and the handler's SET_SOCKB_END
	   * case moves on to setTcpDisb.
	   */
	  private void setSockB() {
		  try {
			  CommonFunction.g_discoverAPProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
			  CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			  CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SOCKB_SET_CATEGORY);
			  CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
		   }
		   catch(Exception ex) {
			   Log.e("IPLUG",  CommonFunction.getTime() + "setSockB: " + ex.getMessage());
		   }
	  }
	  
	  /**
	   * Second step of the join chain. The handler's SET_TCPDISB_END case moves on to reStartAP.
	   */
	  private void setTcpDisb() {
		  try {
			  CommonFunction.g_discoverAPProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
			  CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			  CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.TCPDISB_SET_CATEGORY);
			  CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
		   }
		   catch(Exception ex) {
			   Log.e("IPLUG",  CommonFunction.getTime() + "setTcpDisb: " + ex.getMessage());
		   }
		 
	  }
	  
	  /**
	   * Used while a scan runs. The three security buttons and the wheel stay enabled, and
	   * enableAllControls restores exactly this set.
	   */
	  private void disableAllControls() {
		  seekBar.setEnabled(false);
		  illuminate_progress.setEnabled(false);
		  tButton.setEnabled(false);
		  editName.setEnabled(false);
		  editLocation.setEnabled(false);
		  editSsid.setEnabled(false);
		  editKey.setEnabled(false);
		  bnScan.setEnabled(false);
	  }
	  
	  private void enableAllControls() {
		  seekBar.setEnabled(true);
		  illuminate_progress.setEnabled(true);
		  tButton.setEnabled(true);
		  editName.setEnabled(true);
		  editLocation.setEnabled(true);
		  editSsid.setEnabled(true);
		  editKey.setEnabled(true);
		  bnScan.setEnabled(true);
	  }
	  
	  private void getWifiFailed() {
		  // Hides the wheel and tells the user the search found nothing before it timed out.
		  ssidPick.setVisibility(View.INVISIBLE);
		  Toast.makeText(this, "Failed to search Wifi.", Toast.LENGTH_SHORT).show();
	  }
	  
	  private void setTimeCmd() {
		 
		  try {
			  CommonFunction.g_discoverAPProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
			  CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
			  CommonFunction.g_discoverAPProcess.setAPIpAddr(m_iPlugDevice.getIpAddr());
			  // Unlike the other commands in this class, this one also passes the device's search
			  // key.
			  CommonFunction.g_discoverAPProcess.setSearchKey(m_iPlugDevice.getKey());
			  CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SET_TIME_CATEGORY);
			  CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
		  }
		  catch(Exception ex) {
			  Log.e("IPLUG", CommonFunction.getTime() + "setTimeCmd: " + ex.getMessage());
		  }
	  }
	  
	  private void setOnOffEnd() {
		  int iBrightness;
		  
		  // Shows the brightness the plug reported after a locally sent on/off command, on both
		  // the bar and its label.
		  iBrightness = CommonFunction.g_discoverAPProcess.getRspBrightness();
		  seekBar.setProgress(iBrightness);
		  illuminate_progress.setText(Integer.toString(iBrightness));
	  }
	  private void setOnOffRCEnd() {
		  int iBrightness;
		  
		  // Same as setOnOffEnd, but reads the value from the remote-control process.
		  iBrightness = CommonFunction.g_remoteCtrlProcess.getRspBrightness();
		  seekBar.setProgress(iBrightness);
		  illuminate_progress.setText(Integer.toString(iBrightness));
	  }
	  
	  private void setTimeEnd() {
		  int iDiff = CommonFunction.g_discoverAPProcess.getUTCTimeDiff();
		  
		  // Stores the offset only on the in-memory device object. It reaches the database only if
		  // a later save writes this object.
		  m_iPlugDevice.setUTCTimeDiff(iDiff);
	  }
	  
	  
	
	/**
	 * Chooses the route. If the device's saved network differs from the phone's SSID and remote
	 * control is enabled, the remote-control process sends by MAC. Otherwise the discovery process
	 * sends straight to the device address.
	 */
	private void setOnOffCmd(int iOnOff) {
		Boolean bSameSsid = true;
		String ssid = m_iPlugDevice.getNetwork();
    	String sCurrSsid = CommonFunction.getWifiSSID(this);
    	if (!ssid.equals(sCurrSsid)) {
    		bSameSsid = false;
    	}
    	
    	try {
	    	if (bSameSsid == false && CommonFunction.g_bRemoteControl == true) {
		    	CommonFunction.g_remoteCtrlProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
		    	CommonFunction.g_remoteCtrlProcess.setMac(m_iPlugDevice.getDevid());
		    	CommonFunction.g_remoteCtrlProcess.setOnOff(iOnOff);
		    	CommonFunction.g_remoteCtrlProcess.setSendType(IPlugConst.SET_ONOFF_CATEGORY);
		    	CommonFunction.g_remoteCtrlProcess.startThread();
	    	}
	    	else {
				CommonFunction.g_discoverAPProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
				CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
				CommonFunction.g_discoverAPProcess.setAPIpAddr(m_iPlugDevice.getIpAddr());
				CommonFunction.g_discoverAPProcess.setOnOff(iOnOff);
				CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SET_ONOFF_CATEGORY);
				CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
	    	}
    	}
    	 catch(Exception ex) {
			  Log.e("IPLUG",  CommonFunction.getTime() + "setOnOffCmd: " + ex.getMessage());
		 }
	}
	
	/**
	 * Routes the same way as setOnOffCmd and carries the slider value.
	 */
	private void setBrightnessCmd(int iBrightness) {
    	Boolean bSameSsid = true;
		String ssid = m_iPlugDevice.getNetwork();
    	String sCurrSsid = CommonFunction.getWifiSSID(this);
    	if (!ssid.equals(sCurrSsid)) {
    		bSameSsid = false;
    	}
	    try {
	    	if (bSameSsid == false && CommonFunction.g_bRemoteControl == true) {
		    	CommonFunction.g_remoteCtrlProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
		    	CommonFunction.g_remoteCtrlProcess.setMac(m_iPlugDevice.getDevid());
		    	CommonFunction.g_remoteCtrlProcess.setBrightness(iBrightness);
		    	CommonFunction.g_remoteCtrlProcess.setSendType(IPlugConst.SET_BRIGHTNESS_CATEGORY);
		    	CommonFunction.g_remoteCtrlProcess.startThread();
	    	}
	    	else {
				CommonFunction.g_discoverAPProcess.setHandler(m_dcHandler, IPlugConst.DS_ACTIVITY);
				CommonFunction.g_discoverAPProcess.setDevId(m_iPlugDevice.getDevid());
				CommonFunction.g_discoverAPProcess.setAPIpAddr(m_iPlugDevice.getIpAddr());
				CommonFunction.g_discoverAPProcess.setBrightness(iBrightness);
				CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SET_BRIGHTNESS_CATEGORY);
				CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DS_ACTIVITY);
	    	}
    	}
    	catch(Exception ex) {
			  Log.e("IPLUG",  CommonFunction.getTime() + "setBrightnessCmd: " + ex.getMessage());
		}
    }
	
	private void  checkNewFirmware() {
		Log.i("IPLUG", CommonFunction.getTime() + "The firmware version: " + m_iPlugDevice.getVersion());
		// Versions compare as strings, character by character. "V2.30" sorts below "V2.34" and
		// shows the prompt, while "V2.34" itself does not.
		if (m_iPlugDevice.getVersion().compareTo("V2.34") < 0) {
			endVersionUp();
		}
	}
	
    private void endVersionUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.fensatec_little);
		builder.setTitle("Firmware Upgrade");
		builder.setMessage("New firmware detected. Do you want to upgrade?");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The back key and outside taps cannot close the dialog, so the user must choose Cancel or
		// OK.
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent intent1 = new Intent(IPlugDeviceSetActivity.this, IPlugActivity.class);
		        intent1.putExtra("iplugactivity_val", m_iPlugDevice);
		        // OK closes this screen with RESULT_NEW_FIRMWARE and the device in the extras.
		        setResult(IPlugConst.RESULT_NEW_FIRMWARE, intent1);
		        finish();
			}
		});
		AlertDialog dlAlertDialog = builder.create();
		dlAlertDialog.show();
	}
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	Intent intent = new Intent(this, IPlugActivity.class);
    	
    	// Back returns RESULT_BACK_KEY without saving the edited fields, unlike the up button. The
    	// extra is an explicit null string.
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		intent.putExtra("iplugdevset_back", (String)null);
		    setResult(IPlugConst.RESULT_BACK_KEY, intent);
		    finish();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
	private void checkFensatecWifi() {
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifi.getConnectionInfo();                   //获取当前wifi信息
	    String name = wifiInfo.getSSID();
	    // The SSID only has to contain "FENSATEC" somewhere. getSSID may wrap the name in quotes,
	    // which this substring test still matches.
	    int index = name.indexOf("FENSATEC");
	    if (index >= 0) {
	    	m_bFensatecWifi = true;
	    }
	    else {
	    	m_bFensatecWifi = false;
	    }
	}

}
