/*
 * Adapts DriverM201 to the RD5100: 30 antennas, a 30 s default inventory timeout, and 'i'/'j'
 * commands that switch the RF transmitter. Antenna choice is a 32-bit mask stored in bytes 1, 2, 4
 * and 5 of config block 0x01 and written before inventory. m_AntennaSelected caches the last mask
 * written, so repeated inventories on the same antennas skip the read and write of the block.
 */
package com.milerio.reader;

import com.milerio.spec.SpecInvenParamSet;

public class DriverRD5100 extends DriverM201 {

    private int m_AntennaSelected;
    private byte[] defAntennaIDs;

    public DriverRD5100() {
        m_AntennaSelected = 0;
        defAntennaIDs = null;

        //重新设置默认盘存超时
        defaultInventoryTimeout = 30000;

        // Default IDs 1 to 30, used when PICC_Inventory gets null.
        defAntennaIDs = new byte[GetAntennaInterfaceCount()];
        for (int i = 0; i < defAntennaIDs.length; i++) {
            defAntennaIDs[i] = (byte) (i + 1);
        }
    }

    @Override
    public String GetDeviceName() {
        return "RD5100";
    }

    @Override
    public int GetAntennaInterfaceCount() {
        return 30;
    }

    @Override
    public int PICC_Inventory(byte AIType, byte[] AntennaIDs, int mTimeout, SpecInvenParamSet InvenParams) {
        //计算默认盘存超时
        int mInvenTimeout = defaultInventoryTimeout;
        if (mTimeout > 0)
            mInvenTimeout = mTimeout;
        // Null selects all 30 antennas. An empty array skips the mask step and is passed on as is.
        if (AntennaIDs == null)
            AntennaIDs = defAntennaIDs;

        int iret = 0;

        //检查是否符合天线设置
        if (AntennaIDs != null && AntennaIDs.length > 0) {
            int AntennaSelected = 0;
            for (int i = 0; i < AntennaIDs.length; i++) {
                if (AntennaIDs[i] < 1 || AntennaIDs[i] > GetAntennaInterfaceCount())
                    continue;
                // Example: IDs {1,3,30} set bits 0, 2 and 29, giving 0x20000005.
                AntennaSelected |= (1 << (AntennaIDs[i] - 1));
            }

            //判断是否需要重新设置天线
            boolean AntennaConfigured = false;
            // The cache starts at 0, so a mask of 0 (every ID invalid) is never written.
            if (m_AntennaSelected == AntennaSelected)	//判断缓存的天线和写入的是否一样
                AntennaConfigured = true;

            //读取当前配置，将AntennaSelected写入
            if (AntennaConfigured == false) {
                byte[] cfgblock = new byte[8];
                iret = ReadCfgBlock(0x01, cfgblock);
                if (iret != 0)
                    return iret;

                // Only bytes 1, 2, 4 and 5 change; the other bytes keep the values read. For
                // example, 0x20000005 gives [1]=0x05, [2]=0x00, [4]=0x00, [5]=0x20.
                cfgblock[1] = (byte) (AntennaSelected & 0xff);
                cfgblock[2] = (byte) ((AntennaSelected >> 8) & 0xff);
                cfgblock[4] = (byte) ((AntennaSelected >> 16) & 0xff);
                cfgblock[5] = (byte) ((AntennaSelected >> 24) & 0xff);

                iret = WriteCfgBlock(0x01, cfgblock);
                if (iret != 0)
                    return iret;
            }

            // Reached only after the mask is confirmed or written successfully.
            m_AntennaSelected = AntennaSelected;
        }

        return super.PICC_Inventory(AIType, AntennaIDs, mInvenTimeout, InvenParams);
    }

    @Override
    public int SetAcessAntenna(int AntennaID) {
        // Unlike PICC_Inventory, this writes the block even when the cache already matches, then
        // updates the cache.
        if (AntennaID < 1 || AntennaID > GetAntennaInterfaceCount())
            return -3;

        int AntennaSelected = 0;
        AntennaSelected = (1 << (AntennaID - 1));

        //读取当前配置，将AntennaSelected写入
        byte[] cfgblock = new byte[8];
        int iret = ReadCfgBlock(0x01, cfgblock);
        if (iret != 0)
            return iret;

        //写入新的天线选择
        cfgblock[1] = (byte) (AntennaSelected & 0xff);
        cfgblock[2] = (byte) ((AntennaSelected >> 8) & 0xff);
        cfgblock[4] = (byte) ((AntennaSelected >> 16) & 0xff);
        cfgblock[5] = (byte) ((AntennaSelected >> 24) & 0xff);

        iret = WriteCfgBlock(0x01, cfgblock);
        if (iret != 0)
            return iret;

        m_AntennaSelected = AntennaSelected;
        return 0;
    }

    /*
     *打开射频信号
     */
    @Override
    public int OpenRFTransmitter(byte mAntId) {
        // Sends 'i' with the antenna ID and returns transceive's code. The reply body is not read.
        int iret = 0;

        m_syncLock.lock();

        pbSnd.flush();
        pbRecv.flush();

        pbSnd.WriteData('i');
        pbSnd.WriteData(mAntId);	//打开天线

        iret = transceive('i', pbSnd, pbRecv, 500, false);
        if (iret != 0) {
            m_syncLock.unlock();
            return iret;
        }

        iret = 0;
        m_syncLock.unlock();
        return iret;
    }

    /*
     *关闭射频信号
     */
    @Override
    public int CloseRFTransmitter() {
        // Sends 'j' with no argument and returns transceive's code.
        int iret = 0;

        m_syncLock.lock();

        pbSnd.flush();
        pbRecv.flush();

        pbSnd.WriteData('j');

        iret = transceive('j', pbSnd, pbRecv, 500, false);
        if (iret != 0) {
            m_syncLock.unlock();
            return iret;
        }

        iret = 0;
        m_syncLock.unlock();
        return iret;
    }
}
