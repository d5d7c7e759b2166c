/*
 * Four follow-up actions a dialog can request; carries no values.
 */
package com.cymevan.fazmais.vo;

public enum ActionDialogVO {
	NONE_ACTION,
	CLOSE_ONLY_THIS_ACTIVITY,
	FINISH_APP,
	OPEN_MAIN_ACTIVITY;
}
