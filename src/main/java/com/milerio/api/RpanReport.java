/*
 * Carries raw report bytes, null until assigned; create delegates to create_2, returning a fresh
 * instance as TagDataReport.
 */
package com.milerio.api;

import com.milerio.spec.TagDataReport;

public class RpanReport extends TagDataReport {
	public byte[] reportData = null;

	public static RpanReport create_2()
	{
		return new RpanReport();
	}
	public static TagDataReport create()
	{
		return create_2();
	}
}
