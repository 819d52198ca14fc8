package com.milerio.example;

import com.milerio.api.ADReaderInterface;
import com.milerio.api.ISO15693Interface;
import com.milerio.api.ISO15693Tag;
import com.milerio.standin.Iso15693SimTag;
import com.milerio.standin.M201Device;
import com.milerio.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: opens the stand-in M201 reader over NET, prints its information, inventories the
 * ISO15693 tags in its field and prints each tag's UID, type and antenna.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void Run() throws Exception {
		StandInServer device = new StandInServer(new M201Device(Arrays.asList(
				Iso15693SimTag.Sli(1), Iso15693SimTag.Slix(2), Iso15693SimTag.Slix2(3))));
		ADReaderInterface reader = new ADReaderInterface();
		int iret = reader.RDR_Open("RDType=M201;CommType=NET;RemoteIp=127.0.0.1;RemotePort=" + device.GetPort());
		System.out.println("RDR_Open: " + iret);
		StringBuffer info = new StringBuffer();
		reader.RDR_GetReaderInfor(info);
		System.out.println("Reader: " + info);

		Object params = ADReaderInterface.RDR_CreateInvenParamSpecList();
		// The call adds the ISO15693 parameters to params itself, so its return value can be
		// dropped.
		ISO15693Interface.ISO15693_CreateInvenParam(params, (byte) 0, false, (byte) 0, (byte) 0);
		iret = reader.RDR_TagInventory((byte) 1, null, 0, params);
		System.out.println("Inventory: " + iret + ", tags: " + reader.RDR_GetTagReportCount());
		Object report = reader.RDR_GetTagDataReport((byte) 1);
		while (report != null) {
			ISO15693Tag tag = new ISO15693Tag();
			// The parse writes exactly 8 UID bytes into tag.uid, so that array needs at least 8
			// elements.
			ISO15693Interface.ISO15693_ParseTagDataReport(report, tag);
			StringBuilder uid = new StringBuilder();
			for (byte b : tag.uid)
				uid.append(String.format("%02X", b));
			System.out.println("UID " + uid + "  " + ISO15693Interface.GetTagNameById(tag.tag_id)
					+ "  antenna " + tag.ant_id);
			// Later reports are fetched with 2 rather than the first call's 1, and the loop ends
			// on a null report.
			report = reader.RDR_GetTagDataReport((byte) 2);
		}
		reader.RDR_Close();
		device.close();
	}
}
