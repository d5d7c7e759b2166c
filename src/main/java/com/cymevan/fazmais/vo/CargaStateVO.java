/*
 * Two states coded 1 and 2; find maps a code back and throws for any other.
 */
package com.cymevan.fazmais.vo;

public enum CargaStateVO {
	ENABLED(1),
	BLOCKED(2);

	public int value;

	CargaStateVO(int value) {
		this.value = value;
	}

	public static CargaStateVO find(int value) {
		for (CargaStateVO vo : CargaStateVO.values()) {
			if (vo.value == value) {
				return vo;
			}
		}

		throw new IllegalArgumentException("Could not find the value");
	}
}
