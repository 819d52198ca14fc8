/*
 * Drives an M60 reader: each command is framed into pbSnd, exchanged through transceive over
 * m_transport, and its reply is parsed from pbRecv. PICC_Inventory builds a flags byte and the
 * optional antenna, protocol and stop-trigger sections, sends them, and decodes the tag reports
 * with the air-protocol layer that AirProtocolLayerInit registered. If the device holds more tags
 * than it sent, CmdGetTagBuffer is called until none are left. Each report goes through
 * OnInventoryPICCFound, which CmdInventory redirects into a caller's vector through mInvenOut.
 * Every command flushes and reuses the two shared buffers, so the public commands hold m_syncLock
 * while they run.
 */
package com.milerio.reader;

import com.milerio.basetype.UINT16;
import com.milerio.basetype.UINT8;
import com.milerio.spec.L0_APL;
import com.milerio.spec.L0_PICC_HANDLE;
import com.milerio.spec.SpecAIPInvenParamISO180006C;
import com.milerio.spec.SpecAirProtocInvenParam;
import com.milerio.spec.SpecConnectParams;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.spec.SpecTagAccess;
import com.milerio.spec.TagDataReport;
import com.milerio.spec.TagOperateHandle;
import com.milerio.spec.TypeEBV;
import com.milerio.spec.m60.M60_AIP_ISO180006C;
import com.milerio.spec.m60.M60_PICC_ISO18000_6C;
import com.milerio.transport.BufferPack;
import com.milerio.transport.CommTransport;

import java.util.Arrays;
import java.util.Vector;

public class DriverM60 extends ADReader {
    /*
     * 定义
     */
    public BufferPack pbSnd = new BufferPack(512);
    /**
     * Shared request and reply buffers: a reply stays readable only until the next command flushes
     * them.
     */
    public BufferPack pbRecv = new BufferPack(50*1024);

    final int MAX_SUPPORTED_ANTENNA = 4;	//M60最多支持4个天线
    final int CFGBLK_SIZE = 14;
    final char USB_VENDOR_ID = (char) 0xFFFE;
    final char USB_PRODUCT_ID = (char) 0x0091;

    //M60 Command set
    final char M60_CMD_GETDEVINFO = 0x01;			//获取设备信息命令
    final char M60_CMD_READCFG = 0x02;				//读取配置块命令
    final char M60_CMD_WRITECFG = 0x03;				//写入配置块命令
    final char M60_CMD_OUTPUT = 0x04;				//开关输出命令
    final char M60_CMD_BOOTLOAD = 0x05;				//BOOTLOAD命令
    final char M60_CMD_LOADDEFAULT = 0x06;			//恢复出厂配置命令

    final char M60_CMD_INVENTORY = 0x21;			//盘存指令
    final char M60_CMD_GETTAGBUFFER = 0x22;			//读取缓存标签
    final char M60_CMD_MODULESTARTBOOTLOAD = 0x1FF;	//开始模块BOOTLOAD命令
    final char M60_CMD_MODULESTOPBOOTLOAD = 0x3FF;		//停止模块BOOTLOAD命令
    final char M60_CMD_MODULETRANSFERDATA = 0x2FF;		//传输模块BOOTLOAD数据命令

    //协议ID值
    final byte M60_PROT_ID_ISO18000_6C = 0x01;			//ISO18000-6C
    final byte M60_PROT_ID_ISO18000_6B = 0x02;			//ISO18000-6B

    //天线端子对应的发射和接收端子
    public class SeprAntenna {
        /**
         * Transmit and receive port numbers, written as a pair for each selected antenna in the
         * inventory request.
         */
        public byte m_tx;
        public byte m_rx;

        public SeprAntenna() {
            m_tx = m_rx = 0;
        }
    }

    /**
     * Index i holds antenna ID i+1.
     */
    public SeprAntenna[] m_antennas = null;

