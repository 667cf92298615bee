/*
 * Holds shared constants: request category numbers, handler result and message codes, device
 * command strings, timing and port values, table and key names, user-facing messages, and a few
 * mutable statics that carry selection state. Every member is static and read through the class
 * without an instance. The int codes are grouped by purpose, and the same numbers recur across
 * groups. A value therefore means something only within the group it is compared against.
 */
package com.fensatec.iplug.param;

import android.widget.TabHost;
import android.widget.TabWidget;

public class IPlugConst {
    /**
     * Request categories run from 0 to 26 without gaps, with -1 for none, so a new category would
     * take the next free number.
     */
    public static final int NO_CATEGORY = -1;
    public static final int DISCOVERY_CATEGORY = 0;
    public static final int READ_STATUS_CATEGORY = 1;
    public static final int SET_BRIGHTNESS_CATEGORY = 2;
    public static final int SET_ONOFF_CATEGORY = 3;
    public static final int AP_RESTART_CATEGORY = 4;
    public static final int SET_TIMER_CATEGORY = 5;
    public static final int GET_TIMERS_CATEGORY = 6;
    public static final int DISABLE_TIMER_CATEGORY = 7;
    public static final int ENABLE_TIMER_CATEGORY = 8;
    public static final int DELETE_TIMER_CATEGORY = 9;
    public static final int SET_TIME_CATEGORY = 10;
    public static final int DISCOVERY_READSTATUS_CATEGORY = 11;
    public static final int SET_NAME_CATEGORY = 12;
    public static final int SET_TIMER_GET_TIMERS_CATEGORY = 13;
    public static final int RESET_TIMER_CATEGORY = 14;
    public static final int REMOTE_CTRL_ACTIVE_CATEGORY = 15;
    public static final int REMOTE_CTRL_DEACTIVE_CATEGORY = 16;
    public static final int TCPLKB_REQUEST_CATEGORY = 17;   
    public static final int SOCKB_REQUEST_CATEGORY = 18;  
    public static final int SOCKB_SET_CATEGORY = 19;  
    public static final int TCPDISB_REQUEST_CATEGORY = 20;     
    public static final int TCPDISB_SET_CATEGORY = 21;       
    public static final int REMOTE_REGISTER_ACTIVE_CATEGORY = 22;     
    public static final int REMOTE_REGISTER_DEACTIVE_CATEGORY = 23;   
    public static final int REMOTE_AUTH_CATEGORY = 24;        
    public static final int SET_RISE_SET_CATEGORY = 25;        
    public static final int SET_TIMER_DAYLIGHT_CATEGORY = 26;     
    /**
     * Has the same value, 13, as SET_TIMER_GET_TIMERS_CATEGORY, so the two cannot both be case
     * labels in one switch.
     */
    public static final int FIRMWARE_VERSION_UP = 13;
    public static final String BASE_RCFIRM_VER = "V2.40";
    
    /**
     * Repeat values pair by index with TIMER_REPEAT_STR, seven entries each; the periodic ones are
     * in seconds, e.g. 3600 for every hour, 86400 for every day and 604800 for every week, so both
     * arrays must keep the same length and order.
     */
    public static final int TIMER_REPEAT[] = {0, 3600, 86400, 86418, 86419, 604800, 1209600};
    public static final String TIMER_REPEAT_STR[] = {"Never", "Every Hour", "Every Day", "Sunrise", "Sunset", 
            "Every Week", "Every 2 Weeks"};

    /**
     * Result codes take 0 to 8, numbers that other groups in this class also use.
     */
    public static final int RESULT_DEVNAME_NOCHG = 0;
    public static final int RESULT_DEVNAME_CHG = 1;
    public static final int RESULT_AP_RESTART = 2;
    public static final int RESULT_TIMER_ADD = 3;
    public static final int RESULT_TIMER_NOADD = 4;
    public static final int RESULT_NEW_FIRMWARE = 5;
    public static final int RESULT_BACK_KEY = 6;
    public static final int RESULT_SETTING = 7;
    public static final int RESULT_NEWDEV = 8;
    
    /**
     * Wi-Fi status codes step by 10 from 100 to 150, with WIFI_AP_CONFIRM at 90 below them.
     */
    public static final int WIFI_SEARCH_TIMEOUT = 100;
    public static final int WIFI_SCAN_RSLT = 110;
    public static final int WIFI_CONN_RSLT = 120;
    public static final int WIFI_CREATE_AP_RSLT = 130;
    public static final int WIFI_USER_RSLT = 140;
    public static final int WIFI_CONNECTED = 150;
    
    public static final int WIFI_AP_CONFIRM = 90;
    
    /**
     * DISCOVER_AP_TIMEOUT_MS is in milliseconds; the discovery port and CONNECT_AP_PORT are both
     * 5000.
     */
    public static final int DISCOVER_AP_TIMEOUT_MS = 1000;   
    public static final int DISCOVER_AP_PORT = 5000;   
    public static final int DISCOVERY_RESEND_TIMES = 3;
    public static final int WIFI_CONFIRM_TIME = 5000;
    public static final int FIRMWARE_VER_UP_TIME = 5000;
    public static final int WAIT_FIRMWARE_VER_UP_TIME = 30000;
    
