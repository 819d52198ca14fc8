/*
 * Keeps tag reports in insertion order with one cursor. TRCMoveFirst or TRCMoveLast places the
 * cursor, TRCMoveNext advances it and TRCGetReport reads at it.
 */
package com.milerio.spec;

import java.util.Vector;

//标签上报数据管理，带游标
public class TDRManager
{
	private Vector<TagDataReport> m_reports = new Vector<TagDataReport>();
	//游标可到达size()，此时TRCGetReport返回null
	private int m_cursor = 0;

	public TDRManager()
	{
	}

	//添加上报数据
	//@bUnique 为true时，与已有上报相同(IsEqual)的不添加；为false时总是添加
	//return 是否已添加
	public boolean AddNewReport(TagDataReport tdr, boolean bUnique)
	{
		if(tdr == null) return false;
		if(bUnique)
		{
			for(int i=0; i<m_reports.size(); ++i)
			{
				// The duplicate check is a linear IsEqual scan, so a unique add costs time in
				// proportion to the list size.
				if(m_reports.get(i).IsEqual(tdr)) return false;
			}
		}
		m_reports.add(tdr);
		return true;
	}

	public int GetTagReportCount()
	{
		return m_reports.size();
	}

	public void DeleteAllReports()
	{
		m_reports.clear();
		m_cursor = 0;
	}

	public boolean TRCMoveFirst()
	{
		m_cursor = 0;
		return m_reports.size() > 0;
	}

	public boolean TRCMoveNext()
	{
		// With 2 reports, a cursor at 1 moves to 2 and returns true; only once the cursor is at 2
		// does this return false.
		if(m_cursor >= m_reports.size()) return false;
		m_cursor++;
		return true;
	}

	public boolean TRCMoveLast()
	{
		if(m_reports.size() <= 0)
		{
			m_cursor = 0;
			return false;
		}
		m_cursor = m_reports.size() - 1;
		return true;
	}

	//返回游标处的上报数据；列表为空或游标超过末尾时返回null
	public TagDataReport TRCGetReport()
	{
		if(m_cursor >= m_reports.size()) return null;
		return m_reports.get(m_cursor);
	}
}
