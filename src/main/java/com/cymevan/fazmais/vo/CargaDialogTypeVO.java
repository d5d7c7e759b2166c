/*
 * Two kinds of dialog form: a writer form and a confirm form.
 */
package com.cymevan.fazmais.vo;

public enum CargaDialogTypeVO {
	WRITER_FORM,
	CONFIRM_FORM
}
