package com.milerio.discoverdevice;

/**
 * Events of ReaderDiscover. mac is six lowercase hex bytes joined by '-', ip, mask and gw are
 * dotted decimal.
 */
public interface READER_DISCOVER_CALLBACK {
    void NewDeviceFind(String mac, String ip, String mask, String gw);

    void NewIPSetResult(boolean ok);
}
