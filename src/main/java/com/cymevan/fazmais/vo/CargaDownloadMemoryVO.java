/*
 * Four memory download modes coded 1 to 4; find maps a code back, so 3 gives SAVE_AND_CANCEL.
 */
package com.cymevan.fazmais.vo;

public enum CargaDownloadMemoryVO {
	SHOW_ONLY(1),
	SAVE_AND_SHOW(2),
	SAVE_AND_CANCEL(3),
	SAVE_ONLY(4);

	public int value;

	CargaDownloadMemoryVO(int value) {
		this.value = value;
	}

	/**
	 * Codes outside 1 to 4, such as 0, throw IllegalArgumentException.
	 */
	public static CargaDownloadMemoryVO find(int value) {
		for (CargaDownloadMemoryVO vo : CargaDownloadMemoryVO.values()) {
			if (vo.value == value) {
				return vo;
			}
		}

		throw new IllegalArgumentException("Could not find the value");
	}
}
