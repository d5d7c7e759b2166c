/*
 * Maps four text styles to bundled font asset paths; find returns the style whose path equals the
 * given string.
 */
package com.cymevan.fazmais.vo;

public enum CargaFontVO {
	NORMAL("fonts/Cairo-Regular.ttf"),
	BOLD("fonts/Cairo-Bold.ttf"),
	UNDERLINE("fonts/Cairo-Light.ttf"),
	ITALIC("fonts/Cairo-ExtraLight.ttf");

	public String value;

	CargaFontVO(String value) {
		this.value = value;
	}

	public static CargaFontVO find(String value) {
		for (CargaFontVO vo : CargaFontVO.values()) {
			// Matching is exact and case-sensitive; a null or unknown path throws
			// IllegalArgumentException.
			if (vo.value.equals(value)) {
				return vo;
			}
		}

		throw new IllegalArgumentException("Could not find the value");
	}
}
