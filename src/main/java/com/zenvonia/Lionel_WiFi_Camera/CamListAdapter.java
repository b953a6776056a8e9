/*
 * Keeps no list of its own: count and items are read from AppContextHolder's shared devices list
 * on every call, so a notify after that list changes is enough to redraw. Rows are recycled
 * through convertView. Every bind replaces the row's handlers, so they act on the row's current
 * device. The public listener is set by the owner after construction and may stay null; then the
 * buttons do nothing and the PIR toggle returns false.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.EsnCheckBox;
import com.zenvonia.p2pComm.P2PCamDevice;

/**
 * One row per device of AppContextHolder: thumbnail, name, status, PIR switch, action and menu
 * buttons. The buttons hand the row's device to the listener.
 */
public class CamListAdapter extends BaseAdapter {
    /**
     * The row buttons ignore the boolean results; only onCameraToggle's result is passed back to
     * the check box.
     */
    public interface CamItemListener {
        boolean onCameraSelected(P2PCamDevice camera);
        boolean onCameraToggle(P2PCamDevice camera);
        boolean onCameraAction(P2PCamDevice camera);
    }

    public CamItemListener listener = null;
    private final LayoutInflater inflater;

    public CamListAdapter(Context context, CamListActivity activity) {
        // The inflater is taken from the activity.
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public int getCount() {
        return AppContextHolder.getInstance().devices.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position past the end instead of throwing; with 3 devices, for
        // example, position 3 gives null.
        if (position < 0 || position >= getCount())
            return null;
        return AppContextHolder.getInstance().devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row and not the device when devices
        // are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every view and handler in it is overwritten below, so
        // nothing from its previous device remains.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.item_cam, parent, false);
        final P2PCamDevice dev = (P2PCamDevice) getItem(position);
        ImageView snap = (ImageView) row.findViewById(R.id.imgSnap);
        // Until a snapshot exists the launcher icon is shown, which also replaces a picture left
        // by the row's previous device.
        if (dev.getSnapshot() != null)
            snap.setImageBitmap(dev.getSnapshot());
        else
            snap.setImageResource(R.drawable.ic_launcher);
        ((TextView) row.findViewById(R.id.tvName)).setText(dev.getName());
        ((TextView) row.findViewById(R.id.tvStatus)).setText(dev.getDisplayStatus());
        EsnCheckBox pir = (EsnCheckBox) row.findViewById(R.id.chkPir);
        pir.setChecked(dev.isPIRAlarmEnabled());
        // A new toggle listener is set on every bind, so a recycled box acts on the row's current
        // device and not on the first one it showed.
        pir.listener = new EsnCheckBox.OnToggleListener() {
            @Override
            public boolean onToggle(EsnCheckBox box) {
                // With no listener set, res is false, and the box is then reset to the device's
                // state.
                boolean res = listener != null && listener.onCameraToggle(dev);
                // The switch shows the device's state, so a toggle that was not applied flips back
                box.setChecked(dev.isPIRAlarmEnabled());
                return res;
            }
        };
        row.findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCameraAction(dev);
            }
        });
        row.findViewById(R.id.btnMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCameraSelected(dev);
            }
        });
        return row;
    }
}
