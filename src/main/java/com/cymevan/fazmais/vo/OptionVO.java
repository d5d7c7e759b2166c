/*
 * A three-way answer where NONE means neither yes nor no was chosen.
 */
package com.cymevan.fazmais.vo;

public enum OptionVO {
	NONE,
	NO,
	YES
}