    /**
     * These message codes are not unique in the class: AP_SEARCH_RESULT is 1 like
     * READ_STATUS_CATEGORY, and AP_READ_STATUS_START is 4 like AP_RESTART_CATEGORY.
     */
    public static final int AP_SEARCH_TIMEOUT = 0;
    public static final int AP_SEARCH_RESULT = 1; 
    public static final int AP_SEARCH_FAILED = 28; 
    
    public static final int AP_READ_STATUS_START = 4; 
    public static final int AP_READ_STATUS_START_FAILED = 7; 
    public static final int AP_READ_STATUS_RESULT = 5; 
    public static final int AP_READ_STATUS_RESULT_RC = 18; 
    public static final int READSTATUS_RSP_ITEMNUM_OLD = 13;
    public static final int READSTATUS_RSP_ITEMNUM = 14;
    public static final int DISCOVERY_RSP_ITEMNUM = 6;
    public static final int GETTIMERS_ITEMNUM = 8;
    public static final int SETONOFF_RSP_ITEMNUM = 4;
    public static final int SETTIME_ITEMNUM = 4;

	public static final int SETRISET_ITEMNUM = 7;
    
    public static final int WAIT_WIFI_JOIN_TIME = 1000;       
    public static final String DEALING = "1";
    
    public static final int TIMER_COUNT_OLD = 30;
    public static final int MAX_TIMERS_CAN_GET = 7;
    /**
     * Both maximums are 254, the same number written into TURN_ON and TURN_OFF.
     */
    public static final int MAX_BRIGHTNESS = 254; 
    public static final int MAX_ONOFF = 254; 
    
    /**
     * Command prefixes end in a space so arguments can be appended directly, e.g. SET_ONOFF + "1
     * 254" equals TURN_ON; SUN_RISESET has no trailing space, and READ_STATUS ends in " = ".
     */
    public static final String SET_NAME = "setname ";
    public static final String SEARCH_AP = "search ";
    public static final String SET_TIMER = "settimer ";
    public static final String TURN_ON = "setonoff 1 254";
    public static final String TURN_OFF = "setonoff 0 254";
    public static final String SET_ONOFF = "setonoff ";
    public static final String SET_BRIGHTNESS = "setbrightness ";
    public static final String GET_TIMERS = "gettimers ";
    public static final String READ_STATUS = "readstatus = ";
    public static final String SET_TIME = "settime ";
    public static final String SUN_RISESET = "setrisetparam";
    public static final String AP_RESTART = "setnet ";  
    public static final String TCPLKB = "AT+TCPLKB";
    
    /**
     * Each _SET string is its base command followed by "=" and a value; for example, TCPDISB_SET
     * is TCPDISB + "=on".
     */
    public static final String SOCKB = "AT+SOCKB";
    public static final String SOCKB_SET = "AT+SOCKB=TCP,36988,203.0.113.10";
    public static final String TCPDISB = "AT+TCPDISB";
    public static final String TCPDISB_SET = "AT+TCPDISB=on";
    
    /**
     * These flags and the ACTION values below are the strings "0" and "1", so compare them with
     * equals rather than ==.
     */
    public static final String DEVICE_FROM_AP   = "0";
    public static final String DEVICE_FROM_DB   = "1";
    public static final String DEVICE_EXIST_IN_AP = "1";
    public static final String DEVICE_NOT_EXIST_IN_AP = "0";
    
    public static final String ACTION_VAL = "action_val";
    public static final String ACTION_NOTHING = "0";
    public static final String ACTION_UPDATE = "1";
    public static final String BOUNDRY = "----WebKitFormBoundary";
    public static final int DC_ACTIVITY = 1;
    public static final int DS_ACTIVITY = 2;
    public static final int TL_ACTIVITY = 3;
    public static final int TS_ACTIVITY = 4;
    public static final int SET_ACTIVITY = 5;
    /**
     * Completion codes reuse category numbers: READ_STATUS_SUCC is 2 like SET_BRIGHTNESS_CATEGORY,
     * and SET_NAME_SUCC is 12 like SET_NAME_CATEGORY.
     */
    public static final int READ_STATUS_SUCC = 2;
    public static final int GET_TIMERS_RESULT = 6;
    public static final int SET_NAME_SUCC = 12;
    public static final int SET_TIMER_END = 8;
    public static final int END_SEND_AP_RESTART = 3;
    public static final int SET_ONOFF_END = 16;
    public static final int SET_ONOFF_RC_END = 17;
    public static final int RC_START_SUCCESS = 19;   
    public static final int RC_START_FAILED = 20;   
    public static final int RC_END_SUCCESS = 21;   
    public static final int RC_END_FAILED = 22;   
    public static final int REQUEST_SOCKB_END = 25;
    public static final int SET_SOCKB_END = 23;
    public static final int SET_TCPDISB_END = 24;
    public static final int SUN_RISET_END = 26;
    public static final int SET_DAYLIGHT_END = 27;
    public static final int DELETE_TIMER_END = 9;
    public static final int SET_TIME_END = 11;
    public static final int RESET_TIMER_END = 10;
    public static final int FLAG_INSERT = 0;
    public static final int FLAG_UPDATE = 1;
    public static final int FLAG_DELETE = 2;
    public static final int HTTP_POST_SUCC = 14;
    public static final int HTTP_POST_FAIL = 15;
    public static final int CONNECT_AP_PORT = 5000;
    
