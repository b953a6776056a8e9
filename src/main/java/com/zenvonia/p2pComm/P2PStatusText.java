package com.zenvonia.p2pComm;

import android.content.Context;

import com.zenvonia.Lionel_WiFi_Camera.R;

/**
 * Texts for the P2P layer's device status, last error and link mode. Status: 0 idle, 1
 * connecting, 2 offline, 3 failed, 4 online. Last error: 0 none, 1 device offline, 2 wrong
 * password, 3 timeout, 4 connection error. Link mode: 1 P2P, 2 relay.
 */
public class P2PStatusText {
    public static Context service = null;

    static String text(int id) {
        // Until a Context is set, every text is an empty string rather than an error.
        return service == null ? "" : service.getString(id);
    }

    public static String getStatusText(int status) {
        switch (status) {
            case 0: return text(R.string.str_sts_Idle);
            case 1: return text(R.string.str_sts_Connecting);
            case 4: return text(R.string.str_sts_Online);
            // Status 2, status 3 and unknown values all read as offline.
            default: return text(R.string.str_sts_Offline);
        }
    }

    public static String getErrorText(int err) {
        switch (err) {
            case 0: return "";
            case 1: return text(R.string.stralm_CameraOffLine);
            case 2: return text(R.string.stralm_PwdError);
            case 3: return text(R.string.stralm_network_timeout);
            // Error 4 and unknown codes read as a connection error.
            default: return text(R.string.str_err_Connect);
        }
    }

    public static String getLinkModeText(int mode) {
        // Any mode other than 2 reads as P2P.
        return text(mode == 2 ? R.string.str_link_Relay : R.string.str_link_P2P);
    }
}
