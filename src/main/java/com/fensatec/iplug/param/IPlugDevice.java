/*
 * Serializable record of one device: identity, name, location, network, address, key, version,
 * product, brightness, on/off and timer count, each with a plain getter and setter that does no
 * validation.
 */
package com.fensatec.iplug.param;

import java.io.Serializable;

/**
 * No field is transient, so all of them are serialized, and renaming or retyping a field changes
 * the serialized form.
 */
public class IPlugDevice implements Serializable {
    /**
     * Brightness is a String defaulting to "0", while iOnOff and iState are ints defaulting to 0.
     */
    private String sBrightness = "0";
    private String sDevid = "";
    private String sImage = "";
    private String sInfo = "";
    private String sLocation = "";
    private String sName = "";
    private String sNetwork = "";
    private int iOnOff = 0;
    private String sProduct = "";
    private int iState = 0;
    private String sVersion = "";
    private String sIpAddr = "";
    /**
     * Starts as "", which matches neither IPlugConst.DEVICE_FROM_AP ("0") nor DEVICE_FROM_DB ("1")
     * until setSource runs.
     */
    private String sSource = "";
    private String sKey = "";
    private int iTimerCount = 0;
    private int iUTCTimeDiff = 0;
    
    /**
     * Setters store the given value as is, so null is accepted and a later getter returns it.
     */
    public void setBrightness (String sBrightness) {
       this.sBrightness = sBrightness; 
    }
    public String getBrightness () {
        return this.sBrightness; 
     }
    
    public void setDevid (String sDevid) {
        this.sDevid = sDevid; 
     }
    public String getDevid () {
         return this.sDevid; 
      }
  
    public void setImage (String sImage) {
        this.sImage = sImage; 
     }
    public String getImage () {
         return this.sImage; 
      }
  
    public void setInfo (String sInfo) {
        this.sInfo = sInfo; 
     }
    public String getInfo () {
         return this.sInfo; 
      }
  
    public void setLocation (String sLocation) {
        this.sLocation = sLocation; 
     }
    public String getLocation () {
         return this.sLocation; 
      }
  
    public void setName (String sName) {
        this.sName = sName; 
     }
    public String getName () {
         return this.sName; 
      }
  
    public void setNetwork (String sNetwork) {
        this.sNetwork = sNetwork; 
     }
    public String getNetwork () {
         return this.sNetwork; 
      }
  
    public void setOnOff (int iOnOff) {
        this.iOnOff = iOnOff; 
     }
    public int getOnOff () {
         return this.iOnOff; 
      }
  
    public void setProduct (String sProduct) {
        this.sProduct = sProduct; 
     }
    public String getProduct () {
         return this.sProduct; 
      }
  
    public void setState (int iState) {
        this.iState = iState; 
     }
    public int getState () {
         return this.iState; 
      }
  
    public void setVersion (String sVersion) {
        this.sVersion = sVersion; 
        
     }
    public String getVersion () {
         return this.sVersion; 
      }
  
    public void setIpAddr (String sIpAddr) {
        this.sIpAddr = sIpAddr; 
     }
    public String getIpAddr () {
         return this.sIpAddr; 
      }
    
    public void setSource (String sSource) {
        this.sSource = sSource; 
     }
    public String getSource () {
         return this.sSource; 
      }
    
    public void setKey (String sKey) {
        this.sKey = sKey; 
     }
    public String getKey () {
         return this.sKey; 
      }
    
    public void setTimerCount (int iCount) {
        this.iTimerCount = iCount; 
     }
    public int getTimerCount () {
         return this.iTimerCount; 
      }
    
    public void setUTCTimeDiff (int iDiff) {
        this.iUTCTimeDiff = iDiff; 
     }
    public int getUTCTimeDiff () {
         return this.iUTCTimeDiff; 
      }
}
