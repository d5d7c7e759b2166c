/*
 * Three menu behaviours: read all data, read menu only, or nothing.
 */
package com.cymevan.fazmais.vo;

public enum MenuActionVO {
	READ_ALL_DATA,
	READ_ONLY_MENU,
	DONT_DO_ANYTHING;
}