    /**
     * For an 80-byte key generator, EncodeDecode's 16-byte key copy succeeds only for offsets 0 to
     * 64.
     */
    public static final int KEYGEN_LENGTH = 80;
    public static final String REMOTE_GET = "/api/v1/";
  
    public static final String FENSATEC_WIFI = "FENSATEC";
    public static final String NEW_DEVICE = "New Device";                
    public static final String WPA2_CERT = "WPA2PSK AES";
    public static final String WPA_CERT = "WPAPSK AES";
    public static final String TKIP_CERT = "WPAPSK TKIP";
    
    public static final String BLANK = " ";   
    public static final String BLANK_5 = "     ";
    public static final String FALSE_BLANK = "&%!";
    public static final String NOTHING = "";
    public static final String HYPHON = "-";
    /**
     * CR LF, the same two characters that EncodeDecode.encodeXor appends.
     */
    public static final String RETURN = "\r\n";
    /**
     * The opening quote ends part 1 and the closing quote starts part 2, so a network name placed
     * between the two parts appears in quotes.
     */
    public static final String AP_RESTART_SUCC1 = "The device has joined \"";
    public static final String AP_RESTART_SUCC2 = "\" successfully. Enjoy!";
    public static final String AP_RESTART_FAIL1 = "The device failed to join \"";
    public static final String AP_RESTART_FAIL2 = "\". Please reset the device!";
    public static final String JOIN_MSG = "It will take few minutes and if it fails to come up,"
            + " Please press the reset button on the device and try again.";
    public static final String REMOTE_CONTROL_WIFI_ERR = "Could NOT change Remote Control as the device is in AP mode!";
    public static final String WAITING_SETTIMER = "Waiting for the response of settimer...";
    public static final String INVALID_EMAIL = "Invalid email address";
    public static final String EMAIL_REGEX = "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+";
    public static final String NEW_FIRMWARE_VERSION = "V2.34";
    public static final String FIRMWARE_BIN = "NB1000_V2_34_OTA.bin";
    /**
     * The URL-encoded form of a space.
     */
    public static final String HTTP_BLANK = "%20";
    
    public static final String LOG_TO_EMAIL = "support@device-cloud.example";
    /**
     * The same tag string that EncodeDecode passes to Log.e.
     */
    public static final String LOGTAB = "IPLUG";
    
    public static final String NEW_REMOTE_CTRL_ADDR = "https://ca1.device-cloud.example";
    public static final String REMOTE_CTRL_ADDR = "https://device.device-cloud.example";
    public static final String REMOTE_REGISTER = "/api/v1/register";
    public static final String REMOTE_AUTH = "/api/v1/auth";
    
    public static final String DEVICE_TABLE = "Device";
    public static final String TIMER_TABLE = "Timer";
    public static final String SETTING_TABLE = "Setting";
    public static final String NETWORK_TABLE = "Network";
    public static final String CONTROL_TABLE = "Control";
    public static final String PARAM_TABLE = "Param";
    public static final String IPLUG_WIFI_SSID = "iplug_wifi_ssid";
    public static final String IPLUG_WIFI_PASSWD = "iplug_wifi_passwd";
    public static final String IPLUG_WIFI_CERT = "iplug_wifi_cert";
    public static final String IPLUG_ACTION_VAL = "iplugactivity_val";
    public static final String IPLUG_DEVSET_VAL = "iplugdevset_val";
    public static final String IPLUG_DEVSET_BACK = "iplugdevset_back";
    public static final String IPLUG_TIMER_VAL = "iplugtimer_val";
    public static final String IPLUG_TIMER_BACK = "iplugtier_back";
    public static final String IPLUG_TIMERLIST_VAL = "iplugtimerlist_val";
    public static final String IPLUG_TIMERLIST_BACK = "iplugtimerlist_back";
    public static final String IPLUG_NEWDEV_FORWARD = "iplug_newdev_forward";
    public static final String IPLUGACTIVITY = "IPlugActivity";
    public static final String IPLUGNEWDEVACTIVITY = "IPlugNewDevActivity";
    
    /**
     * These are mutable statics, not constants: any class can change them, and every reader sees
     * the last value written; iSelectedPos and iOperateFlag start at -1, and sSlectedName starts
     * at null.
     */
    public static TabWidget tabWidget = null;
    public static TabHost tabHost = null;
    public static Boolean bEquipView = false;
    public static int iSelectedPos = -1;
    public static int iOperateFlag = -1;
    public static String sSlectedName = null;
    
    /**
     * Starts at 1 and is not final.
     */
    public static int g_iDeviceNo = 1;
    
}
