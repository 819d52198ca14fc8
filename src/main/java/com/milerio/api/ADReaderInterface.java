/*
 * Wraps one ADReader behind integer-coded calls, building it from a connection string that
 * ConfigStrParser splits into named fields such as RDType, CommType and the per-transport
 * settings. RDR_Open must succeed before the instance methods are useful: it creates the reader,
 * initialises it, opens Bluetooth, network, serial, ZTEK or USB HID transport, then confirms the
 * device answers. Most instance methods pass through to m_reader and return -1 or -3 when no
 * reader exists; the RPAN calls work only when the reader is a DriverRPAN. Static helpers
 * enumerate paired Bluetooth devices, USB devices and serial ports, and drive M201 power and GPIO
 * lines.
 */
package com.milerio.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import cn.pda.serialport.SerialPort;

import com.milerio.reader.ADReader;
import com.milerio.reader.DriverRPAN;
import com.milerio.spec.SpecInvenParamSet;
import com.milerio.transport.SerialPortFinder;
import com.milerio.transport.Transport_Hid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class ADReaderInterface {
		
	/**
	 * Set by RDR_Open and cleared only by RDR_Close when the reader closes successfully.
	 */
	private ADReader m_reader =  null;
	/**
	 * True only after RDR_Open passes the online check; a failed open leaves it false.
	 */
	private boolean isOpen = false;
	
	public ADReader GetReader(){
		return m_reader;
	}


	//解析连接字符串，创建ADReader对象，并打开通信接口
	public int RDR_Open(String conStr)
	{
		String commTypeStr;
		int remotePort;
		int mAddr;
		int mBaund;

		// Return codes: -3 means a missing or unusable configuration field or an unsupported
		// transport, and -5 means the transport failed to open.
		ConfigStrParser m_cfg = new ConfigStrParser();
		if (!m_cfg.Parse(conStr)) {
			return -3;
		}
		

		StringBuffer readerStr = new StringBuffer();
		if (!m_cfg.ParseByName("RDType", readerStr)) {
			return -3;
		}	

		StringBuffer commType = new StringBuffer();
		if (!m_cfg.ParseByName("CommType", commType)) {
			return -3;
		}
		
		commTypeStr = commType.toString();

		//创建读写器对象    
		int iret = -1;
		// The reader is stored before initialisation, so after a failing Init the reader returned
		// by GetReader is still the new one while isOpen stays false.
		m_reader = ADReader.create(readerStr.toString(), commTypeStr);

		if (m_reader == null) {
			return -3;
		}
		// The M201 module is powered on before Init so the device can answer during
		// initialisation.
		if (m_reader.GetDeviceName()=="M201")//M201设备需先上电初始化
		{
			DEV_M201Init();
		}
		
	    //初始化
       iret = m_reader.Init();
       if (iret != 0) return iret;
	
       //设置通信口
		if (commTypeStr.equals("BLUETOOTH")) {
			StringBuffer addrStr = new StringBuffer();
			// An explicit Addr takes priority; Name is used only when Addr is absent.
			if (m_cfg.ParseByName("Addr", addrStr) == false) {
				StringBuffer nameBuffer = new StringBuffer();
				if (m_cfg.ParseByName("Name", nameBuffer) == false) {
					m_reader = null;
					return -3;
				}
				else{
					// Only bonded devices are searched and the first whose name matches wins; a
					// null list, meaning no adapter, gives the same -3 as no match.
					ArrayList<BluetoothCfg> m_blueList = GetPairBluetooth();
					boolean b_nameOk = false;
					//无蓝牙适配器时列表为空
					if (m_blueList != null) {
						for (BluetoothCfg bluetoolCfg : m_blueList) {
							if (bluetoolCfg.GetName().equals(nameBuffer.toString())) {
								b_nameOk = true;
								addrStr.append(bluetoolCfg.GetAddr());
								break;
							}
						}
					}
					if (b_nameOk == false) {
						m_reader = null;
						return -3;
					}
				}
			}
			if (m_reader.OpenBlueTooth(addrStr.toString()) != 0) {
				return -5;
			}
		}
		else if (commTypeStr.equals("NET")) {
			StringBuffer sRemoteIp = new StringBuffer();
			StringBuffer sRemotePort = new StringBuffer();
			if (!m_cfg.ParseByName("RemoteIp", sRemoteIp)) {
				return -3;
			}
			if (!m_cfg.ParseByName("RemotePort", sRemotePort)) {
				return -3;
			}
			// A non-numeric port throws NumberFormatException instead of returning -3.
			remotePort = Integer.parseInt(sRemotePort.toString());
			if (m_reader.OpenNet(sRemoteIp.toString(), remotePort) != 0) {
				return -5;
			}
		}
		else if (commTypeStr.equals("COM") || commTypeStr.equals("ZTEK")) {
			StringBuffer sPath = new StringBuffer();
			StringBuffer sBand = new StringBuffer();
			StringBuffer sFrame = new StringBuffer();
			StringBuffer sAddr = new StringBuffer();
			if (!m_cfg.ParseByName("ComPath", sPath)) {
				return -3;
			}
			if (!m_cfg.ParseByName("Baund", sBand)) {
				return -3;
			}
			if (!m_cfg.ParseByName("Frame", sFrame)) {
				return -3;
			}
			if (!m_cfg.ParseByName("Addr", sAddr)) {
				return -3;
			}
			mBaund = Integer.parseInt(sBand.toString());
			mAddr = Integer.parseInt(sAddr.toString());
			// Only the low byte is kept, so an Addr of 300 becomes 44 before the cast to byte.
			mAddr = mAddr & 0xFF;

			// ZTEK: ComPath is the FTDI device's index, 1 to the count Transport_Ztek.ListUsbDevice gave.
			if (commTypeStr.equals("ZTEK")) {
				if (m_reader.OpenZTEK(Integer.parseInt(sPath.toString()), mBaund, sFrame.toString(), (byte) mAddr) != 0)
					return -5;
			}
			else if (m_reader.OpenCom(sPath.toString(), mBaund, sFrame.toString(), (byte) mAddr) != 0) {
				return -5;
			}
		}
		else if (commTypeStr.equals("USB")) {
			StringBuffer usbDes = new StringBuffer();

			if (!m_cfg.ParseByName("Description", usbDes)) {
				// Description is optional, and an empty string is passed to OpenHid when it is
				// absent.
				usbDes.append("");
			}

			if (m_reader.OpenHid(usbDes.toString()) != 0) {
				return -5;
			}
		}
		else {
			return -3;
		}
       	
		//联机检查
		boolean b_online = false;
       // Up to five checks with a 20 ms pause after each failure, so a silent device costs about
       // 100 ms of sleeping before giving up.
       for (int j = 0; j < 5; j++) {
			iret = m_reader.OnlineCheck();
			if (iret == 0) {
				b_online = true;
				break;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
       	}
       if (!b_online) {
       	    // Closing releases the transport; the last OnlineCheck code is returned rather than a
       	    // fixed error.
       	    RDR_Close();
			return iret;
		}		

       isOpen=true;
		return iret;
	}

	//关闭设备
	public  int RDR_Close(){
		if(m_reader == null) 
		{
			isOpen=false;
			return 0;
		}
		// The M201 is powered off before Close, whether or not Close then succeeds.
		if (m_reader.GetDeviceName()=="M201")//M201关电
		{
			DEV_M201UnInit();
		}
		int iret =m_reader.Close();
		
		// On a failing Close the reader and open flag are kept, so the caller can retry.
		if(iret == 0)
		{
			m_reader = null;
		    isOpen=false;
		}
		return iret;
	}	


	//设备是否打开
	public boolean isReaderOpen()
	{
		return isOpen ;
	}	
	
	//读取读写器信息
	public int RDR_GetReaderInfor(StringBuffer buffer)
	{    
		// Requires a reader from a prior RDR_Open call.
		return m_reader.GetReaderInfor(buffer);
    }
	
	//设置时间
	public int RPAN_SetTime(int year,int month,int day,int hour,int min,int sec)
	{
		// Works only with a DriverRPAN reader; any other reader, or none, gives -3.
		if(m_reader  instanceof DriverRPAN)
       	{
       		DriverRPAN pr=(DriverRPAN)m_reader;
       		return pr.SetSysTime(year, month, day, hour, min, sec);
       	}
		return -3;	
	}


	//枚举配对蓝牙设备
	public static ArrayList<BluetoothCfg> GetPairBluetooth() {
		BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Returns null when the device has no Bluetooth adapter, and an empty list when nothing is
		// bonded.
		if (_bluetooth == null) return null;

		ArrayList<BluetoothCfg> _bluetoolList = new ArrayList<BluetoothCfg>();

		Set<BluetoothDevice> m_list = _bluetooth.getBondedDevices();

		for (BluetoothDevice bluetoothDevice : m_list) {
			BluetoothCfg m_cfg = new BluetoothCfg();
			m_cfg.SetName(bluetoothDevice.getName());
			m_cfg.SetAddr(bluetoothDevice.getAddress());
			_bluetoolList.add(m_cfg);
		}

		return _bluetoolList;
    }

	//----USB----
	public static int EnumerateUsb(Context context) {
		return Transport_Hid.ListUsbDevice(context);
	}

	public static String GetUsbDescription(int idx) {
		return Transport_Hid.GetUsbDescription(idx);
	}

	public static boolean  HasUsbPermission(String usbDes){
		return  Transport_Hid.hasUsbPermission(usbDes);
	}
    public static boolean RequestUsbPermission(String usbDes){
    	return  Transport_Hid.requestUsbPermission(usbDes);
    }

	//枚举串口设备
	public static String []GetSerialPortPath(){
		SerialPortFinder m_finder = new SerialPortFinder();
		return m_finder.getAllDevicesPath();
	}

   	//设置GPIO高电平
	public static void DEV_SetGPIOhigh(int gpio){
		SerialPort.setGPIOhigh(gpio);
	}

	//设置GPIO低电平
	public static void  DEV_SetGPIOlow(int gpio){
		SerialPort.setGPIOlow(gpio);
	}

    //创建盘点参数列表
	public static Object RDR_CreateInvenParamSpecList()
	{
		return SpecInvenParamSet.Create();
	}

    //盘点
	public int RDR_TagInventory(byte AIType, byte[] AntennaIDs, int mTimeout,Object InvenParamSpecList)
	{
		int iret =-1;
		if (m_reader == null) {
			return -3;
		}
		// ClearTDRManager runs before every PICC_Inventory call; the parameter list must be a
		// SpecInvenParamSet, for example from RDR_CreateInvenParamSpecList, or the cast throws.
		m_reader.ClearTDRManager();
		iret = m_reader.PICC_Inventory(AIType,AntennaIDs,mTimeout,  (SpecInvenParamSet)InvenParamSpecList);
		return iret;
	}
		  
	//获取盘点/查询数据
	public Object RDR_GetTagDataReport(byte seek)
	{
		if (m_reader == null) {
			// Without a reader the result is the boxed Integer -3, so callers must check its type
			// before use.
			return -3;
		}
		return m_reader.GetTagDataReport(seek);
	}

	//获取盘点/查询数量
	public int RDR_GetTagReportCount()
	{
		if (m_reader == null) {
			return -3;
		}
		return m_reader.GetTagReportCount();
	}

	//打开发射器
	public int RDR_OpenRFTransmitter(){
		if (m_reader == null) {
			return -3;
		}
		return m_reader.OpenRFTransmitter();
	}

	//关闭发射器
	public int RDR_CloseRFTransmitter(){
		if (m_reader == null) {
			// This guard returns -1, while RDR_OpenRFTransmitter returns -3 in the same case.
			return -1;
		}
		return m_reader.CloseRFTransmitter();
	}
	
	//获取扫描数据
	public int RPAN_GetRecord(byte flg)
	{
		int iret;
		if(m_reader  instanceof DriverRPAN)
       	{
       		DriverRPAN pr=(DriverRPAN)m_reader;
       		  iret = pr.CmdGetScanfReports(flg);
       	}
		else {
        	iret = -1;
	    	}
		return iret;
	}

	//解析扫描数据
	public byte [] RPAN_ParseRecord(Object hReport)
	{
		// Only an RpanReport is parsed; any other object gives null.
		if(hReport  instanceof RpanReport)
       	{
			DriverRPAN pr=(DriverRPAN)m_reader;
			return  pr.ParseIOReportData((RpanReport)hReport);
       	}
		else{
			return  null;
		}
	}

	//清空扫描缓冲区
	public int RPAN_ClearScanRecord()
	{
		if(m_reader  instanceof DriverRPAN)
       	{
       		DriverRPAN pr=(DriverRPAN)m_reader;
       		return pr.ClearScanRecord();
       	}
		else{
			return -1;
		}
	}
    
	//重置通信立即退出
	public int RDR_ResetCommuImmeTimeout()
	{
		if(m_reader == null){
			return -1; 
		}
		// Cleared by this call and set by RDR_SetCommuImmeTimeout; the flag lives on the reader
		// and is lost when it is closed.
		m_reader.m_trancQuickExit=false;
		return 0;
	}


	//设置通信立即退出
	public int RDR_SetCommuImmeTimeout(){
		if(m_reader == null){
			return -1; 
		}
		m_reader.m_trancQuickExit=true;
		return 0;
	}

	//设置功率
	public int RDR_SetRFPower(byte index){
		if(m_reader == null){
			return -1; 
		}
		// Power indexes 1 to 6 are accepted; anything else returns 4 without reaching the reader.
		if(index<1||index>6){
			return 4;
		}
		return m_reader.SetRFPower(index);
	}
    //读取功率
	public int RDR_GetRFPower(Byte index){ 
		if(m_reader == null){
			return -1; 
		} 
	    return	m_reader.GetRFPower( index); 
	}

	//恢复出厂设置
	public int RDR_LoadFactoryDefault(){ 
		// Requires a reader from a prior RDR_Open call.
		return m_reader.LoadFactoryDefault(); 
	}

	//模块上电初始化
	public static  void DEV_M201Init(){		
		try {

			SerialPort m_port = null;
			// The port is opened only to check that the device is present, and it is closed again
			// after power-up.
			m_port = new SerialPort(13, 38400, 0);
			if (!m_port.IsDevOK()) return;

			// Power is switched on before GPIO 143 is raised; DEV_M201UnInit undoes these steps in
			// reverse order.
			SerialPort.rfidPoweron();
			SerialPort.setGPIOhigh(143);
			m_port.close(13);
		} catch (SecurityException e) {
			// Exceptions are printed and swallowed, so RDR_Open continues to Init even if power-up
			// failed.
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	  }
	//模块关闭
	public static  void DEV_M201UnInit(){		
		SerialPort.setGPIOlow(143);
		SerialPort.rfidPoweroff();
	  }

	
	//获取上一次的读写器错误码
	public int RDR_GetReaderLastReturnError()
	{
		if(m_reader == null) return  -1;
		return   m_reader.GetLastReaderErrCode();
	}


	//获取溢出时间
	public int RDR_GetOverflowTime(Integer mTime)
	{
		if(m_reader == null) return -1;
		return  m_reader.GetOverflowTime( mTime);
	}


	//设置溢出时间
    public int RDR_SetOverflowTime(int mTime)
	{
		if(m_reader == null)return -1;
		// Values from 0 to 255 are accepted; anything else returns -3 without contacting the
		// reader.
		if( mTime<0||mTime>255)return -3;
		return  m_reader.SetOverflowTime(mTime);
	}
}
