/*
 * A serializable holder for one activity name, which starts empty until the setter replaces it.
 */
package com.fensatec.iplug.param;

import java.io.Serializable;

public class IPlugIntent implements Serializable {
	private String sActivityName = "";
	
	public void setActivityName(String sActivityName) {
		this.sActivityName = sActivityName;
    }
	
	public String getActivityName() {
		 return sActivityName;
	}
}
