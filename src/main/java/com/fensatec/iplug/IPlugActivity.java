/*
 * Shows the saved plug devices as a list and keeps it current by combining the local database with
 * discovery and status reads on the local network, or through remote control. Each device is a
 * string-valued map in m_equipList. The static data list and the deleteData list hold one entry
 * per row and are rebuilt by changeListView, while the adapter draws each row from m_equipList by
 * position. Background processes held in CommonFunction report back through mAPHandler, whose
 * message codes decide what comes next: merging found devices, stepping through the devices one
 * read at a time with m_iDeviceNo as the cursor, polling Wi-Fi after an access-point restart, or
 * handling a firmware upload. Child screens are opened with startActivityForResult, and
 * onActivityResult picks the follow-up work from the result code.
 */
package com.fensatec.iplug;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugDevice;
import com.fensatec.iplug.param.IPlugDoDB;
import com.fensatec.iplug.param.IPlugIntent;
import com.fensatec.iplug.param.IPlugParam;
import com.fensatec.iplug.wifi.WifiAdmin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

/**
 * Implements the swipe-to-refresh listener so the activity itself receives onRefresh when the user
 * pulls the list down.
 */
public class IPlugActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * One string per row, holding that row's index as decimal text; its size is the adapter's
     * count. It is static, so every instance shares it, and onCreate reassigns it.
     */
    public static LinkedList<String> data;
    public static final int m_nAPSearchTimeOut = 0;
    public static final int m_nAPSearchResult = 1;
    /**
     * When true, onDestroy sends the user to the home screen and ends the process. It is cleared
     * while a device settings screen is open and set again in onActivityResult.
     */
    private Boolean m_bExitFlag = true;
    private ArrayList<String> list = new ArrayList<>();
    private ListView listView;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private BaseAdapter adapter;
    /**
     * Returned by the adapter's isEnabled for every position, so setting it false makes all rows
     * unclickable while a discovery, restart or upgrade is running.
     */
    private boolean m_listviewEnable = true;
    /**
     * One map per device, with keys such as DEVID, NAME, LOCATION, ONOFF, BRIGHTNESS, APIP, KEY,
     * NETWORK and EXISTINAP, all holding strings; getDeviceFromDB replaces the whole list.
     */
    List<Map<String, Object>> m_equipList = new ArrayList<>();
    List<Map<String, Object>> m_controlList = new ArrayList<>();
    private IPlugDoDB m_iPlugDoDB;
    /**
     * Runs parallel to data; an entry of 1 marks the row the user swiped, which is the row that
     * shows its delete button.
     */
    private LinkedList<Integer> deleteData;

    private TextView brightViewItem;
    private ImageView lampViewItem;
    private ImageView signalViewItem;
    private TextView eqpNameViewItem;
    private TextView locationViewItem;
    private TextView deleteViewItem;
    private int m_iDeviceDBCount = 0;
    /**
     * Position of the row opened in the device settings screen; UpdateListViewData writes the
     * edited fields back to this index.
     */
    private int m_iSelectedPosition = -1;
    /**
     * Set in getView to the position of the row whose delete button is visible; deleteDeviceItem
     * removes this index.
     */
    private int m_iDeleteItem = 0;

    // equipment param table object
    List<Map<String, Object>> m_paramList = new ArrayList<>();
    IPlugDevice	m_iPlugDevice = null;
    /**
     * Counter that numbers "New Device" names. It is restored from the param table's EQUIPID
     * column and written back through setParamTable.
     */
    private	int m_iEquipmentID = 1;
    /**
     * True while a swipe has revealed a delete button; a touch that ends without a swipe clears it
     * again.
     */
    private Boolean m_bDeleteViewShowFlg  = false;
    private Map<String,Object> m_deviceMap = new HashMap<String, Object>();
    private Vector<IPlugDevice> m_deviceVector = new Vector<IPlugDevice>();
    /**
     * Cursor into m_equipList for the read-status sweep; readStatusStart advances it one device
     * per call and resets it to 0 after the last row.
     */
    private int m_iDeviceNo = 0;
    /**
     * Set once the phone is on the SSID the device was told to join; it moves checkAPWifi from
     * waiting for Wi-Fi to waiting for the device.
     */
    private Boolean m_bWifiJoinFlg = false;
    /**
     * Set when an access-point restart begins. While it is set, a discovery result arriving in
     * setListViewData sets m_bAPRestartSuccFlg.
     */
    private Boolean m_bAPRestartFlg = false;
    private Boolean m_bAPRestartSuccFlg = false;
    private String m_SSID;
    private WifiAdmin m_WifiAdmin;
    private WifiManager m_Wifi;
    private Timer m_timerWifiConfirm = null;
    private IPlugTimerTask m_iPlugTimerTask;
    private Timer m_timerFirmVerConfirm = null;
    private IPlugTimerTask m_iFirmTimerTask;
    /**
     * Milliseconds waited so far for the phone to join m_SSID; it starts at one timer period and
     * grows by one period per tick up to the 60000 ms limit.
     */
    private int m_iWaitJoinWifiTime = IPlugConst.WIFI_CONFIRM_TIME;
    /**
     * Milliseconds waited so far for the device to appear after the phone joined m_SSID, counted
     * the same way as m_iWaitJoinWifiTime.
     */
    private int m_iWaitAPJoinWifiTime = IPlugConst.WIFI_CONFIRM_TIME;
    /**
     * Milliseconds counted by doFirmwareVersionUp, compared against WAIT_FIRMWARE_VER_UP_TIME.
     */
    private int m_iWaitFirmVerUpTimer = 0;
    /**
     * Set during ACTION_MOVE when the finger has moved far enough sideways; on ACTION_UP it
     * decides whether the touched row shows its delete button.
     */
    Boolean m_bDeleteItem = false;
    /**
     * When false, getData draws device names and locations in light grey to show the list is busy.
     */
    Boolean m_bViewEnableFlg = true;
    private AlertDialog m_versionUpAlertDialog;
    private AlertDialog.Builder m_versionUpAlertBuilder;
    /**
     * Set while a firmware upload is in progress, so the read-status sweep that ends next
     * dismisses the progress dialog and shows the outcome held in m_bVersionUpSucc.
     */
    Boolean m_bVersionUpStart = false;
    Boolean m_bVersionUpSucc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The discovery process gets its context and Wi-Fi manager before discoveryReadStatusCmd
        // starts it. Its results arrive as mAPHandler messages on the main thread, so they are
        // handled only after this method has set up data, the database and the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iplug);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.fensatec_little);
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(R.string.devcenter_title);

        mListView = findViewById(R.id.listview);

        mSwipeLayout = findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        permissionRequest();

        CommonFunction cmnFunc = CommonFunction.getInstance();
        cmnFunc.setContext(IPlugActivity.this);

        CommonFunction.checkFensatecWifi(this);

        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        CommonFunction.g_discoverAPProcess.setContext(this);
        CommonFunction.g_discoverAPProcess.setWifiManager(wm);

        discoveryReadStatusCmd();

        // data and deleteData must exist before changeListView and the adapter use them.
        data = new LinkedList<String>();
        deleteData = new LinkedList<Integer>();
        m_iPlugDoDB = IPlugDoDB.getInstance();
        m_iPlugDoDB.setActivity(this);
        // The database is opened before the device, param and control tables are read.
        // getControlFromDB also sets the global remote-control flag, which getData and
        // readStatusStart rely on.
        m_iPlugDoDB.initDB();
        getDeviceFromDB();
        getControlFromDB();

        // Looks up the same view as mListView, using the same id.
        listView = findViewById(R.id.listview);
        listView.setCacheColorHint(0);
        changeListView();

        // Inflates a new row on each call and ignores convertView. findConvertViews stores the
        // row's child views in shared fields and getData fills those fields, so the two must run
        // in this order inside a single getView.
        adapter = new BaseAdapter() {
            @SuppressLint({"ResourceAsColor", "ViewHolder"})
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.device_center_item, null);
                findConvertViews(convertView);
                getData(position);
                // The delete button is shown for the row marked 1 in deleteData, and only while a
                // swipe is active; the position is saved so the click handler knows which row to
                // remove.
                if (deleteData.get(position) == 1 && m_bDeleteViewShowFlg)
                {
                    m_iDeleteItem = position;
                    deleteViewItem.setVisibility(View.VISIBLE);
                    deleteViewItem.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Log.i("IPLUG", CommonFunction.getTime()+"delete data");
                            deleteDeviceItem();
                        }
                    });
                }
                return convertView;
            }

            public long getItemId(int position) {
                return position;
            }

            public Object getItem(int position) {
                // Returns the index string, not the device map; callers read m_equipList for
                // device fields.
                return data.get(position);
            }

            public int getCount() {
                return data.size();
            }

            // All positions share this one flag, so rows are enabled or disabled together.
            public boolean isEnabled(int position) {
                return m_listviewEnable;
            }

        };

        listView.setAdapter(adapter);
        // The list starts disabled; each merge of a discovery or status result enables it again.
        listView.setEnabled(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // getItemId returns the position, so id indexes m_equipList directly.
                createDeviceSettingWindow((int)id);
            }
        });

        // Detects a sideways swipe to reveal a row's delete button. The down point is recorded,
        // and a move more than 50 px sideways with less than 50 px vertical drift counts as a
        // swipe. For example, from (100, 200) to (180, 210) gives moveX 80 and moveY 10, which is
        // a swipe; to (180, 270) gives moveY 70, which is not.
        listView.setOnTouchListener(new View.OnTouchListener() {
            float	oldX = 0;
            float	oldY = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        oldX = event.getX();
                        oldY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Uses the most recently added pointer, so a second finger's position is
                        // compared against the first finger's down point.
                        float	moveX = Math.abs(event.getX(event.getPointerCount() - 1) - oldX);
                        float	moveY = Math.abs(event.getY(event.getPointerCount() - 1) - oldY);
                        if ((moveX > 50) && moveY < 50)
                        {
                            m_bDeleteItem = true;
                        }
                        else
                        {
                            m_bDeleteItem = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (m_bDeleteItem)
                        {
                            ListView iView = (ListView)v;
                            // The row under the original down point is marked. If no row is there,
                            // pointToPosition returns -1, every entry is cleared, and no button
                            // appears.
                            int	position = iView.pointToPosition((int)oldX, (int)oldY);
                            for (int n = 0; n < data.size(); n++)
                            {
                                if (n == position)
                                {
                                    deleteData.set(n, 1);
                                }
                                else
                                {
                                    deleteData.set(n, 0);
                                }
                            }
                            m_bDeleteViewShowFlg = true;
                            adapter.notifyDataSetChanged();
                            m_bDeleteItem = false;
                        }
                        else
                        {
                            m_bDeleteViewShowFlg = false;
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch unconsumed, so the ListView still scrolls and
                // delivers item clicks.
                return false;
            }
        });
        // Kept so upgradeVersion can build its progress dialog from it.
        m_versionUpAlertBuilder = new AlertDialog.Builder(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is false while a child screen started from a row is open, so destroying this
        // activity then does not end the app.
        if (m_bExitFlag)
        {
            Log.i("IPLUG", CommonFunction.getTime()+"Destroy");
            this.exitProg();
        }
    }

    @Override
    public void onRefresh() {
        // The spinner stays visible for 5000 ms, then rows are disabled, the device list is
        // reloaded from the database and a new discovery with status reads starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop animation (This will be after 5 seconds)
                mSwipeLayout.setRefreshing(false);
                disableAllListItem();
                Log.i("IPLUG", CommonFunction.getTime()+"onRefresh");
                getDeviceFromDB();
                discoveryReadStatusCmd();
            }
        }, 5000);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_iplug, menu);
        return true;
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        Intent firstIntent;
        switch(item.getItemId()){
            case R.id.devcenter_setting:
                firstIntent = new Intent(this, IPlugSettingActivity.class);
                // Every child screen uses request code 1; onActivityResult tells the cases apart
                // by resultCode alone.
                startActivityForResult(firstIntent, 1);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloading from the database for every result replaces the in-memory maps, so live fields
        // such as EXISTINAP and APIP are lost until the next discovery fills them in again.
        getDeviceFromDB();
        m_bExitFlag = true;

        if(resultCode == IPlugConst.RESULT_AP_RESTART)
        {
            // Starts a discovery that carries no category, keeps the SSID the device is joining,
            // disables rows, then starts the polling timer. WIFI_AP_CONFIRM messages on mAPHandler
            // run checkAPWifi.
            CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.NO_CATEGORY);
            CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DC_ACTIVITY);
            m_bAPRestartFlg = true;
            String sSetSSID = (String)data.getSerializableExtra("iplug_wifi_ssid");

            Log.i("IPLUG", CommonFunction.getTime()+"AP Restarting...");

            m_SSID = sSetSSID;
            disableAllListItem();
            confirmAPWifiTimer();
        }
        else if(resultCode == IPlugConst.RESULT_NEW_FIRMWARE)
        {
            m_iPlugDevice = (IPlugDevice)data.getSerializableExtra("iplugactivity_val");
            String ip = m_iPlugDevice.getIpAddr();
            String url = "http://"+ip+"/success_en.html";
            upgradeVersion(url);
        }
        else if(resultCode == IPlugConst.RESULT_BACK_KEY)
        {
            disableAllListItem();
            adapter.notifyDataSetChanged();
            discoveryReadStatusCmd();
        }
        else if(resultCode == IPlugConst.RESULT_SETTING)
        {
            disableAllListItem();
            adapter.notifyDataSetChanged();
            discoveryReadStatusCmd();
        }
        else if(resultCode == IPlugConst.RESULT_NEWDEV)
        {
            disableAllListItem();
            adapter.notifyDataSetChanged();
            discoveryReadStatusCmd();
        }
        else
        {
            // Remaining result codes carry the edited device. A name change is first sent to the
            // device, and doAfterSetname runs when SET_NAME_SUCC arrives; any other code updates
            // the row at once. A missing extra throws here and is only logged.
            disableAllListItem();
            try {
                m_iPlugDevice = (IPlugDevice)data.getSerializableExtra("iplugactivity_val");
                adapter.notifyDataSetChanged();
                if (resultCode == IPlugConst.RESULT_DEVNAME_CHG)
                {
                    setDeviceName(m_iPlugDevice.getName(),m_iPlugDevice.getLocation());
                }
                else
                {
                    doAfterSetname();
                }
            }
            catch (Exception ex)
            {
                Log.e("IPLUG", CommonFunction.getTime()+"onActivityResult: " + ex.getMessage());
            }
        }
    }

    /**
     * Rows are disabled and the firmware bytes are fetched, then handed to the network process for
     * upload to url. The result returns as HTTP_POST_SUCC or HTTP_POST_FAIL on mAPHandler. The
     * dialog cannot be cancelled; readStatusStart dismisses it at the end of the next sweep.
     */
    private void upgradeVersion(String url)
    {
        m_bVersionUpStart = true;
        disableAllListItem();
        byte[] postContent = CommonFunction.downloadNewFirmware(url, IPlugActivity.this);
        CommonFunction.g_networkProcess.setHandler(mAPHandler);
        CommonFunction.g_networkProcess.setTargetUrl(url);
        CommonFunction.g_networkProcess.setRequestBody(postContent);
        CommonFunction.g_networkProcess.startThread();
        m_versionUpAlertBuilder.setIcon(R.drawable.fensatec_little);
        m_versionUpAlertBuilder.setTitle("Firmware version update");
        m_versionUpAlertBuilder.setMessage("Version Updating...");
        m_versionUpAlertDialog = m_versionUpAlertBuilder.create();
        m_versionUpAlertDialog.show();
        m_versionUpAlertDialog.setCancelable(false);
    }

    /**
     * An empty name leaves the row as it is; either way the list is disabled and a fresh discovery
     * with status reads follows. A null m_iPlugDevice throws and is only logged.
     */
    private void doAfterSetname()
    {
        try {
            if (!m_iPlugDevice.getName().isEmpty()) {
                UpdateListViewData(m_iPlugDevice);
                Log.i("IPLUG", CommonFunction.getTime() + "data size="+data.size());
            }
            listView.setEnabled(false);

            discoveryReadStatusCmd();
        }
        catch (Exception ex)
        {
            Log.e("IPLUG", CommonFunction.getTime()+"doAfterSetname:" + ex.getMessage());
        }
    }

    /**
     * Fills the shared row-view fields that getData writes into; both run for one row at a time
     * inside getView.
     */
    private void findConvertViews(View convertView)
    {
        brightViewItem = convertView.findViewById(R.id.brightView_item);
        lampViewItem = convertView.findViewById(R.id.lampView_item);
        signalViewItem = convertView.findViewById(R.id.signalView_item);

        eqpNameViewItem = convertView.findViewById(R.id.eqpNameView_item);
        eqpNameViewItem.setTextColor(getResources().getColor(R.color.black));
        locationViewItem = convertView.findViewById(R.id.locationView_item);
        locationViewItem.setTextColor(getResources().getColor(R.color.black));

        deleteViewItem = convertView.findViewById(R.id.dcDeleteView_item);
    }

    /**
     * Positions beyond m_equipList keep the inflated layout as it is. A null field in the row map
     * throws inside the try and leaves the row partly filled.
     */
    private void getData(int position)
    {
        Boolean bShowBright = true;
        Boolean bShowSignal = true;
        Boolean bSameSsid = true;

        if (position < m_equipList.size()) {
            String exist_flg = "";
            CommonFunction.checkFensatecWifi(this);
            try {
                exist_flg = (String) m_equipList.get(position).get("EXISTINAP");
                Drawable lampDraw = ContextCompat.getDrawable(IPlugActivity.this,R.drawable.lamp_on64);
                Drawable rmtDraw = ContextCompat.getDrawable(IPlugActivity.this,R.drawable.cloud_checked);
                String ssid = (String) m_equipList.get(position).get("NETWORK");
                String sCurrSsid = CommonFunction.getWifiSSID(this);
                // A row saved under a network other than the current SSID is treated as remote,
                // which selects cloud icons below when remote control is on.
                if (!ssid.equals(sCurrSsid))                bSameSsid = false;

                String bright = (String) m_equipList.get(position).get("BRIGHTNESS");
                String onOff = (String) m_equipList.get(position).get("ONOFF");
                // A device missing from the last discovery (EXISTINAP "0") gets a grey lamp and an
                // offline signal icon. A present device gets a grey lamp when its brightness or
                // on/off value is "0".
                if (exist_flg.equals("0"))
                {
                    bShowBright = false;
                    bShowSignal = false;
                }
                else if (bright.equals("0") || onOff.equals("0"))
                {
                    bShowBright = false;
                }
                if (bShowBright == false) {
                    // mutate gives this drawable its own state, so the grey filter does not reach
                    // other drawables loaded from the same resource.
                    lampDraw.mutate();
                    ColorMatrix cm = new ColorMatrix();
                    // A saturation of 0 turns the lamp icon grey.
                    cm.setSaturation(0);
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
                    lampDraw.setColorFilter(cf);
                }
                // Offline device: clouds icon when remote control can reach it from another
                // network, otherwise no_connection. Online device: cloud_checked for remote,
                // high_connection for local.
                if (bShowSignal == false)
                {

                    if(!bSameSsid && CommonFunction.g_bRemoteControl )
                    {
                        rmtDraw = ContextCompat.getDrawable(IPlugActivity.this,R.drawable.clouds);
                    }
                    else
                    {
                        rmtDraw = ContextCompat.getDrawable(IPlugActivity.this,R.drawable.no_connection);
                    }
                }
                else
                {
                    if(!bSameSsid && CommonFunction.g_bRemoteControl )
                    {
                        rmtDraw = ContextCompat.getDrawable(IPlugActivity.this,R.drawable.cloud_checked);
                    }
                    else
                    {
                        rmtDraw = ContextCompat.getDrawable(IPlugActivity.this,R.drawable.high_connection);
                    }
                }
                lampViewItem.setImageDrawable(lampDraw);
                signalViewItem.setImageDrawable(rmtDraw);
                eqpNameViewItem.setText((String) m_equipList.get(position).get("NAME"));
                locationViewItem.setText((String) m_equipList.get(position).get("LOCATION"));

                // The brightness number is shown only for a partial level on a lit lamp; for
                // example "45" is shown, while "100" or "0" leaves the text as inflated.
                if (!bright.equals("100") && !bright.equals("0") && bShowBright)
                {
                    brightViewItem.setText(bright);
                }

                if (!m_bViewEnableFlg) {
                    eqpNameViewItem.setTextColor(Color.LTGRAY);
                    locationViewItem.setTextColor(Color.LTGRAY);
                } else {
                    eqpNameViewItem.setTextColor(Color.BLACK);
                    locationViewItem.setTextColor(Color.BLACK);
                }
            }
            catch (Exception ex)
            {
                Log.e("IPLUG", CommonFunction.getTime()+"getData: " + ex.getMessage());
            }
        }
    }

    /**
     * Clears the exit flag so onDestroy does not end the app while the settings screen is open.
     * The chosen row is copied into an IPlugDevice that travels as a serializable extra.
     */
    private void createDeviceSettingWindow(int arg)
    {

        m_bExitFlag = false;
        m_iSelectedPosition = arg;
        if(m_iSelectedPosition < m_equipList.size()) {
            Intent firstIntent = new Intent(this,IPlugDeviceSetActivity.class);
            m_deviceMap = m_equipList.get(m_iSelectedPosition);
            IPlugDevice iPlugDevice = createPlugDeviceObj();
            firstIntent.putExtra("iplugactivity_val",iPlugDevice);
            startActivityForResult(firstIntent, 1);
        }
    }

    /**
     * Copies the row map's string fields into a device object, parsing ONOFF and STATE as
     * integers. A missing or non-numeric value throws, so filling stops at that field and the
     * partly filled object is still returned. TIMERCOUNT is optional.
     */
    private IPlugDevice createPlugDeviceObj()
    {
        IPlugDevice iPlugDevice = new IPlugDevice();
        try
        {
            iPlugDevice.setBrightness((String) m_deviceMap.get("BRIGHTNESS"));
            iPlugDevice.setDevid((String) m_deviceMap.get("DEVID"));
            iPlugDevice.setImage((String) m_deviceMap.get("IMAGE"));
            iPlugDevice.setInfo((String) m_deviceMap.get("INFO"));
            iPlugDevice.setLocation((String) m_deviceMap.get("LOCATION"));
            iPlugDevice.setName((String) m_deviceMap.get("NAME"));
            iPlugDevice.setNetwork((String) m_deviceMap.get("NETWORK"));
            iPlugDevice.setOnOff(Integer.parseInt((String) m_deviceMap.get("ONOFF")));
            iPlugDevice.setProduct((String) m_deviceMap.get("PRODUCT"));
            iPlugDevice.setState(Integer.parseInt((String) m_deviceMap.get("STATE")));
            iPlugDevice.setVersion((String) m_deviceMap.get("VERSION"));
            iPlugDevice.setSource((String) m_deviceMap.get("SOURCE"));
            iPlugDevice.setIpAddr((String) m_deviceMap.get("APIP"));
            iPlugDevice.setKey((String) m_deviceMap.get("KEY"));
            String sTimerCount = (String) m_deviceMap.get("TIMERCOUNT");
            if(sTimerCount != null)
            {
                iPlugDevice.setTimerCount(Integer.parseInt(sTimerCount));
            }
            iPlugDevice.setNetwork((String) m_deviceMap.get("NETWORK"));
        }
        catch (Exception ex) {
            Log.e("IPLUG", CommonFunction.getTime()+"createPlugDeviceObj: " + ex.getMessage());
        }

        return iPlugDevice;
    }

    /**
     * Merges one status-read answer, taken as the first device in the discovery vector, into the
     * matching row under g_semDevice, which guards that vector.
     */
    private void setListViewDataByRs()
    {
        try {
            CommonFunction.g_semDevice.acquire();
        }
        catch (InterruptedException ex) {
            Log.e("IPLUG", CommonFunction.getTime()+"setListViewDataByRs: " + ex.getMessage());
        }

        try
        {
            m_deviceVector = CommonFunction.g_discoverAPProcess.getDeviceVector();
            if(m_deviceVector.size() > 0)
            {
                IPlugDevice iPlugDevice = m_deviceVector.get(0);
                iPlugDevice.setNetwork(CommonFunction.getWifiSSID(this));
                // Rows match on DEVID; after the first match the row is refreshed, the device is
                // saved to the database and the loop stops.
                for( int j = 0;j < m_equipList.size();j++)
                {
                    if(!iPlugDevice.getDevid().equals(m_equipList.get(j).get("DEVID")))
                    {
                        continue;
                    }

                    m_equipList.get(j).remove("ONOFF");
                    m_equipList.get(j).put("ONOFF",Integer.toString(iPlugDevice.getOnOff()));
                    m_equipList.get(j).remove("BRIGHTNESS");
                    m_equipList.get(j).put("BRIGHTNESS",iPlugDevice.getBrightness());
                    m_equipList.get(j).remove("APIP");
                    m_equipList.get(j).put("APIP",iPlugDevice.getIpAddr());

                    // Empty name or location values from the device leave the stored text in
                    // place; non-empty ones pass through changToUTF8 first.
                    if(!iPlugDevice.getName().equals(""))
                    {
                        m_equipList.get(j).remove("NAME");
                        m_equipList.get(j).put("NAME", CommonFunction.changToUTF8(iPlugDevice.getName()));
                    }
                    if(!iPlugDevice.getLocation().equals(""))
                    {
                        m_equipList.get(j).remove("LOCATION");
                        m_equipList.get(j).put("LOCATION",CommonFunction.changToUTF8(iPlugDevice.getLocation()));
                    }
                    m_equipList.get(j).remove("VERSION");
                    m_equipList.get(j).put("VERSION",iPlugDevice.getVersion());
                    // Each version read is passed to setDevMaxVer.
                    CommonFunction.setDevMaxVer(iPlugDevice.getVersion());
                    m_equipList.get(j).remove("SOURCE");
                    m_equipList.get(j).put("SOURCE","1");
                    m_equipList.get(j).remove("EXISTINAP");
                    m_equipList.get(j).put("EXISTINAP","1");
                    m_equipList.get(j).remove("KEY");
                    m_equipList.get(j).put("KEY", iPlugDevice.getKey());
                    m_equipList.get(j).remove("TIMERCOUNT");
                    m_equipList.get(j).put("TIMERCOUNT", Integer.toString(iPlugDevice.getTimerCount()));
                    m_equipList.get(j).remove("NETWORK");
                    m_equipList.get(j).put("NETWORK", iPlugDevice.getNetwork());
                    // The saved record takes the row's name when the device reported none, so the
                    // database keeps the user's name.
                    if(iPlugDevice.getName().equals(""))
                    {
                        iPlugDevice.setName((String) m_equipList.get(j).get("NAME"));
                    }
                    Vector<IPlugDevice> iDevice = new Vector<IPlugDevice>();
                    iDevice.add(iPlugDevice);
                    m_iPlugDoDB.saveDevice(iDevice);
                    break;
                }
            }

        }
        catch(Exception ex)
        {
            Log.e("IPLUG", CommonFunction.getTime()+"setListViewDataByRs: " + ex.getMessage());
        }

        CommonFunction.g_semDevice.release();

        changeListView();
        listView.setEnabled(true);
        adapter.notifyDataSetChanged();

    }

    /**
     * Merges a remote-control status answer. It updates only on/off, brightness and presence,
     * takes no semaphore and writes nothing to the database.
     */
    private void setListViewDataByRsRC()
    {

        IPlugDevice iPlugDevice = CommonFunction.g_remoteCtrlProcess.getIPlugDevice();

        for( int j = 0;j < m_equipList.size();j++)
        {
            if(!iPlugDevice.getDevid().equals(m_equipList.get(j).get("DEVID")))
            {
                continue;
            }

            m_equipList.get(j).remove("ONOFF");
            m_equipList.get(j).put("ONOFF",Integer.toString(iPlugDevice.getOnOff()));
            m_equipList.get(j).remove("BRIGHTNESS");
            m_equipList.get(j).put("BRIGHTNESS", iPlugDevice.getBrightness());
            m_equipList.get(j).remove("EXISTINAP");
            m_equipList.get(j).put("EXISTINAP", "1");

            break;
        }
        changeListView();
        listView.setEnabled(true);
        adapter.notifyDataSetChanged();

    }

    /**
     * Merges a discovery result: known devices are refreshed and unknown ones are added as new
     * rows.
     */
    private void setListViewData()
    {
        String ssid = CommonFunction.getWifiSSID(this);

        if (m_bAPRestartFlg)
        {
            m_bAPRestartSuccFlg = true;
        }

        try {
            CommonFunction.g_semDevice.acquire();
        }
        catch (InterruptedException ex) {
            Log.e("IPLUG", CommonFunction.getTime()+"setListViewData: " + ex.getMessage());
        }

        // Every row is first marked absent, so any device not found in this round is drawn as
        // offline.
        for( int i = 0;i < m_equipList.size();i++) {
            m_equipList.get(i).remove("EXISTINAP");
            m_equipList.get(i).put("EXISTINAP","0");
        }

        try
        {
            m_deviceVector = CommonFunction.g_discoverAPProcess.getDeviceVector();
            for(int i = 0;i < m_deviceVector.size();i++)
            {
                IPlugDevice iPlugDevice = m_deviceVector.get(i);
                iPlugDevice.setNetwork(ssid);
                int j = 0;
                while(j < m_equipList.size())
                {
                    if(!iPlugDevice.getDevid().equals(m_equipList.get(j).get("DEVID")))
                    {
                        j++;
                        continue;
                    }
                    // A value of -1 from discovery means the device gave no on/off or brightness,
                    // so the stored value is kept.
                    if(iPlugDevice.getOnOff() != -1) {
                        m_equipList.get(j).remove("ONOFF");
                        m_equipList.get(j).put("ONOFF", Integer.toString(iPlugDevice.getOnOff()));
                    }
                    if(!iPlugDevice.getBrightness().equals("-1")) {
                        m_equipList.get(j).remove("BRIGHTNESS");
                        m_equipList.get(j).put("BRIGHTNESS", iPlugDevice.getBrightness());
                    }
                    m_equipList.get(j).remove("APIP");
                    m_equipList.get(j).put("APIP", iPlugDevice.getIpAddr());
                    m_equipList.get(j).remove("SOURCE");
                    m_equipList.get(j).put("SOURCE", "1");
                    m_equipList.get(j).remove("EXISTINAP");
                    m_equipList.get(j).put("EXISTINAP", "1");
                    m_equipList.get(j).remove("KEY");
                    m_equipList.get(j).put("KEY", iPlugDevice.getKey());
                    m_equipList.get(j).remove("NETWORK");
                    m_equipList.get(j).put("NETWORK", iPlugDevice.getNetwork());
                    break;
                }
                // j equals the size only when the loop ended without a match, so the device is
                // new.
                if(j == m_equipList.size())
                {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("BRIGHTNESS", "0");
                    map.put("DEVID", iPlugDevice.getDevid());
                    map.put("IMAGE", iPlugDevice.getImage());
                    map.put("INFO", iPlugDevice.getInfo());
                    // Names the row from the current counter and then advances it, storing the
                    // result modulo 50 in the param table. With a counter of 49, the name is "New
                    // Device49", 0 is stored and the counter in memory becomes 50. This method
                    // writes only the param table for the new row.
                    map.put("NAME", "New Device" + Integer.toString(m_iEquipmentID));
                    setParamTable(++m_iEquipmentID % 50);
                    map.put("NETWORK", CommonFunction.getWifiSSID(this));
                    map.put("ONOFF", "1");
                    map.put("PRODUCT", iPlugDevice.getProduct());
                    map.put("STATE", Integer.toString(iPlugDevice.getState()));
                    map.put("VERSION", iPlugDevice.getVersion());
                    map.put("APIP", iPlugDevice.getIpAddr());
                    map.put("SOURCE", "0");
                    map.put("EXISTINAP","1");
                    map.put("KEY",iPlugDevice.getKey());
                    map.put("TIMERCOUNT",Integer.toString(iPlugDevice.getTimerCount()));
                    map.put("NETWORK", iPlugDevice.getNetwork());

                    m_equipList.add(map);
                }
            }
        }
        catch(Exception ex)
        {
            Log.e("IPLUG", CommonFunction.getTime()+"setListViewData: " + ex.getMessage());
        }

        CommonFunction.g_semDevice.release();

        changeListView();
        listView.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the four editable fields of the device returned from settings into the selected row.
     * The bound check guards against a list that shrank when it was reloaded.
     */
    private void UpdateListViewData(IPlugDevice iPlugDevice)
    {
        if(m_iSelectedPosition < m_equipList.size()) {
            m_equipList.get(m_iSelectedPosition).remove("BRIGHTNESS");
            m_equipList.get(m_iSelectedPosition).put("BRIGHTNESS", iPlugDevice.getBrightness());
            m_equipList.get(m_iSelectedPosition).remove("NAME");
            m_equipList.get(m_iSelectedPosition).put("NAME", iPlugDevice.getName());
            m_equipList.get(m_iSelectedPosition).remove("LOCATION");
            m_equipList.get(m_iSelectedPosition).put("LOCATION", iPlugDevice.getLocation());
            m_equipList.get(m_iSelectedPosition).remove("ONOFF");
            m_equipList.get(m_iSelectedPosition).put("ONOFF", Integer.toString(iPlugDevice.getOnOff()));
            changeListView();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the row indices and clears every delete mark; for example, three devices give data
     * ["0","1","2"] and deleteData [0,0,0].
     */
    private void changeListView()
    {
        if (data.size() > 0) {
            data.clear();
            deleteData.clear();
        }
        for( int i = 0;i < m_equipList.size();i++) {
            data.add(Integer.toString(i));
            deleteData.add(0);
        }

        Log.i("IPLUG", CommonFunction.getTime()+"onPostExecute data size="+data.size());
    }

    /**
     * Removes the device from the database by DEVID before removing its row, then rebuilds the
     * indices so no delete button stays visible.
     */
    private void deleteDeviceItem()
    {

        try {
            String sDevId = (String) m_equipList.get(m_iDeleteItem).get("DEVID");
            m_iPlugDoDB.deleteDevice(sDevId);
            m_equipList.remove(m_iDeleteItem);
        }
        catch (Exception ex) {
            Log.e("IPLUG", CommonFunction.getTime()+"deleteDeviceItem: " + ex.getMessage());
        }
        changeListView();
        adapter.notifyDataSetChanged();
    }

    /**
     * The timer runs the task at once and then every WIFI_CONFIRM_TIME ms. The flags are set while
     * holding the task's monitor, and notify wakes any thread waiting on that monitor.
     */
    private void confirmAPWifiTimer()
    {

        m_timerWifiConfirm = new Timer();
        m_iPlugTimerTask = new IPlugTimerTask(mAPHandler);
        m_timerWifiConfirm.schedule(m_iPlugTimerTask,0,IPlugConst.WIFI_CONFIRM_TIME);


        synchronized(m_iPlugTimerTask)
        {
            m_iPlugTimerTask.bTimerCond = true;
            m_iPlugTimerTask.bTimerApStart = true;
            m_iPlugTimerTask.notify();
        }
    }

    /**
     * Runs on each timer tick in two phases. First it waits for the phone to be on m_SSID, then
     * for the device to answer a search.
     */
    private void checkAPWifi()
    {
        if(!m_bWifiJoinFlg)
        {
            m_Wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = m_Wifi.getConnectionInfo();
            String sSSID = wifiInfo.getSSID();
            // WifiInfo reports the SSID in quotes, so the expected name is quoted before
            // comparing.
            if(sSSID.equals("\""+m_SSID+"\""))
            {
                m_bWifiJoinFlg = true;
                CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DC_ACTIVITY);
            }
            else
            {
                // Progress is the time waited as a share of 60000 ms; for example, 15000 ms shows
                // 25%. After more than 60000 ms the timer stops and the rows are enabled again.
                int percent = m_iWaitJoinWifiTime*100/60000;
                Toast.makeText(this, Integer.toString(percent)+"% Waiting to Join \"" + m_SSID + "\"", Toast.LENGTH_SHORT).show();
                m_iWaitJoinWifiTime += IPlugConst.WIFI_CONFIRM_TIME;
                if(m_iWaitJoinWifiTime > 60000)
                {
                    Toast.makeText(this, "Expected to join \"" + m_SSID + "\"But currently connected to \"" + sSSID + "\"", Toast.LENGTH_SHORT).show();
                    m_iWaitJoinWifiTime += IPlugConst.WIFI_CONFIRM_TIME;
                    this.stopIplugTimer();
                    enableAllListItem();
                    Log.i("IPLUG",CommonFunction.getTime()+"Failed to join wifi: " + m_SSID + " Joined wifi: " + sSSID);
                }
            }
        }
        else
        {
            // Each tick in this phase sends a search. A search result arriving at setListViewData
            // during the restart sets m_bAPRestartSuccFlg, which the next tick reports as success.
            searchCmd();

            if(!m_bAPRestartSuccFlg) {
                int percent = m_iWaitAPJoinWifiTime*100/60000;
                Toast.makeText(this, Integer.toString(percent) + "% Connected to \"" + m_SSID + "\" waiting device to come up...", Toast.LENGTH_SHORT).show();
                m_iWaitAPJoinWifiTime += IPlugConst.WIFI_CONFIRM_TIME;
                if (m_iWaitAPJoinWifiTime > 60000) {
                    this.stopIplugTimer();
                    this.restartAPFailed();
                }
            }
            else
            {
               this.stopIplugTimer();
               this.restartAPSucc();
            }
            // Rows are enabled again after every tick in this phase, including ticks that are
            // still waiting.
            enableAllListItem();
        }
    }

    private void restartAPSucc()
    {
        new AlertDialog.Builder(this)
                .setTitle("Join " + m_SSID + " ?")
                .setMessage("The device has joined \"" + m_SSID + "\" successfully. Enjoy!")
                .setNegativeButton("Done", null)
                .create()
                .show();

        Log.i("IPLUG",CommonFunction.getTime()+"Restart AP Succeed.");
    }

    private void restartAPFailed()
    {
        new AlertDialog.Builder(this)
                .setTitle("Join " + m_SSID + " ?")
                .setMessage("The device failed to join \"" + m_SSID + "\". Please reset the device!")
                .setNegativeButton("Done", null)
                .create()
                .show();

        Log.i("IPLUG",CommonFunction.getTime()+"Restart AP Failed.");
    }

    /**
     * Cancels the polling and resets all restart state and wait counters, so the next restart
     * starts from zero.
     */
    private void stopIplugTimer()
    {
        if(m_timerWifiConfirm != null)
        {
            m_timerWifiConfirm.cancel();
            m_timerWifiConfirm = null;
        }

        if (this.m_iPlugTimerTask != null)
        {
            this.m_iPlugTimerTask.cancel();
            this.m_iPlugTimerTask = null;
        }
        m_bWifiJoinFlg = false;
        m_bAPRestartFlg = false;
        m_bAPRestartSuccFlg = false;
        m_iWaitJoinWifiTime = IPlugConst.WIFI_CONFIRM_TIME;
        m_iWaitAPJoinWifiTime = IPlugConst.WIFI_CONFIRM_TIME;
    }

    private void stopFirmVerUpTimer()
    {
        if(m_timerFirmVerConfirm != null)
        {
            m_timerFirmVerConfirm.cancel();
            m_timerFirmVerConfirm = null;
        }

        if (this.m_iFirmTimerTask != null)
        {
            this.m_iFirmTimerTask.cancel();
            this.m_iFirmTimerTask = null;
        }
    }

    /**
     * Starts the status read for the device at m_iDeviceNo and advances the cursor before the
     * answer arrives. Each status answer on mAPHandler merges the result and calls this again, so
     * the sweep continues one device at a time.
     */
    private void readStatusStart()
    {
        Boolean bSameSsid = true;
        if(m_iDeviceNo < m_equipList.size()) {
            String ssid = (String)m_equipList.get(m_iDeviceNo).get("NETWORK");
            String sCurrSsid = CommonFunction.getWifiSSID(this);
            if (!ssid.equals(sCurrSsid))    bSameSsid = false;
            CommonFunction.checkFensatecWifi(this);
            // A device on another network is read through remote control when that is enabled;
            // otherwise a device with a stored KEY is read locally through its AP address.
            if (!bSameSsid && CommonFunction.g_bRemoteControl) {
                CommonFunction.g_remoteCtrlProcess.setHandler(mAPHandler, IPlugConst.DC_ACTIVITY);
                CommonFunction.g_remoteCtrlProcess.setMac((String) m_equipList.get(m_iDeviceNo).get("DEVID"));
                CommonFunction.g_remoteCtrlProcess.setSendType(IPlugConst.READ_STATUS_CATEGORY);
                CommonFunction.g_remoteCtrlProcess.startThread();
                m_iDeviceNo++;
            } else if (!((String) m_equipList.get(m_iDeviceNo).get("KEY")).equals("")) {
                CommonFunction.g_discoverAPProcess.setDevId((String) m_equipList.get(m_iDeviceNo).get("DEVID"));
                CommonFunction.g_discoverAPProcess.setAPIpAddr((String) m_equipList.get(m_iDeviceNo).get("APIP"));
                CommonFunction.g_discoverAPProcess.setSearchKey((String) m_equipList.get(m_iDeviceNo).get("KEY"));
                CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.READ_STATUS_CATEGORY);
                CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DC_ACTIVITY);
                m_iDeviceNo++;
            } else {
                // A device that neither route can reach is skipped with a recursive call. For
                // example, with three rows and row 1 unreachable, the answer for row 0 leads here,
                // skips row 1 and reads row 2.
                m_iDeviceNo++;
                // next device read status
                readStatusStart();
            }
        }
        else
        {
            // End of the sweep: the cursor resets, any upgrade dialog is closed with its outcome
            // toast, and the rows are enabled.
            m_iDeviceNo = 0;
            if (m_bVersionUpStart) {
                m_versionUpAlertDialog.dismiss();
                if (m_bVersionUpSucc) {
                    Toast.makeText(this, "Version Update succeed.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Version Update failed.", Toast.LENGTH_SHORT).show();
                }
                m_bVersionUpStart = false;
                m_bVersionUpSucc = false;
            }
            enableAllListItem();
        }
    }

    private void readStatusStartFail()
    {
        this.createNewDeviceWindow();
    }

    /**
     * Brings the home screen to the front and then ends the whole process.
     */
    private void exitProg() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        System.exit(0);
    }

    /**
     * Changes only the row enabled state and text color; the adapter shows it at its next refresh.
     */
    private void disableAllListItem()
    {
        m_listviewEnable = false;
        m_bViewEnableFlg = false;
    }

    private void enableAllListItem()
    {
        m_listviewEnable = true;
        m_bViewEnableFlg = true;
    }

    /**
     * Saves a single param record that holds only the equipment id.
     */
    private void setParamTable(int iEquipId)
    {
        IPlugParam iPlugParam = new IPlugParam();
        iPlugParam.setEquipId(iEquipId);

        Vector<IPlugParam> iParam = new Vector<IPlugParam>();
        iParam.add(iPlugParam);
        m_iPlugDoDB.saveParam(iParam);
    }

    /**
     * Spaces in the name and location are replaced by the token "&%!" before sending, so "Living
     * room" is sent as "Living&%!room". SET_NAME_SUCC on mAPHandler then runs doAfterSetname.
     */
    private void setDeviceName(String sName,String sLocation) {
        String sSendName = null;
        String sSendLocation = null;
        if(sName.indexOf(" ") >= 0) {
            sSendName = sName.replaceAll(" ", "&%!");
        }
        else
        {
            sSendName = sName;
        }
        if(sLocation.indexOf(" ") >= 0) {
            sSendLocation = sLocation.replaceAll(" ", "&%!");
        }
        else
        {
            sSendLocation = sLocation;
        }
        try {
            CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.SET_NAME_CATEGORY);
            CommonFunction.g_discoverAPProcess.setDeviceName(sSendName);
            CommonFunction.g_discoverAPProcess.setDeviceLocation(sSendLocation);
            CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DC_ACTIVITY);
        } catch (Exception ex) {
            Log.e("IPLUG", CommonFunction.getTime() + "setDeviceName: " + ex.getMessage());
        }
    }

    /**
     * Starts a plain discovery; its result reaches mAPHandler.
     */
    private void searchCmd()
    {
        try
        {
            CommonFunction.g_discoverAPProcess.setHandler(mAPHandler,IPlugConst.DC_ACTIVITY);
            CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.DISCOVERY_CATEGORY);
            CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DC_ACTIVITY);
        }
        catch (Exception ex)
        {
            Log.e("IPLUG", CommonFunction.getTime()+"searchCmd: " + ex.getMessage());
        }
    }

    /**
     * Starts a discovery followed by status reads. In mAPHandler, AP_READ_STATUS_START merges the
     * found devices and begins the per-device sweep.
     */
    private void discoveryReadStatusCmd()
    {
        try
        {
            CommonFunction.g_discoverAPProcess.setHandler(mAPHandler,IPlugConst.DC_ACTIVITY);
            CommonFunction.g_discoverAPProcess.setSendType(IPlugConst.DISCOVERY_READSTATUS_CATEGORY);
            CommonFunction.g_discoverAPProcess.startThread(IPlugConst.DC_ACTIVITY);
        }
        catch (Exception ex)
        {
            Log.e("IPLUG", CommonFunction.getTime()+"discoveryReadStatusCmd: " + ex.getMessage());
        }
    }

    private void getRealSize()
    {
        // 先获得一个DisplayMetrics对象
        DisplayMetrics dm = new DisplayMetrics();
        // 获取默认的显示对象，会根据当前的显示位置返回相应的数据（横屏和竖屏）
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 获取屏幕高度和宽度(单位是像素)
        CommonFunction.g_iScreenHeight = dm.heightPixels;
        CommonFunction.g_iScreenWidth = dm.widthPixels;
        CommonFunction.g_ScreenDensity = dm.density;
        // Diagonal in pixels divided by 160 times the density, which is roughly the dots per inch,
        // gives the diagonal in inches. For example, 1080x1920 at density 3 gives about 2202.9 /
        // 480, or 4.59.
        CommonFunction.g_DiagonalPixels = Math.sqrt(Math.pow(dm.widthPixels,2)+Math.pow(dm.heightPixels, 2));
        CommonFunction.g_ScreenSize = CommonFunction.g_DiagonalPixels/(160*dm.density);

    }

    /**
     * Replaces m_equipList with the stored devices. An empty param table is seeded with the
     * current counter; otherwise the counter is restored from the first record's EQUIPID.
     */
    private void getDeviceFromDB()
    {
        m_iDeviceDBCount = m_iPlugDoDB.getDeviceInfo();
        m_equipList = m_iPlugDoDB.getDeviceList();

        m_iPlugDoDB.getParamInfo();
        m_paramList = m_iPlugDoDB.getParamList();
        if(m_paramList.size() == 0) {
            setParamTable(m_iEquipmentID);
        } else {
            m_iEquipmentID = Integer.parseInt((String)m_paramList.get(0).get("EQUIPID"));
        }
    }

    /**
     * Reads the first control record. RCENABLE sets the global remote-control flag, BKS_1 holds
     * the remote token, BKS_2 holds a location with latitude and longitude separated by a space,
     * and BKI_1 holds the upgrade setting.
     */
    private void getControlFromDB()
    {
        int iRCEnable = 0;
        try {
            m_iPlugDoDB.getControlInfo();
            m_controlList = m_iPlugDoDB.getControlList();
            if (m_controlList.size() != 0) {
                iRCEnable = Integer.parseInt((String) m_controlList.get(0).get("RCENABLE"));

                String sToken = (String) m_controlList.get(0).get("BKS_1");
                if(sToken != null)
                {
                    CommonFunction.g_remoteCtrlProcess.setToken(sToken);
                }

                String sLocation = (String) m_controlList.get(0).get("BKS_2");
                if(sLocation == null)
                {
                    CommonFunction.g_bSunRisetFlg = false;
                }
                else
                {
                    // Coordinates are parsed, and sunrise/sunset enabled, only when a space
                    // follows at least one character.
                    int iPos = sLocation.indexOf(" ");
                    if(iPos > 0) {
                        CommonFunction.g_latitude = Double.parseDouble(sLocation.substring(0,iPos-1));
                        CommonFunction.g_longitude = Double.parseDouble(sLocation.substring(iPos));
                        CommonFunction.g_bSunRisetFlg = true;
                        Log.i("IPLUG",CommonFunction.getTime()+"latitude:"+CommonFunction.g_latitude+" longitude:"+CommonFunction.g_longitude);
                    }
                }

            }

            // With no control record, remote control is switched off here, and the get(0) below
            // throws, which leaves the upgrade flag as it was.
            if (iRCEnable == 0) {
                CommonFunction.g_bRemoteControl = false;
            } else {
                CommonFunction.g_bRemoteControl = true;
            }

            int iVersionUp = Integer.parseInt((String) m_controlList.get(0).get("BKI_1"));
            // BKI_1 values 0 and 1 allow upgrades and 2 blocks them; any other value leaves the
            // flag as it was.
            if (iVersionUp == 0 || iVersionUp == 1) {
                CommonFunction.g_bVersionUpgrade = true;
            } else if (iVersionUp == 2) {
                CommonFunction.g_bVersionUpgrade = false;
            }
        }
        catch (Exception ex)
        {
            Log.e("IPLUG", CommonFunction.getTime()+"getControlFromDB: " + ex.getMessage());
        }
    }

    /**
     * Each tick adds FIRMWARE_VER_UP_TIME ms. Once the total reaches WAIT_FIRMWARE_VER_UP_TIME,
     * the timer stops, the counter resets and a fresh discovery with status reads begins.
     */
    private void doFirmwareVersionUp()
    {
        if(m_iWaitFirmVerUpTimer >= IPlugConst.WAIT_FIRMWARE_VER_UP_TIME)
        {
            this.stopFirmVerUpTimer();
            m_iWaitFirmVerUpTimer = 0;
            discoveryReadStatusCmd();
            enableAllListItem();
        }
        else
        {
            m_iWaitFirmVerUpTimer += IPlugConst.FIRMWARE_VER_UP_TIME;
            Toast.makeText(this, "Version Updating...", Toast.LENGTH_SHORT).show();
        }
    }

    private void doHttpPost(Boolean flag)
    {
        // the plugs are read again 20 seconds later, without holding up the screen meanwhile
        mAPHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                discoveryReadStatusCmd();
            }
        }, 20000);
        // The flag is only recorded here; readStatusStart shows the matching toast when the
        // delayed sweep ends.
        if (flag)
        {
            m_bVersionUpSucc = true;
        }
        else
        {
            m_bVersionUpSucc = false;
        }
    }

    /**
     * Tags the intent with this screen's name; the new-device screen's result comes back through
     * onActivityResult.
     */
    private void createNewDeviceWindow()
    {
        Intent firstIntent = new Intent(this,IPlugNewDevActivity.class);
        IPlugIntent iPlugIntent = new IPlugIntent();
        iPlugIntent.setActivityName("IPlugActivity");
        firstIntent.putExtra("iplug_newdev_forward",iPlugIntent);
        startActivityForResult(firstIntent, 1);
    }

    /**
     * All three permissions are requested when either phone state or external storage is not
     * granted. Contacts is requested but not checked.
     */
    private void permissionRequest()
    {
        String[] PERMISSIONS = {
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        int permissionCheck1 = 0;
        permissionCheck1 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE);

        int permissionCheck2 = 0;
        permissionCheck2 = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck1 != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS,
                    1
            );
        }
    }
    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity and
     * its cases run on that thread. Message codes from the discovery, remote-control, network and
     * timer processes select the next step, and the catch keeps the handler working after a
     * failing step.
     */
    public Handler mAPHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            try {
                switch (msg.what) {
                    case IPlugConst.AP_SEARCH_RESULT:
                        setListViewData();
                        break;
                    case IPlugConst.AP_READ_STATUS_START:
                        // The search result is merged first so the sweep that follows reads the
                        // refreshed rows.
                        setListViewData();
                        readStatusStart();
                        break;
                    case IPlugConst.AP_READ_STATUS_START_FAILED:
                        readStatusStartFail();
                        break;
                    case IPlugConst.AP_READ_STATUS_RESULT:
                        setListViewDataByRs();
                        readStatusStart();
                        break;
                    case IPlugConst.AP_SEARCH_FAILED:
                        // With no saved devices, or remote control off, a failed search opens the
                        // new-device screen; otherwise the sweep runs so devices can still be
                        // reached remotely.
                        if (m_equipList.size() == 0 || CommonFunction.g_bRemoteControl == false)
                        {
                            readStatusStartFail();
                        }
                        else
                        {
                            readStatusStart();
                        }
                        break;
                    case IPlugConst.SET_NAME_SUCC:
                        doAfterSetname();
                        break;
                    case IPlugConst.AP_READ_STATUS_RESULT_RC:
                        setListViewDataByRsRC();
                        readStatusStart();
                        break;
                    case IPlugConst.WIFI_AP_CONFIRM:
                        checkAPWifi();
                        break;
                    case IPlugConst.FIRMWARE_VERSION_UP:
                        doFirmwareVersionUp();
                        break;
                    case IPlugConst.HTTP_POST_SUCC:
                        doHttpPost(true);
                        break;
                    case IPlugConst.HTTP_POST_FAIL:
                        doHttpPost(false);
                        break;
                    default:
                        break;
                }
            }
            catch (Exception ex) {
                Log.e("IPLUG", CommonFunction.getTime()+"IPlugActivity Handler: " + ex.getMessage());
            }
        }
    };
}
