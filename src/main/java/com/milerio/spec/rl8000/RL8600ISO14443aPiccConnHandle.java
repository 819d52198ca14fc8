/*
 * ISO14443A connection handle for the RL8000 path. It adds the reader-assigned connection id that
 * picc_connect stores and picc_disconnect sends.
 */
package com.milerio.spec.rl8000;

import com.milerio.spec.L0_ISO14443A_PICC_HANDLE;

/**
 * RL8600 ISO14443A 卡片连接句柄
 */

public class RL8600ISO14443aPiccConnHandle extends L0_ISO14443A_PICC_HANDLE {
	
	public byte m_conn_id;
	
	public RL8600ISO14443aPiccConnHandle(){
		super();
		
		m_conn_id = 0;
	}

	public static RL8600ISO14443aPiccConnHandle Create(){
		return new RL8600ISO14443aPiccConnHandle();
	}
	
}
