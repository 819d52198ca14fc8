package com.milerio.api;

import java.util.HashMap;

/**
 * Parses a connection string of Key=Value pairs separated by ';', such as
 * "RDType=M201;CommType=NET;RemoteIp=127.0.0.1;RemotePort=6012". Keys are case-sensitive.
 */
public class ConfigStrParser {
	private HashMap<String, String> m_values = new HashMap<String, String>();

	/**
	 * Returns false for a null string or a pair without '=' or without a key. Empty pairs (a
	 * trailing ';') are skipped.
	 */
	public boolean Parse(String conStr)
	{
		m_values.clear();
		if (conStr == null)
			return false;
		String[] pairs = conStr.split(";");
		for (String pair : pairs) {
			if (pair.trim().length() == 0)
				continue;
			int pos = pair.indexOf('=');
			if (pos <= 0)
				return false;
			m_values.put(pair.substring(0, pos).trim(), pair.substring(pos + 1).trim());
		}
		return true;
	}

	/**
	 * Appends the value of key to out. Returns false and leaves out untouched when the key is
	 * absent.
	 */
	public boolean ParseByName(String key, StringBuffer out)
	{
		String value = m_values.get(key);
		if (value == null)
			return false;
		out.append(value);
		return true;
	}
}