    /**
     * Antennas that single-tag accesses inventory on, one at a time; empty means one inventory
     * without an antenna section.
     */
    public Vector<Byte> mAccessAntennas = new Vector<Byte>();
    // Reports of the inventory that CmdInventory runs go here instead of to the report manager.
    private Vector<TagDataReport> mInvenOut = null;

    /*
     * 公共接口
     */
    public DriverM60() {
        // Used by PICC_Inventory when the caller passes a timeout of 0 or less.
        defaultInventoryTimeout = 3000;

        m_antennas = new SeprAntenna[MAX_SUPPORTED_ANTENNA];
        for (int i = 0; i < m_antennas.length; i++) {
            m_antennas[i] = new SeprAntenna();
            // Antenna ID n maps to transmit and receive port n, e.g. antenna 3 maps to ports 3/3.
            m_antennas[i].m_tx = m_antennas[i].m_rx = (byte) (i + 1);
        }
    }

    @Override
    public int RDR_GetCommType() {
        return m_transport.getCommType();
    }

    @Override
    public String GetDeviceName() {
        return "M60";
    }

    /*
     * 基础接口部分
     */
    @Override
    public int OpenBlueTooth(String addr) {
        return m_transport.connectBluetoolth(addr);
    }

    @Override
    public int OpenCom(String sPath, int m_baud, String sFrame, byte addr) {
        return m_transport.connectCom(sPath, m_baud, sFrame, addr);
    }

    @Override
    public int OpenZTEK(int port, int baud, String frame, byte addr) {
        return m_transport.connectZTEK(port, baud, frame, addr);
    }

    @Override
    public int OpenHid(String usbDes) {
        return m_transport.connectUsb(usbDes);
    }

    @Override
    public int OpenNet(String remoteIp, int remotePort) {
        return m_transport.connectNetClent(remoteIp, remotePort);
    }

    @Override
    public int Close() {
        return m_transport.disConnect();
    }

    /*
     * 盘存标签功能
     */
    private char M60_INV_FLAG_BIT_MASK_ANTENNA = 0x01;			//是否需要设置天线
    private char M60_INV_FLAG_BIT_MASK_PROTOCOL = (char) 0x02;			//是否需要设置协议参数
    private char M60_INV_FLAG_BIT_MASK_STOP_TRIGGER = (char) 0x04;		//是否需要设置停止触发器
    private char M60_INV_FLAG_BIT_MASK_CONTINUE = (char) 0x08;			//是否是连续盘存

