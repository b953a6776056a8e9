/*
 * Holds one key/value row of system configuration, where the keys are the string constants
 * declared here. The keys cover the four split-view slots, whether the sound bar is hidden, and
 * the H264 decoder choice, which is stored as the value "H" or "S". ReadSysConfigFromDB builds one
 * from the current cursor row and logs it.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;
import android.util.Log;

import java.io.Serializable;

public class BeanSysCfg implements Serializable {
	public static final String SYSKEY_WIN4_1 = "camwin4_1";
	public static final String SYSKEY_WIN4_2 = "camwin4_2";
	public static final String SYSKEY_WIN4_3 = "camwin4_3";
	public static final String SYSKEY_WIN4_4 = "camwin4_4";
	public static final String SYSKEY_SOUNDBAR_HIDE = "sndbar_hide";
	public static final String SYSKEY_DECORDER_TYPE = "h264dec_type";
	public static final String SYSKEY_DECORDER_TYPE_HARDWARE = "H";
	public static final String SYSKEY_DECORDER_TYPE_SOFTWARE = "S";

	public int m_nCfgID = 0;
	public String m_strKey   = "";
	public String m_strValue = "";
	public BeanSysCfg()
	{}

	/**
	 * The cursor must be on a row containing cfgid, cfg_key and cfg_value; the public fields are
	 * assigned directly.
	 */
	public static BeanSysCfg ReadSysConfigFromDB(Cursor cur){
		BeanSysCfg cfg = new BeanSysCfg();
		cfg.m_nCfgID    = cur.getInt(cur.getColumnIndex("cfgid"));
		cfg.m_strKey   = cur.getString(cur.getColumnIndex("cfg_key"));
		cfg.m_strValue = cur.getString(cur.getColumnIndex("cfg_value"));

		Log.d("BeanSysCfg", String.format("Load Win4 %d - %s - %s", cfg.m_nCfgID, cfg.m_strKey, cfg.m_strValue));
		return cfg;
	}
}
