/*
 * Describes one stored media item, either a snapshot or a recording, taken from a camera. The item
 * is either loaded from a database cursor row or prepared fresh through one of the two Setup
 * methods. Those methods copy the camera's ID and name, reset the IDs and status, and stamp the
 * current time as a formatted string. ISSnapshot and ISRecord combine the type with a nonzero
 * mdId, so a freshly prepared item answers false to both.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BeanMediaRec implements Serializable {

	/**
	 * Values held in status: RUN after setup, OK once finished.
	 */
	public static final int REC_DOWNLOAD_RUN  =    0;
	public static final int REC_DOWNLOAD_OK   =    1;

	public static final int REC_TYPE_SNAPSHOT =    0;
	public static final int REC_TYPE_RECORD   =    1;
	public static final int REC_TYPE_SDDOWNLOAD =  2;

	/**
	 * Values held in mediaFormat; the two Setup methods use JPG and ASF only.
	 */
	public static final int MEDIA_TYPE_JPG = 0;
	public static final int MEDIA_TYPE_ASF = 0x01;
	public static final int MEDIA_TYPE_MP4 = 0x02;

	private int status = 0;    //1:download ok
	private int mdId = 0;
	private int camId = 0;
	private String camName = "";
	private String mediaPath = "";
	private String mediaTime = "";
	private int mediaType = 0;   //0:snapshot  1:record
	private int mediaFormat = 0; //0:jpg  1:asf;
	private int phId = 0;        //picHistroy id
	private int sevId = 0;       //Server ID

	/**
	 * Default-locale date-time formatter used by setMediaTimeNow. Because it is locale-dependent,
	 * the stored time text differs between devices.
	 */
	private SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();

	public BeanMediaRec()
	{}

	/**
	 * Expects the cursor on a valid row whose query returns all ten named columns. All fields are
	 * replaced with the row's values.
	 */
	public static BeanMediaRec ReadMediaRecFromDB(Cursor cur){
		BeanMediaRec rec = new BeanMediaRec();

		rec.setMDID(cur.getInt(cur.getColumnIndex("mdid")));
		rec.setCamID(cur.getInt(cur.getColumnIndex("camid")));
		rec.setCamName(cur.getString(cur.getColumnIndex("cam_name")));
		rec.setMediaPath(cur.getString(cur.getColumnIndex("rec_path")));
		rec.setMediaTime(cur.getString(cur.getColumnIndex("rec_time")));
		rec.setMediaType(cur.getInt(cur.getColumnIndex("rec_type")));
		rec.setMediaFormat(cur.getInt(cur.getColumnIndex("format_type")));
		rec.setStatus(cur.getInt(cur.getColumnIndex("rec_status")));
		rec.setPHID(cur.getInt(cur.getColumnIndex("rec_phid")));
		rec.setSevID(cur.getInt(cur.getColumnIndex("rec_sevid")));

		return rec;
	}

	/**
	 * Returns true only when mdId is nonzero, so a record just built by a Setup method (mdId 0)
	 * never counts until setMDID or a database read assigns an ID.
	 */
	public boolean ISSnapshot()
	{
		if (mdId != 0 && mediaType == REC_TYPE_SNAPSHOT)
			return true;
		return false;
	}

	public boolean ISRecord()
	{
		if (mdId != 0 && mediaType == REC_TYPE_RECORD)
			return true;
		return false;
	}

	/**
	 * Resets the item to an unsaved recording: mdId, phId and sevId go to 0, status to RUN, and
	 * the time to now. The camera must be non-null, since its getters are called.
	 */
	public void SetupNewRecordAsf(String strRecFile, BeanCam cam)
	{
		mdId  = 0;
		camId = cam.getID();
		camName = cam.getName();

		mediaFormat = MEDIA_TYPE_ASF;
		mediaPath = strRecFile;
		status = REC_DOWNLOAD_RUN;
		mediaType = REC_TYPE_RECORD;
		phId = 0;
		sevId = 0;
		setMediaTimeNow();
	}

	/**
	 * Same reset as the recording setup, but with snapshot type and JPG format.
	 */
	public void SetupNewImageSnapshotJPG(String strJPGFile, BeanCam cam)
	{
		mdId  = 0;
		camId = cam.getID();
		camName = cam.getName();

		mediaFormat = MEDIA_TYPE_JPG;
		mediaPath = strJPGFile;
		status = REC_DOWNLOAD_RUN;
		mediaType = REC_TYPE_SNAPSHOT;
		phId = 0;
		sevId = 0;
		setMediaTimeNow();
	}

	public int getCamID() {
		return camId;
	}

	public String getCamName() {
		return camName;
	}

	public int getMDID() {
		return mdId;
	}

	public int getMediaFormat() {
		return mediaFormat;
	}

	public String getMediaPath() {
		return mediaPath;
	}

	public String getMediaTime() {
		return mediaTime;
	}

	public int getMediaType() {
		return mediaType;
	}
	public int getPHID() {
		return phId;
	}

	public int getSevID() {
		return sevId;
	}

	public int getStatus() {
		return status;
	}

	public void setCamID(int camID) {
		this.camId = camID;
	}

	public void setCamName(String camName) {
		this.camName = camName;
	}

	public void setMDID(int mdID) {
		this.mdId = mdID;
	}

	public void setMediaFormat(int mediaFormat) {
		this.mediaFormat = mediaFormat;
	}

	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public void setMediaTime(String mediaTime) {
		this.mediaTime = mediaTime;
	}

	public void setMediaTimeNow() {
		this.mediaTime = dateFormat.format(new Date());
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setPHID(int picHistroyID) {
		this.phId = picHistroyID;
	}

	public void setSevID(int sevID) {
		this.sevId = sevID;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
