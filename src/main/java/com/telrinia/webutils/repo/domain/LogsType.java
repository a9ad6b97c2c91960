/*
 * Kinds of ad event logs that key the pixel and placement data.
 */
package com.telrinia.webutils.repo.domain;

public enum LogsType {
	IMPRESSIONS,
	CLICKS,
	ENGAGEMENT,
	CONVERSION,
	VTC,
	RETARGETING,
	PRODUCT_IMPRESSIONS,
	ANY
}
