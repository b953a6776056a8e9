/*
 * Tiles are bound by index: WIN_IDS[i] is the tile's view and WIN_KEYS[i] is its setting, so both
 * arrays need the same length and order. Each tile joins AppContextHolder.liveViews so that frames
 * reach it. The activity is every tile's listener: add plays the bound camera or asks for one,
 * info reassigns it, double click stops it and single click highlights it.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.LayCamShow;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Four camera tiles. The UID shown in each is kept in the settings camwin4_1 to camwin4_4 ("" for
 * none) and restored when the screen opens. Leaving stops every tile.
 */
public class CamShow4Activity extends Activity implements LayCamShow.OnLayCamListener
{
    /**
     * Index i pairs with WIN_IDS[i], and setTileCamera relies on this pairing to find a tile's
     * setting.
     */
    static final String[] WIN_KEYS = {BeanSysCfg.SYSKEY_WIN4_1, BeanSysCfg.SYSKEY_WIN4_2,
            BeanSysCfg.SYSKEY_WIN4_3, BeanSysCfg.SYSKEY_WIN4_4};
    static final int[] WIN_IDS = {R.id.layWin1, R.id.layWin2, R.id.layWin3, R.id.layWin4};

    /**
     * Sized from WIN_IDS, filled in onCreate and read by every handler afterwards.
     */
    LayCamShow[] tiles = new LayCamShow[WIN_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_show4);

        AppDatabase db = AppDatabase.getInstance(this);
        for(int i = 0; i < tiles.length; ++i)
        {
            tiles[i] = (LayCamShow)findViewById(WIN_IDS[i]);
            tiles[i].listener = this;
            // A tile stored as "" gets setCamera(""), the same value the picker uses for none.
            tiles[i].setCamera(db.getSysCfg(WIN_KEYS[i]).m_strValue);
            AppContextHolder.getInstance().liveViews.add(tiles[i]);
        }
    }

    @Override
    protected void onPause()
    {
        // isFinishing separates leaving from a plain pause, such as another screen opening on top,
        // so a covered screen keeps its streams.
        if(isFinishing())
        {
            for(LayCamShow tile : tiles)
                tile.stopPlayback();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        for(LayCamShow tile : tiles)
            AppContextHolder.getInstance().liveViews.remove(tile);
        super.onDestroy();
    }

    /**
     * Shows the cameras by name, with a "none" entry first when withNone is set; the one picked
     * goes into the tile and its setting.
     */
    void selectCamera(final LayCamShow tile, boolean withNone)
    {
        // uids and names are filled in parallel, so dialog item which maps to uids.get(which).
        // With withNone set, index 0 is "" and camera k sits at k+1.
        final List<String> uids = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        if(withNone)
        {
            uids.add("");
            names.add(getString(R.string.str_NoCamera));
        }
        // Plugs (type 4) and lights (type 5) have no video.
        for(P2PCamDevice dev : AppContextHolder.getInstance().devices)
        {
            if(!dev.isPlug() && !dev.isLight())
            {
                uids.add(dev.getUid());
                names.add(dev.getName());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.str_SelCamera));
        // toArray with a presized array gives the String[] that setItems takes.
        builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                setTileCamera(tile, uids.get(which));
            }
        });
        builder.create().show();
    }

    void setTileCamera(LayCamShow tile, String uid)
    {
        tile.setCamera(uid);
        // The tile is matched by identity to find its index; the third tile, for example, saves
        // under WIN_KEYS[2].
        for(int i = 0; i < tiles.length; ++i)
        {
            if(tiles[i] == tile)
            {
                // The stored row is changed and saved back, so the next onCreate restores this UID
                // for the tile.
                BeanSysCfg cfg = AppDatabase.getInstance(this).getSysCfg(WIN_KEYS[i]);
                cfg.m_strValue = uid;
                AppDatabase.getInstance(this).saveSysCfg(cfg);
            }
        }
    }

    @Override
    public boolean onAddClick(LayCamShow layCamShow)
    {
        // An unbound tile asks for a camera without the none entry, since there is nothing to
        // clear; a bound tile starts playing.
        if(layCamShow.camera == null)
            selectCamera(layCamShow, false);
        else
            layCamShow.startPlayback(true);
        return true;
    }

    @Override
    public boolean onInfoClick(LayCamShow layCamShow)
    {
        // Info always offers none, so a tile can be cleared; picking none stores "" for it.
        selectCamera(layCamShow, true);
        return true;
    }

    @Override
    public boolean onDoubleClick(LayCamShow layCamShow)
    {
        layCamShow.stopPlayback();
        // Shows the play button again, which startPlayback hid.
        layCamShow.updateView();
        return true;
    }

    @Override
    public boolean onSingleClick(LayCamShow layCamShow)
    {
        // Afterwards exactly one tile is highlighted: the clicked one is on and the other three
        // are off.
        for(LayCamShow tile : tiles)
            tile.setHighlighted(tile == layCamShow);
        return true;
    }
}
