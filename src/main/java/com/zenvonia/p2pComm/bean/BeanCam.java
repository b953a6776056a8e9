/*
 * Holds one paired device's settings: a row-mapped record with ID, name, UID, credentials, type,
 * image path, params and a status bit field. ReadCamFromDB fills one from a database cursor row.
 * The static helpers sort devices by the prefix of their UID string, into an LED, a plug or the
 * default camera type. Two status bits are read and written through dedicated helpers. Each helper
 * changes only its own bit, so a status value loaded through setStatus keeps any other bits
 * untouched.
 */
package com.zenvonia.p2pComm.bean;

import android.database.Cursor;

import java.io.Serializable;

public class BeanCam implements Serializable {
    /**
     * Device type codes stored in camType; the UID helpers below only ever produce LIGHT, POWERSW
     * or CAMERA.
     */
    public static final int DEVTYPE_CAMERA 	   = 0;
    public static final int DEVTYPE_MAPP   	   = 1;
    public static final int DEVTYPE_SENSOR = 2;
    public static final int DEVTYPE_GAS    	   = 3;
    public static final int DEVTYPE_POWERSW	   = 4;
    public static final int DEVTYPE_LIGHT	   = 5;

    /**
     * Bit flags OR-ed into status. The push bit is inverted: when it is set, push is off. For
     * example, 0x0101 means push is disabled and the name needs updating.
     */
    public static final int CAMSTU_PUSHDIABLED 		 = 0x0001;
    public static final int CAMSTU_NEEDUPDATECAMNAME = 0x0100;
    public static final boolean DEV_SHOW_SENEOR = false;

    public static final String DEFULT_CAM_USER = "";
    public static final String DEFULT_CAM_PWD  = "8888";

    public BeanCam()
    {
    }

    private int camId = 0;
    private String camName = "Cam";
    private String uid = "";
    private String user = "";
    private String pwd = "8888";
    private int camType = 0;
    private int status = 0;
    private String imagePath = "";
    private String params = "";

    /**
     * Setting the bit disables push and clearing it enables push; only bit 0x0001 changes. For
     * example, status 0x0101 with true becomes 0x0100.
     */
    public void SetDevicePushEnabled(boolean bEnable)
    {
        if (!bEnable)
            status |= CAMSTU_PUSHDIABLED;
        else
            status &= ~CAMSTU_PUSHDIABLED;
    }

    public boolean isDeviceEnablePush()
    {
        return (status & CAMSTU_PUSHDIABLED) == 0;
    }

    /**
     * The LED prefix is tested before the plug prefix, and any UID matching neither counts as a
     * camera.
     */
    public static int GetDevTypeByID(String strDevID) {
        if (isDevUIDLED(strDevID))
            return DEVTYPE_LIGHT;
        if (isDevUIDPlug(strDevID))
            return DEVTYPE_POWERSW;
        return DEVTYPE_CAMERA;
    }

    /**
     * Needs a non-null ID, because length() is called on it. The length must be at least 5 even
     * though only the first three chars are compared, so "LD2" alone yields false.
     */
    public static boolean isDevUIDLED(String strDevID) {
        if (strDevID.length() >= 5 && strDevID.charAt(0) == 'L' && strDevID.charAt(1) == 'D' && strDevID.charAt(2) == '2')
            return true;
        return false;
    }

    public static boolean isDevUIDPlug(String strDevID) {
        if (strDevID.length() >= 5 && strDevID.charAt(0) == 'P' && strDevID.charAt(1) == 'L' && strDevID.charAt(2) == '2')
            return true;
        return false;
    }

    /**
     * Sets only type and name on a fresh instance; the UID and every other field keep their
     * defaults.
     */
    public static BeanCam GetDefaultDevTypeByID(String strDevID) {
        BeanCam cam = new BeanCam();
        if (isDevUIDLED(strDevID))
        {
            cam.camType = DEVTYPE_LIGHT;
            cam.camName = "LED";
        }
        else if (isDevUIDPlug(strDevID))
        {
            cam.camType = DEVTYPE_POWERSW;
            cam.camName = "Plug";
        }
        return cam;
    }

    /**
     * The cursor must already sit on a row and the query must return all nine named columns. Every
     * field is overwritten with the row's values, including null strings where the column is NULL.
     */
    public static BeanCam ReadCamFromDB(Cursor cur){
        BeanCam cam = new BeanCam();
        cam.setID(cur.getInt(cur.getColumnIndex("camid")));
        cam.setName(cur.getString(cur.getColumnIndex("cam_name")));
        cam.setUID(cur.getString(cur.getColumnIndex("cam_uid")));
        cam.setUser(cur.getString(cur.getColumnIndex("cam_user")));
        cam.setPwd(cur.getString(cur.getColumnIndex("cam_pwd")));
        cam.setCamType(cur.getInt(cur.getColumnIndex("cam_type")));
        cam.setImagePath(cur.getString(cur.getColumnIndex("cam_imgpath")));
        cam.setParams(cur.getString(cur.getColumnIndex("cam_param")));
        cam.setStatus(cur.getInt(cur.getColumnIndex("cam_status")));
        return cam;
    }

    public int getCamType() {
        return camType;
    }
    public int getID() {
        return camId;
    }
    public String getImagePath() {
        return imagePath;
    }
    public String getName() {
        return camName;
    }
    public String getParams() {
        return params;
    }
    public String getPwd() {
        return pwd;
    }
    public int getStatus() {
        return status;
    }
    public String getUID() {
        return uid;
    }
    public String getUser() {
        return user;
    }
    public void setCamType(int camType) {
        this.camType = camType;
    }
    public void setID(int id) {
        this.camId = id;
    }
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
    public void setName(String name) {
        this.camName = name;
    }

    /**
     * Touches only bit 0x0100, leaving the push bit as it was.
     */
    public void setNeedUpdateCamName(boolean bUpdated)
    {
        if (bUpdated)
            status |= CAMSTU_NEEDUPDATECAMNAME;
        else
            status &= ~CAMSTU_NEEDUPDATECAMNAME;
    }

    public boolean isNeedUpdateCamName()
    {
        return (status & CAMSTU_NEEDUPDATECAMNAME) > 0;
    }

    public void setParams(String params) {
        this.params = params;
    }
    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public void setUID(String uid) {
        this.uid = uid;
    }
    public void setUser(String user) {
        this.user = user;
    }
}
