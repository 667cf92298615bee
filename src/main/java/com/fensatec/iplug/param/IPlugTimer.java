/*
 * Serializable record of one timer entry: device id, address and key, the schedule as when and
 * repeat strings and a repeat count, an on/off value, a brightness, R, G and B colour parts, a UTC
 * time with a separate offset, and sunrise and sunset flags. Every setter stores its argument
 * unchanged, with no range check and no link to any other field, so the caller keeps the values
 * consistent with each other.
 */
package com.fensatec.iplug.param;

import java.io.Serializable;

public class IPlugTimer implements Serializable {
	/**
	 * Unlike sWhen and sRepeat, these three strings have no initializer, so getDevid, getIpAddr
	 * and getKey return null until set.
	 */
	private String sDevid;
	private String sIpAddr;
	private String sKey;
	private String sWhen = "";
	private String sRepeat = "";
	private int iIlluminate = 0;
	private int iOnOff = 0;
	private int id = 0;
	private int iState = 0;
	private long lUTCTime = 0;
	/**
	 * Has no initializer, so like the other int fields it starts at 0.
	 */
	private int iRepeatTime;
	private int iBrightness = 0;
	private int iB = 0;
	private int iG = 0;
	private int iR = 0;
	private int iUTCTimeDiff = 0;
	/**
	 * The two flags are set independently, and nothing stops both from being true at once.
	 */
	private boolean bSunRise = false;
	private boolean bSunSet = false;

	public void setId(int Id) {
		id = Id;
	}

	public int getId() {
		return id;
	}

	public void setState(int State) {
		iState = State;
	}

	public int getState() {
		return iState;
	}

	/**
	 * Kept as a long with no conversion; setUTCTimeDiff holds a separate int, and neither setter
	 * changes the other field.
	 */
	public void setUTCTime(long time) {
		lUTCTime = time;
	}

	public long getUTCTime() {
		return lUTCTime;
	}

	public void setRepeatTime(int RepeatTime) {
		iRepeatTime = RepeatTime;
	}

	public int getRepeatTime() {
		return iRepeatTime;
	}

	/**
	 * Any int is accepted, for example negative values, and the same holds for setR, setG and
	 * setB.
	 */
	public void setBrightness(int Brightness) {
		iBrightness = Brightness;
	}

	public int getBrightness() {
		return iBrightness;
	}

	public void setR(int R) {
		iR = R;
	}

	public int getR() {
		return iR;
	}

	public void setG(int G) {
		iG = G;
	}

	public int getG() {
		return iG;
	}

	public void setB(int B) {
		iB = B;
	}

	public int getB() {
		return iB;
	}

	public void setWhen(String when) {
		sWhen = when;
	}

	public String getWhen() {
		return sWhen;
	}

	public void setRepeat(String repeat) {
		sRepeat = repeat;
	}

	public String getRepeat() {
		return sRepeat;
	}

	public void setIlluminate(int Illuminate) {
		iIlluminate = Illuminate;
	}

	public int getIlluminate() {
		return iIlluminate;
	}

	public void setOnOff(int OnOff) {
		iOnOff = OnOff;
	}

	public int getOnOff() {
		return iOnOff;
	}

	public void setDevid(String Devid) {
		sDevid = Devid;
	}

	public String getDevid() {
		return sDevid;
	}

	public void setIpAddr(String IpAddr) {
		sIpAddr = IpAddr;
	}

	public String getIpAddr() {
		return sIpAddr;
	}

	public void setKey(String Key) {
		sKey = Key;
	}

	public String getKey() {
		return sKey;
	}

	public void setUTCTimeDiff(int time) {
		iUTCTimeDiff = time;
	}

	public int getUTCTimeDiff() {
		return iUTCTimeDiff;
	}

	public void setSunRise(boolean rise) {
		bSunRise = rise;
	}

	public boolean getSunRise() {
		return bSunRise;
	}

	public void setSunSet(boolean set) {
		bSunSet = set;
	}

	public boolean getSunSet() {
		return bSunSet;
	}
}