    /**
     * Runs one inventory and hands each decoded report to OnInventoryPICCFound. It returns 0, a
     * transceive or CmdGetTagBuffer error, -12 for a reply under 4 bytes, -27 when a decoder
     * overruns its report, or -21 when the stop-type byte is 1. Every return path calls
     * OnInventoryFinish and releases m_syncLock.
     */
    @Override
    public int PICC_Inventory(byte AIType, byte[] AntennaIDs, int mTimeout, SpecInvenParamSet InvenParams) {
        char invnFlags = 0;
        int dwTimeout = 0;

        m_syncLock.lock();

        BufferPack snd_packet = pbSnd;
        BufferPack recv_packet = pbRecv;
        pbSnd.flush();
        pbRecv.flush();

        SpecInvenParamSet pInvenParams = InvenParams;
        // A null parameter set falls back to the defaults that LowLevelInit fills.
        if (pInvenParams == null)
            pInvenParams = m_DefInvenParams;

        // A trigger-enabled stop condition later replaces this value.
        dwTimeout = mTimeout>0?mTimeout:defaultInventoryTimeout;            //默认盘存超时

        int iret = 0;
        invnFlags = 0;
        // Flag bits: 0x01 antennas, 0x02 protocols, 0x04 stop trigger, 0x08 continuous (AIType 2).
        // For example, antennas plus a trigger with AIType 1 give 0x05.
        if (AntennaIDs !=null && AntennaIDs.length > 0)
            invnFlags |= M60_INV_FLAG_BIT_MASK_ANTENNA;
        if (pInvenParams.m_AirProtocolParams != null)
            invnFlags |= M60_INV_FLAG_BIT_MASK_PROTOCOL;
        if (pInvenParams.m_StopTrigger.m_enable == true)
            invnFlags |= M60_INV_FLAG_BIT_MASK_STOP_TRIGGER;
        if (AIType == 2)
            invnFlags |= M60_INV_FLAG_BIT_MASK_CONTINUE;

        //pack capdu data to buffer
        snd_packet.WriteData(M60_CMD_INVENTORY);
        // The sections follow the flags in bit order, and each is written only when its bit is
        // set, so the device can parse them by the flags.
        snd_packet.WriteData(invnFlags);

        //wtite antenna params
        if (AntennaIDs !=null && AntennaIDs.length > 0) {
            // As with the protocols below, the entries go to a buffer of their own so that their
            // count can come first: IDs outside 1 to the antenna count are neither sent nor
            // counted. IDs are 1-based, hence the -1 index below.
            BufferPack ants = new BufferPack(2 * AntennaIDs.length);
            byte antennaCnt = 0;
            for (int i = 0; i < AntennaIDs.length; i++) {
                if (AntennaIDs[i] < 1 || AntennaIDs[i] > m_antennas.length)
                    continue;
                ants.WriteData(m_antennas[AntennaIDs[i] - 1].m_tx);
                ants.WriteData(m_antennas[AntennaIDs[i] - 1].m_rx);
                antennaCnt++;
            }
            // Example: IDs {1,5,2} write count 2 and then pairs (1,1),(2,2), because 5 is out of
            // range. If every ID is invalid, the count is 0 but the flag stays set.
            snd_packet.WriteData(antennaCnt);
            snd_packet.WriteData(ants);
        }
        //write protocol params
        if (pInvenParams.m_AirProtocolParams != null) {
            // Walks the m_next chain. Each entry with a registered protocol layer is written as
            // its hardware ID, its antenna ID, an EBV length, and the encoded parameters. Entries
            // without a layer are neither sent nor counted.
            BufferPack AIPs = new BufferPack(256);
            byte airInterfaceCnt = 0;
            SpecAirProtocInvenParam p = pInvenParams.m_AirProtocolParams;
            while (p != null) {
                //获取协议处理句柄
                L0_APL apl = m_L0RFID.GetAPL(p.m_aipType);
                if (apl != null) {
                    //将命令参数打包到缓冲区中
                    BufferPack invnprm = new BufferPack(128);
                    apl.EncodeInvenParam(p, invnprm);
                    AIPs.WriteData((byte) apl.GetHardId());
                    AIPs.WriteData((byte) p.m_antID);
                    TypeEBV ebv = new TypeEBV();
                    ebv.FromDWord(invnprm.getBufferLen());
                    AIPs.WriteData(ebv.m_value, 0, (int) ebv.m_len);
                    AIPs.WriteData(invnprm);

                    airInterfaceCnt++;
                }
                p = (SpecAirProtocInvenParam) p.m_next;
            }
            snd_packet.WriteData(airInterfaceCnt);
            snd_packet.WriteData(AIPs);
        }
        //write stop trigger params
        if (pInvenParams.m_StopTrigger.m_enable == true) {
            snd_packet.WriteData(pInvenParams.m_StopTrigger.m_triggerType);
            snd_packet.WriteData(pInvenParams.m_StopTrigger.m_timeout);
            snd_packet.WriteData((char) pInvenParams.m_StopTrigger.m_triggerValue);
            // The wait becomes the trigger timeout plus 500 ms, e.g. 2000 becomes 2500, which
            // overrides mTimeout.
            dwTimeout = (int) (pInvenParams.m_StopTrigger.m_timeout + 500L);	//set inventory timeout
        }

        //wait response message
        iret = transceive(M60_CMD_INVENTORY, snd_packet, recv_packet, dwTimeout, false);
        if (iret != 0) {
            OnInventoryFinish();
            m_syncLock.unlock();
            return iret;
        }

        // The header is 4 bytes: the stop type, a 16-bit total count, and the count of reports in
        // this reply.
        if (recv_packet.readable_length() < 4) {
            iret = -12;
            OnInventoryFinish();
            m_syncLock.unlock();
            return iret;
        }

        int SetCnt = 0;				//设标签卡数量
        UINT16 TotalCnt = new UINT16((char) 0);			//总共标签卡数量
        byte StopType = 0;			//停止类型

        //first byte is stop type
        StopType = recv_packet.ReadData();
        //read total card number
        recv_packet.ReadData(TotalCnt);
        //read device send card count
        SetCnt = recv_packet.ReadData();
        // The count byte is signed, so -1 becomes 255.
        if (SetCnt < 0)
            SetCnt += 256;

        // Each report is an EBV length followed by that many bytes, starting with a protocol ID. A
        // bad EBV or a truncated report ends the loop without an error.
        for (int i = 0; i < SetCnt; i++) {
            //是否剩余长度可用
            TypeEBV ebv = new TypeEBV();
            if (TypeEBV.ParseDWordEBV(recv_packet, ebv) == false)
                break;
            long reportLen = ebv.ToDWord();
            if (recv_packet.readable_length() < reportLen)
                break;

            TagDataReport pTagReport = null;
            byte protID = recv_packet.ReadData();
            long backReadLen = recv_packet.readable_length();
            // Only ISO18000-6C reports are decoded. The skip below steps over reports of any other
            // protocol.
            if (protID == M60_PROT_ID_ISO18000_6C) {
                L0_APL apl = m_L0RFID.GetAPLByHardID(protID);
                if (apl != null)
                    pTagReport = apl.DecodeInvenTagReport(recv_packet, reportLen - 1);
            }
            // The decoder read more than the report body (reportLen minus the protocol byte).
            if (backReadLen - recv_packet.readable_length() > (reportLen - 1)) {
                iret = -27;
                OnInventoryFinish();
                m_syncLock.unlock();
                return iret;
            }

            //指针复位到一条上报完整数据后
            long skipLen = reportLen - 1 - (backReadLen - recv_packet.readable_length());
            recv_packet.ReadData(null, (int) skipLen);
            //透传出去
            if (pTagReport != null)
                OnInventoryPICCFound(pTagReport);
        }

        //check if need to read remain tag in buffer
        if (TotalCnt.getValue() > SetCnt) {
            long[] dwLeftCnt = null;
            do {
                //read tag report buffer left count
                dwLeftCnt = new long[1];
                iret = CmdGetTagBuffer((byte) 1, dwLeftCnt);
                if (iret != 0) {
                    OnInventoryFinish();
                    m_syncLock.unlock();
                    return iret;
                }
            } while (dwLeftCnt[0] != 0);
        }

        iret = 0;
        // Stop type 1 is returned as -21 only after every report has been delivered.
        if (StopType == 0x01) {
            iret = -21;
            OnInventoryFinish();
            m_syncLock.unlock();
            return iret;
        }

        OnInventoryFinish();
        m_syncLock.unlock();
        return iret;
    }

