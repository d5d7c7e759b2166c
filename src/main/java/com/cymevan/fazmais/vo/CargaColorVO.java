/*
 * Maps four colours to Android color resource ids; find turns a stored resource id back into its
 * constant.
 */
package com.cymevan.fazmais.vo;

import com.cymevan.fazmais.R;

public enum CargaColorVO {
	BLACK(R.color.colorBlack),
	RED(R.color.colorRed),
	GREEN(R.color.colorGreen),
	BLUE(R.color.colorBlue);

	public int value;

	CargaColorVO(int value) {
		this.value = value;
	}

	/**
	 * Scans values() in order; an id matching no constant throws IllegalArgumentException instead
	 * of returning null.
	 */
	public static CargaColorVO find(int value) {
		for (CargaColorVO cargaColorVO : CargaColorVO.values()) {
			if (cargaColorVO.value == value) {
				return cargaColorVO;
			}
		}

		throw new IllegalArgumentException("Could not find the value");
	}
}
