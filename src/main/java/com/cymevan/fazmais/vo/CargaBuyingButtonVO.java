/*
 * Four choices of which buying buttons appear, including none chosen.
 */
package com.cymevan.fazmais.vo;

public enum CargaBuyingButtonVO {
	NULL_CHOICE,
	ONLY_TOTAL_BUYING,
	ONLY_PARTIALL_BUYING,
	BOTH_BUYING_BUTTONS;
}