    /**
     * PICC_Inventory for the single-tag accesses: antCnt IDs of antIds are used, and the reports
     * are collected into out. Returns PICC_Inventory's code (-21 on stop type 1).
     */
    public int CmdInventory(int AIType, byte antCnt, byte[] antIds, SpecInvenParamSet InvenParams, Vector<TagDataReport> out) {
        // copyOf truncates or zero-pads to antCnt. For example, antCnt 3 with two IDs adds a 0,
        // which PICC_Inventory skips as out of range.
        byte[] ants = null;
        if (antCnt > 0 && antIds != null)
            ants = Arrays.copyOf(antIds, antCnt);

        m_syncLock.lock();
        // The lock is held while mInvenOut is set, so only this inventory's reports land in out.
        // It is cleared before the lock is released.
        mInvenOut = out;
        int iret = PICC_Inventory((byte) AIType, ants, 0, InvenParams);
        mInvenOut = null;
        m_syncLock.unlock();
        return iret;
    }

    /**
     * Collects into mInvenOut when CmdInventory has set it; otherwise uses the base delivery.
     */
    @Override
    void OnInventoryPICCFound(TagDataReport pTDR) {
        if (mInvenOut != null) {
            mInvenOut.add(pTDR);
            return;
        }
        super.OnInventoryPICCFound(pTDR);
    }

