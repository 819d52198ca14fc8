/*
 * Tag report record holding three long identifiers, a DSFID byte and a zero-filled eight-byte UID.
 */
package com.milerio.api;

import com.milerio.spec.TagDataReport;

public class ISO15693Tag extends TagDataReport {
	public long aip_id = 0;
	public long tag_id=0;
	public long ant_id=0;
	public byte dsfid=0;
	public byte[] uid = new byte[8];

}
