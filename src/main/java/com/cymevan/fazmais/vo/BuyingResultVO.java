/*
 * Two outcomes of a purchase: success, or not enough credits.
 */
package com.cymevan.fazmais.vo;

public enum BuyingResultVO {
	SUCCESS,
	INSUFFICIENT_CREDITS
}