    /**
     * Fetches buffered tag reports for PICC_Inventory, which holds m_syncLock; this method takes
     * no lock itself. The reply is a 16-bit left count, plus, for types 1 and 2, a count byte and
     * reports laid out as in the inventory reply. LeftCnt[0] is written only on success. A short
     * reply returns -26, and a type above 2 returns -3.
     */
    private int CmdGetTagBuffer(byte type, long[] LeftCnt) {
        pbSnd.flush();
        pbRecv.flush();

        BufferPack sndpck = pbSnd;
        BufferPack recv = pbRecv;

        int iret = 0;
        if (type > 0x02)
            return -3;

        //send cmd
        sndpck.WriteData(M60_CMD_GETTAGBUFFER);
        sndpck.WriteData(type);

        iret = transceive(M60_CMD_GETTAGBUFFER, sndpck, recv, 1000, false);
        if (iret != 0) {
            return iret;
        }

        //解析应答报文
        if (recv.readable_length() < 2)
            return -26;

        UINT16 wNLeft = new UINT16((char) 0);
        recv.ReadData(wNLeft);

        if (type == 0x01 || type == 0x02) {
            //read EPC report packet
            if (recv.readable_length() < 1)
                return -26;

            //read tag report cnt
            int bSetCnt = (int) recv.ReadData();
            if (bSetCnt < 0)
                bSetCnt += 256;

            for (int i = 0; i < bSetCnt; i++) {
                //是否剩余长度可用
                TypeEBV ebv = new TypeEBV();
                if (TypeEBV.ParseDWordEBV(recv, ebv) == false)
                    break;
                long reportLen = ebv.ToDWord();
                if (recv.readable_length() < reportLen)
                    break;

                TagDataReport pTagReport = null;
                byte protID = recv.ReadData();
                int backReadLen = recv.readable_length();
                if (protID == M60_PROT_ID_ISO18000_6C) {
                    L0_APL apl = m_L0RFID.GetAPLByHardID(protID);
                    if (apl != null)
                        pTagReport = apl.DecodeInvenTagReport(recv, reportLen - 1);
                }
                if (backReadLen - recv.readable_length() > (reportLen - 1)) {
                    iret = -27;
                    return iret;
                }

                //指针复位到一条上报完整数据后
                long skipLen = reportLen - 1 - (backReadLen - recv.readable_length());
                recv.ReadData(null, (int) skipLen);
                //透传返回
                if (pTagReport != null)
                    OnInventoryPICCFound(pTagReport);
            }
        }

        LeftCnt[0] = (long) (wNLeft.getValue());

        return 0;
    }

    /**
     * Each object holds a back-reference to this reader. The PICC handler registers on its
     * protocol layer, and the layer registers in m_L0RFID so that GetAPL and GetAPLByHardID find
     * it. This returns 0 even if either create call yields null.
     */
    @Override
    int AirProtocolLayerInit() {
        //ISO180006C
        M60_AIP_ISO180006C aplISO180006C = M60_AIP_ISO180006C.create();
        if (aplISO180006C != null) {
            aplISO180006C.m_reader = this;

            M60_PICC_ISO18000_6C picc = M60_PICC_ISO18000_6C.create();
            if (picc != null) {
                picc.m_apl = aplISO180006C;
                picc.m_reader = this;
                aplISO180006C.RegisterPicc(picc);
            }
            m_L0RFID.RegisterAPL(aplISO180006C);
        }
        return 0;
    }

