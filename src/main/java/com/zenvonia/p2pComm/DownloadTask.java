/*
 * Tracks one file being downloaded from a camera and keeps its database media record in step.
 * createRecord inserts a BeanMediaRec for a remote file, storing the remote path in camName and
 * the size in sevID, and the constructor reads both back. registerDownload hands the file to the
 * native nvcP2PComm layer, onEvent receives progress and completion, and deleteDownload removes
 * both the native entry and the record.
 */
package com.zenvonia.p2pComm;

import android.util.Log;

import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.ImagePathHelper;

public class DownloadTask {
    private P2PCamDevice device;
    private String fileName;
    private String mediaPath;
    /**
     * Volatile, like event, so reads from any thread see the values from the latest onEvent call.
     */
    private volatile int position;
    private int fileSize;
    /**
     * -2 means not yet registered and -1 means registered with no event seen; later values come
     * from onEvent, where 2 marks completion.
     */
    private volatile int event;
    private BeanMediaRec record;

    public DownloadTask(P2PCamDevice device, BeanMediaRec rec)
    {
        this.device = device;
        this.fileName = rec.getCamName();
        this.mediaPath = rec.getMediaPath();
        this.fileSize = rec.getSevID();
        this.position = 0;
        this.event = -2;
        this.record = rec;
    }

    public static BeanMediaRec createRecord(P2PCamDevice cam, P2PDataRecFileItem fileItem)
    {
        BeanMediaRec rec = new BeanMediaRec();
        rec.setCamID(cam.getId());
        rec.setCamName(fileItem.NamePath);
        rec.setMDID(0);
        rec.setMediaFormat(BeanMediaRec.MEDIA_TYPE_ASF);
        rec.setMediaType(BeanMediaRec.REC_TYPE_SDDOWNLOAD);
        rec.setMediaPath(new ImagePathHelper(AppContextHolder.context).getRecordFilePath(cam.getUid(), fileItem.NamePath));
        rec.setStatus(BeanMediaRec.REC_DOWNLOAD_RUN);
        rec.setSevID(fileItem.Size);
        rec.setPHID(0);
        rec.setMediaTime(BeanAlamRec.TransCTimeIntToTimeStr(fileItem.RecStart,false));
        // The record is first inserted with status REC_DOWNLOAD_RUN, then its MDID is set to the
        // id insertMediaRec returns, cast to int.
        rec.setMDID((int)AppDatabase.getInstance().insertMediaRec(rec));
        return rec;
    }

    public String getFileName()
    {
        return this.fileName;
    }

    public void onEvent(String fileName, int event, int position, int offset)
    {
        this.event = event;
        this.position = position;
        // Event 2 marks completion: the record is renamed to the camera's name, its size field
        // cleared and its status set to REC_DOWNLOAD_OK.
        if (this.event == 2) {
            // The log shows position plus offset, while the stored position is the value passed
            // in, without offset.
            Log.d("P2PCam", String.format("DownEvent %s Pos %d, Event:%d", getFileName(), position + offset, event));
            record.setCamName(device.getName());
            record.setPHID(0);
            record.setSevID(0);
            record.setStatus(BeanMediaRec.REC_DOWNLOAD_OK);
            AppDatabase.getInstance().updateMediaRec(record);
        }
    }

    public boolean matchesFileName(String fileName)
    {
        return this.fileName.equals(fileName);
    }

    public String getMediaPath()
    {
        return this.mediaPath;
    }

    public int getPosition() {
        return this.position;
    }

    public int getFileSize()
    {
        return this.fileSize;
    }

    public boolean registerDownload()
    {
        boolean bres= true;
        // The native layer is called only while event is -2 or lower. Once registered, the method
        // returns true without calling again. A nonzero native result returns false and leaves
        // event at -2, so a later call retries. Example: first call gets 0, event becomes -1,
        // true; the second call skips, true.
        if (this.event <= -2)
        {
            if (nvcP2PComm.addDownloadFile(this.device.handle, getFileName(), getMediaPath(), getPosition(), getFileSize()) == 0) {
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
        // Removes the native entry first, then deletes the database record by the MDID set in
        // createRecord.
        nvcP2PComm.delDownloadFile(this.device.handle, getFileName());
        AppDatabase.getInstance().deleteMediaRec(this.record.getMDID());
    }
}
