/*
 * Serializable holder for a remote-control enable flag plus two int and two String Bk values, with
 * plain getters and setters; the ints default to 0 and the strings to empty.
 */
package com.fensatec.iplug.param;

import java.io.Serializable;

public class IPlugControl implements Serializable {
    private int iRCEnable = 0;
    private int iBk1 = 0;
    private int iBk2 = 0;
    private String sBk1 = "";
    private String sBk2 = "";

    public int getRCEnable() {
		return iRCEnable;
	}

	public void setRCEnable(int iRCEnable) {
		this.iRCEnable = iRCEnable;
	}

	public int getIBk1() {
		return iBk1;
	}

	public void setIBk1(int iBk1) {
		this.iBk1 = iBk1;
	}

	public int getIBk2() {
		return iBk2;
	}

	public void setIBk2(int iBk2) {
		this.iBk2 = iBk2;
	}

	public String getSBk1() {
		return sBk1;
	}

	public void setSBk1(String sBk1) {
		this.sBk1 = sBk1;
	}

	public String getSBk2() {
		return sBk2;
	}

	public void setSBk2(String sBk2) {
		this.sBk2 = sBk2;
	}

	public IPlugControl () {
    	
    }
}