    /**
     * Fills the parameter set PICC_Inventory uses when the caller passes null.
     */
    @Override
    int LowLevelInit() {
        //初始化缺省的盘存参数为ISO180006C的盘存参数
        SpecAIPInvenParamISO180006C iso180006cParam = SpecAIPInvenParamISO180006C.create();
        if (iso180006cParam != null) {
            iso180006cParam.m_enInventoryRead = false;		//是否合并读
            iso180006cParam.m_enSelectParam = false;		//不盘存指定类型的
            iso180006cParam.m_metaDataOption = 0;			//不需要附加的任何数据
            iso180006cParam.m_protoParam.m_Q = -1;			//软件自动算法
            iso180006cParam.m_protoParam.m_session = 0;
            iso180006cParam.m_protoParam.m_selType = 0;
            m_DefInvenParams.AddAirProtocol(iso180006cParam);
        }
        return 0;
    }

    /**
     * Sends the restore command with its one-byte argument and returns transceive's code. The
     * reply body is not read.
     */
    @Override
    public int LoadFactoryDefault() {
        m_syncLock.lock();

        int iret = 0;
        pbSnd.flush();
        pbRecv.flush();

        pbSnd.WriteData(M60_CMD_LOADDEFAULT);
        byte cfgAddr = (byte) 0xc0;
        pbSnd.WriteData(cfgAddr);

        //transceive data
        iret = transceive(M60_CMD_LOADDEFAULT, pbSnd, pbRecv, 1000, false);
        m_syncLock.unlock();
        return iret;
    }

    @Override
    public int GetAntennaInterfaceCount() {
        return MAX_SUPPORTED_ANTENNA;
    }

    /**
     * Sets the one antenna, 1 to MAX_SUPPORTED_ANTENNA, that single-tag accesses use.
     */
    @Override
    public int SetAcessAntenna(int AntennaID) {
        if (AntennaID < 1 || AntennaID > MAX_SUPPORTED_ANTENNA)
            return -3;
        // Clearing first keeps exactly one entry.
        mAccessAntennas.clear();
        mAccessAntennas.add((byte) AntennaID);
        return 0;
    }

    /*
     * 保留的接口部分
     */
    @Override
    public int OnlineCheck() {
        byte[] byVersion = new byte[2];    	//答复信息输出
        byte[] byProductType = new byte[3];	//产品型号
        byte[] bySerialnum = new byte[5];

        // The fields are computed even when the call fails. In that case the arrays are still
        // zero, so both fields become 0.
        int iret = CmdGetDeviceInfor(byVersion, byProductType, bySerialnum);
        // Big-endian. For example, version bytes {0x01,0x02} give 0x0102, and the three product
        // bytes form a 24-bit value.
        m_firmVer = ((byVersion[1] & 0xFF) | ((byVersion[0] << 8) & 0xff00));
        m_productType = (((byProductType[0] << 16) & 0x00ff0000) | ((byProductType[1] << 8) & 0x0000FF00) | (byProductType[2] & 0x000000ff));
        return iret;
    }

    @Override
    public int GetReaderInfor(StringBuffer buffer) {
        byte[] byVersion = new byte[2];    //答复信息输出
        byte[] byProductType = new byte[3];
        byte[] bySerialnum = new byte[5];

        int iret = CmdGetDeviceInfor(byVersion, byProductType, bySerialnum);
        if (iret != 0) {
            return iret;
        }

        String strFirmwareVersion = String.format("%02x.%02x", byVersion[0], byVersion[1]);
        String strProductType = String.format("%02X%02X%02X", byProductType[0], byProductType[1], byProductType[2]);
        String strSerial = String.format("%02X%02X%02X%02X%02X", bySerialnum[0], bySerialnum[1], bySerialnum[2], bySerialnum[3], bySerialnum[4]);
        String strInfo = String.format("%s:%s:%s", strFirmwareVersion, strProductType, strSerial);

        buffer.append(strInfo);
        return 0;
    }


