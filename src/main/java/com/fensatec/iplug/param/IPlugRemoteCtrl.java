/*
 * Serializable bundle of account and session strings plus two growing lists, one of device MACs
 * and one of device descriptions. The string fields start empty rather than null. The two list
 * "setters" append instead of replacing, and the getters hand out the live lists.
 */
package com.fensatec.iplug.param;

import java.io.Serializable;
import java.util.ArrayList;

public class IPlugRemoteCtrl implements Serializable {
	private String userName = "";
	private String password = "";
	private String appId = "";
	private String state = "";
	private ArrayList<String> rid = new ArrayList<String>();// device MAC
	private String auth = "";
	private ArrayList<IPlugDevice> detail = new ArrayList<IPlugDevice>();// device
																			// description

	public void setUserName(String UserName) {
		userName = UserName;
	}

	public String getUserName() {
		return userName;
	}

	public void setPassword(String Password) {
		password = Password;
	}

	public String getPassword() {
		return password;
	}

	public void setAppId(String AppId) {
		appId = AppId;
	}

	public String getAppId() {
		return appId;
	}

	public void setState(String State) {
		state = State;
	}

	public String getState() {
		return state;
	}

	/**
	 * Each call appends another MAC, so calling twice with the same value leaves two entries;
	 * nothing ever clears the list.
	 */
	public void setRid(String MAC) {
		rid.add(MAC);
	}

	/**
	 * Returns the internal list itself, so a caller's edits change this object's contents.
	 */
	public ArrayList<String> getRid() {
		return rid;
	}

	public void setAuth(String Auth) {
		auth = Auth;
	}

	public String getAuth() {
		return auth;
	}

	/**
	 * Appends like setRid; the descriptions list only grows and is returned live by getDetail.
	 */
	public void setDetail(IPlugDevice device) {
		detail.add(device);
	}

	public ArrayList<IPlugDevice> getDetail() {
		return detail;
	}
}
