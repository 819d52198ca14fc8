package com.milerio.api;

import com.milerio.spec.TagDataReport;

/**
 * One ISO14443A tag as ISO14443AInterface.ISO14443A_ParseTagDataReport fills it; uid gets the
 * report's UID length.
 */
public class ISO14443ATag extends TagDataReport {
	public long aip_id = 0;
	public long tag_id = 0;
	public long ant_id = 0;
	public byte[] uid = new byte[0];
}