    /*
     * 读取设备信息命令
     *
     * 发送参数:
     *		无
     * 返回参数:
     *		byVersion: 版本号
     *		byProductType: 产品型号信息
     *		bySerialnum: 序列号
     */
    @Override
    int CmdGetDeviceInfor(byte[] byVersion, byte[] byProductType, byte[] bySerialnum) {
        m_syncLock.lock();

        //send capdu
        pbSnd.flush();
        pbRecv.flush();

        //pack capdu
        pbSnd.WriteData(M60_CMD_GETDEVINFO);

        //transceive data
        int iret = transceive(M60_CMD_GETDEVINFO, pbSnd, pbRecv, 1000, false);
        if (iret != 0) {
            m_syncLock.unlock();
            return iret;
        }

        //解析
        if (pbRecv.readable_length() < 10) {
            iret = -12;
            m_syncLock.unlock();
            return iret;
        }

        pbRecv.ReadData(byVersion, 2);
        pbRecv.ReadData(byProductType, 3);
        pbRecv.ReadData(bySerialnum, 5);

        iret = 0;
        m_syncLock.unlock();
        return iret;
    }

    /**
     * mTranBuffer takes each raw recv chunk; mTranRecvBuf assembles one packet from those chunks.
     */
    private byte[] mTranBuffer = new byte[50 * 1024];
    private BufferPack mTranRecvBuf = new BufferPack(50 * 1024);
    /**
     * Sends snd, then reads packets until one echoes reqCmd or the timeout expires (-5). A
     * matching packet is a 16-bit command, a status byte and a payload that is appended to recv. A
     * non-zero status is stored with SetLastReaderErrCode and returns -17.
     */
    public int transceive(char reqCmd, BufferPack snd, BufferPack recv, long timeout, boolean waitEndPacket) {
        UINT16 resp_cmd = new UINT16((char) 0);
        UINT8 resp_sta = new UINT8((byte) 0);
        mTranRecvBuf.flush();
        Arrays.fill(mTranBuffer, (byte) 0);

        m_LastReaderErrCode = 0;
        // Purging before sending keeps stale bytes from being taken as this command's reply.
        m_transport.ioctrol(CommTransport.IOCTRL_PURGECOMM);

        int iret = m_transport.send(snd.GetBuffer(), snd.getBufferLen(), 0);
        if (iret != 0)
            return iret;

        long curTime = System.currentTimeMillis();
        while (true) {
            // The timeout is checked only between recv calls, so one blocking recv can overrun it.
            if (System.currentTimeMillis() - curTime > timeout) {
                iret = -5;
                return iret;
            }

            // Each pass parses a fresh packet. A packet with the wrong command is discarded whole.
            mTranRecvBuf.flush();

            //get blocked packet
            iret = m_transport.recv(mTranBuffer, mTranBuffer.length, 0);
            //receive buffer full: keep appending until the rest of the packet arrives
            while (iret == -12) {
                mTranRecvBuf.WriteData(mTranBuffer, 0, mTranBuffer.length);
                iret = m_transport.recv(mTranBuffer, mTranBuffer.length, 0);
            }
            // A recv of 0 adds nothing and the loop retries until the timeout.
            if (iret > 0) {
                mTranRecvBuf.WriteData(mTranBuffer, 0, iret);
            } else if (iret < 0) {
                return iret;
            }

            //parse and return
            if (mTranRecvBuf.readable_length() >= 3) {
                mTranRecvBuf.ReadData(resp_cmd);
                mTranRecvBuf.ReadData(resp_sta);
                if (resp_cmd.getValue() != reqCmd) { //Omit unknow packets
                    continue;
                }

                // The payload is everything after the 3-byte header of the buffer, which is valid
                // because the buffer was flushed at the start of this packet.
                recv.WriteData(mTranRecvBuf.GetBuffer(), 3, mTranRecvBuf.getBufferLen() - 3);
                // When waitEndPacket is true, packets with a payload accumulate in recv, and only
                // an empty-payload packet ends the wait.
                if (waitEndPacket == true && mTranRecvBuf.readable_length() > 0) {
                    continue;
                }

                if (resp_sta.getValue() != 0) {
                    SetLastReaderErrCode(resp_sta.getValue());
                    iret = -17;
                    return iret;
                }

                return 0;
            }
        }
    }
}
