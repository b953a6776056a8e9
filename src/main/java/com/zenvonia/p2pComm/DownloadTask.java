package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.ImagePathHelper;

/**
 * Tracks one file download from a camera and keeps its media database record in step.
 */
public class DownloadTask {
    private P2PCamDevice session;
    private String camName;
    private String mediaPath;
    private volatile int position;
    private int sevId;
    private volatile int event;
    private BeanMediaRec record;

    public DownloadTask(P2PCamDevice session, BeanMediaRec rec)
    {
        this.session = session;
        this.camName = rec.getCamName();
        this.mediaPath = rec.getMediaPath();
        this.sevId = rec.getSevID();
        this.position = 0;
        // Event -2 means not yet registered; registerDownload moves it to -1 once the native call
        // accepts it.
        this.event = -2;
        this.record = rec;
    }

    public static BeanMediaRec createRecord(P2PCamDevice cam, P2PDataRecFileItem prf)
    {
        ImagePathHelper hlp = new ImagePathHelper(AppContextHolder.context);
        BeanMediaRec rec = new BeanMediaRec();
        rec.setCamID(cam.getId());
        rec.setCamName(prf.NamePath);
        rec.setMDID(0);
        rec.setMediaFormat(1);
        rec.setMediaType(2);
        rec.setMediaPath(hlp.getRecordFilePath(cam.getUid(), prf.NamePath));
        rec.setStatus(0);
        // The file size is stored in the SevID field and passed to the native download as the size
        // argument.
        rec.setSevID(prf.Size);
        rec.setPHID(0);
        rec.setMediaTime(BeanAlamRec.TransCTimeIntToTimeStr(prf.RecStart,false));
        // The insert's returned id becomes MDID, which deleteDownload later uses to remove the
        // row.
        rec.setMDID((int)AppDatabase.getInstance().insertMediaRec(rec));
        return rec;
    }

    public String getCamName()
    {
        return this.camName;
    }

    public void onEvent(String did, int event, int position, int offset)
    {
        this.event = event;
        this.position = position;
        // Event 2 marks completion: the record is renamed to the camera's name, its size field
        // cleared and its status set to 1.
        if (this.event == 2) {
            Log.d("P2PCam", String.format("DownEvent %s Pos %d, Event:%d", new Object[]{  getCamName(), Integer.valueOf(position + offset), Integer.valueOf(event) }));
            record.setCamName(session.getName());
            record.setPHID(0);
            record.setSevID(0);
            record.setStatus(1);
            AppDatabase.getInstance().updateMediaRec(record);
        }
    }

    public boolean matchesCamName(String camName)
    {
        return this.camName.equals(camName);
    }

    public String getMediaPath()
    {
        return this.mediaPath;
    }

    public int getPosition() {
        return this.position;
    }

    public int getSevId()
    {
        return this.sevId;
    }

    /**
     * Registers with the native layer only once; later calls return true without calling it again.
     */
    public boolean registerDownload()
    {
        boolean bres= true;
        if (this.event <= -2)
        {
            // A non-zero native result leaves event at -2, so a later call retries.
            if (nvcP2PComm.addDownloadFile(this.session.handle, getCamName(), getMediaPath(), getPosition(), getSevId()) == 0) {
                this.event = -1;
            }
            else{
                bres = false;
            }
        }
        return bres;
    }

    public void deleteDownload()
    {
        nvcP2PComm.delDownloadFile(this.session.handle, getCamName());
        AppDatabase.getInstance().deleteMediaRec(this.record.getMDID());
    }
}
