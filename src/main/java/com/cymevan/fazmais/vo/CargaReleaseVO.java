/*
 * Two release modes coded as one byte: 0 for partial, 255 for total.
 */
package com.cymevan.fazmais.vo;

public enum CargaReleaseVO {
	PARTIAL(0),
	TOTALLY(255);

	public int value;

	CargaReleaseVO(int value) {
		this.value = value;
	}

	/**
	 * Any other code, such as 128, throws IllegalArgumentException.
	 */
	public static CargaReleaseVO find(int value) {
		for (CargaReleaseVO vo : CargaReleaseVO.values()) {
			if (vo.value == value) {
				return vo;
			}
		}

		throw new IllegalArgumentException("Could not find the value");
	}
}
