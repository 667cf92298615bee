/*
 * Serializable holder for one equipment id, which is 1 until set.
 */
package com.fensatec.iplug.param;

import java.io.Serializable;

public class IPlugParam implements Serializable {
	private int iEquipId = 1;

	public void setEquipId(int EquipId) {
		iEquipId = EquipId;
	}

	public int getEquipId() {
		return iEquipId;
	}
}
