/*
 * Shows the list of registered devices and sends taps on them to the right screen or dialog. Plugs
 * and lights open their own activities, and cameras are connected over relay and opened for live
 * view. An offline device whose status is the password-error text gets a password prompt. Other
 * threads push updates through the send methods, which post messages to a Handler so the list
 * refresh and snapshot saving run on the thread that created it. The static instance is set at the
 * end of onCreate and cleared in onDestroy, and selectedCam carries the chosen device from a click
 * or long click into the menus, dialogs and onActivityResult.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.bean.BeanCam;
import com.zenvonia.p2pComm.bean.BeanSysCfg;
import com.zenvonia.p2pComm.tools.AppDatabase;
import com.zenvonia.p2pComm.tools.ImagePathHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class CamListActivity extends Activity implements View.OnClickListener, CamListAdapter.CamItemListener
{
    /**
     * Created in onCreate before initViews, which attaches it to the list and registers this
     * activity as its item listener.
     */
    private CamListAdapter adapter;
    /**
     * Kept and reused so that a new message replaces the text of the visible toast instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;

    private ImageButton addButton = null;
    private ImageButton sehButton = null;
    private ImageButton win4Button = null;
    private ImageView logoView = null;
    private TextView titleView = null;
    /**
     * Tap counter and time of the last tap for the title gesture in onClick; both return to 0
     * after the gesture fires.
     */
    private int titleClickCount = 0;
    private long lastTitleClickTime = 0;


    private ListView listView = null;
    /**
     * Set by item click, long click and onCameraSelected, and cleared after a delete. openCamera,
     * openPwdSettings and openCamConfig read it directly, so it must be set before they run.
     */
    private P2PCamDevice selectedCam = null;

    /**
     * Counts logo taps with no time limit; it is reset only when the third tap fires the toggle.
     */
    private int logoClickCount = 0;

    /**
     * Also used as the Context for toasts and dialog inflation, so those calls work only between
     * onCreate and onDestroy.
     */
    private static CamListActivity instance = null;
    public static CamListActivity getInstance()
    {
        return instance;
    }

    /**
     * Posts a refresh message carrying the device id in arg1 and 0 in arg2.
     */
    public  void sendCameraUpdate(int  nCamId)
    {
        P2PCamDevice dev = AppContextHolder.getInstance().getCamById(nCamId);
        // Only plugs (type 4) trigger a refresh here. Unknown ids and other types are dropped
        // quietly.
        if(dev == null || !dev.isPlug())
            return;

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = null;
        msg.arg1 = nCamId;
        msg.arg2 = 0;
        handler.sendMessage(msg);
    }
    /**
     * Same refresh message as sendCameraUpdate but with no device check; the handler does not read
     * the position in arg2.
     */
    public  void sendUpdate(int  nCamId, int nPostion)
    {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = null;
        msg.arg1 = nCamId;
        msg.arg2 = nPostion;
        handler.sendMessage(msg);
    }

    /**
     * The payload bytes travel in obj to saveSnapshot. The handler does not read the payload type
     * in arg2, so every what=2 message is saved as a snapshot.
     */
    public void sendPayload(int nCamId, int nPayloadType, byte [] payLoadData)
    {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = payLoadData;
        msg.arg1 = nCamId;
        msg.arg2 = nPayloadType;
        handler.sendMessage(msg);
    }

    /**
     * Message.obtain returns a message with arg1 set to 0, so the handler calls
     * PlugMacinActivity.refreshCam(0). The device in obj is not read by the handler. refreshList
     * uses a delay of 0, which sends at once rather than through the delayed queue.
     */
    public void sendCameraMessage(int nMillis, P2PCamDevice cameraDevice)
    {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = cameraDevice;

        if(nMillis == 0)
        {
            handler.sendMessage(msg);
        }
        else
        {
            handler.sendMessageDelayed(msg, nMillis);
        }
    }

    /**
     * Created in onCreate; saveSnapshot and the no-card warning both depend on it.
     */
    private ImagePathHelper fileHelper = null;
    /**
     * Runs from the handler for what=2. It returns without a change when there is no SD card or
     * the id in arg1 matches no device. Otherwise it writes the bytes under a file name built from
     * the device uid, reloads the device image from that file and redraws the list. obj must hold
     * a non-null byte array because its length is read.
     */
    public void saveSnapshot(Message msg)
    {
        if(!fileHelper.hasSdCard())
            return;

        P2PCamDevice dev = AppContextHolder.getInstance().getCamById(msg.arg1);
        if(dev == null)
            return ;

        String strImageFileName = fileHelper.getSnapshotFileName(dev.getUid());
        byte[] data = (byte[])msg.obj;

        fileHelper.saveImageFile(strImageFileName, data, data.length, null, true);
        dev.loadSnapshot(strImageFileName);

        adapter.notifyDataSetChanged();
    }

    void showToast(String strMsg)
    {
        if(toast == null)
            toast = Toast.makeText(instance, strMsg, Toast.LENGTH_SHORT);
        else
            toast.setText(strMsg);

        toast.show();
    }

    /**
     * Static so that queued messages do not hold the activity through an implicit outer-class
     * reference.
     */
    private   static class  MessageHandler extends Handler
    {
        WeakReference<CamListActivity> activityWeakReference;

        MessageHandler(CamListActivity activity)
        {
            activityWeakReference = new WeakReference<CamListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets the activity be collected while messages are still queued;
            // those messages are then dropped.
            CamListActivity activity = activityWeakReference.get();
            if (activity == null)
                return;
            // Code 1 redraws the list and code 2 saves a snapshot; any other code is ignored.
            switch (msg.what)
            {
                case 1:
                {
                    activity.adapter.notifyDataSetChanged();

                    // An open plug screen is refreshed for the same id so it matches the list.
                    PlugMacinActivity instance =  PlugMacinActivity.getInstance();
                    if(instance != null)
                        instance.refreshCam(msg.arg1);
                }
                break;
                case 2:
                {
                    activity.saveSnapshot(msg);
                }
                break;
            }
        }
    }; // MessageHandler
    /**
     * Assigned in onCreate; the send methods dereference it, so they need onCreate to have run.
     */
    private MessageHandler handler;


    /**
     * Tapping a row's own control selects that device and opens the same menu as a long click.
     */
    @Override
    public boolean onCameraSelected(P2PCamDevice camera)
    {
        selectedCam = camera;
        showCameraMenu();
        return false;
    }


    public void refreshList()
    {
        sendCameraMessage(0, null);
    }

    /**
     * The PIR alarm is flipped only for a device that is online, and the list is redrawn only when
     * setPirAlarm reports success.
     */
    @Override
    public boolean onCameraToggle(P2PCamDevice camera)
    {
        if(camera != null  &&  camera.isDeviceOnline())
        {
            if(camera.setPirAlarm(!camera.isPIRAlarmEnabled()))
                adapter.notifyDataSetChanged();
        }
        return false;
    }

    /**
     * Passes the device bean and its current password to the password screen.
     */
    void openPwdSettings()
    {
        Intent intent = new Intent(this , CAmCfgSetAccPwdActivity.class);
        intent.putExtra("cam", selectedCam.cam);
        intent.putExtra("curr_pwd", selectedCam.cam.getPwd());
        startActivity(intent);
    }

    /**
     * Sensors clear their alarm and then fall through to the LED toggle, power switches only
     * toggle, and other types do nothing. Each path returns false.
     */
    @Override
    public boolean onCameraAction(P2PCamDevice camera)
    {
        if(camera != null)
        {
            switch (camera.getCamType())
            {
                case BeanCam.DEVTYPE_SENSOR:
                {
                    camera.clearAlarm();
                    adapter.notifyDataSetChanged();
                }
                // falls through to the IR LED toggle

                case BeanCam.DEVTYPE_POWERSW: {
                    // A stored value of 0 means the LED is off, so it is turned on: 0 leads to
                    // setIrLedOn(1) and any other value leads to setIrLedOn(0).
                    boolean bLedOn = camera.irLedConfig.IRLED_Opened == 0;
                    camera.setIrLedOn(bLedOn ? 1 : 0);
                    adapter.notifyDataSetChanged();
                } break;

                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Shown when the device still uses the default password. Change opens the password screen and
     * Skip opens the device anyway.
     */
    void showPwdChangeDialog()
    {
        if(selectedCam == null)
          return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.str_ChangedPwdTips));
        builder.setTitle(selectedCam.getName());
        builder.setPositiveButton(getString(R.string.str_Change), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                openPwdSettings();
            }
        });

        builder.setNegativeButton(getString(R.string.str_Skip), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                openCamera();
            }
        });

        builder.show();
    }


    /**
     * Order of checks: plug, light, then any other non-camera type, which gets the menu instead.
     * Only real cameras go through the relay connection and the live data request.
     */
    void openCamera()
    {
        if(selectedCam.isPlug())
        {
            Intent intent = new Intent(this , PlugMacinActivity.class);
            intent.putExtra("cam", selectedCam.getCam());
            this.startActivity(intent);
            return;
        }

        if(selectedCam.isLight())
        {
            Intent intent = new Intent(this , LightMainActivity.class);
            intent.putExtra("cam", selectedCam.getCam());
            this.startActivity(intent);
            return;
        }

        if(!selectedCam.isCamera())
        {
            showCameraMenu();
            return;
        }

        // Both checks call checkAndRequRelayConnect, so a second attempt is made only when the
        // first returns less than 1. The camera counts as unreachable only when both fail.
        if(selectedCam.checkAndRequRelayConnect() < 1 && selectedCam.checkAndRequRelayConnect() < 1)
        {
            showToast(getResources().getString(R.string.stralm_network_timeout));
            selectedCam.closeDevice();
            return ;
        }

        // onIdle is called after the relay check succeeds and before live data is requested.
        selectedCam.onIdle();

        if(!selectedCam.requsetLiveData(true, false))
        {
            showToast(getResources().getString(R.string.stralm_RequMediaErr));
            selectedCam.closeDevice();
            return;
        }

        selectedCam.refreshMediaType();
        Intent intent = new Intent(this , CamLiveActivity.class);
        intent.putExtra("cam", selectedCam.getCam());
        // Request code 1 makes onActivityResult disconnect the device when live view returns.
        this.startActivityForResult(intent, 1);
    }



    /**
     * Expects adapter to exist already; onCreate creates it before calling this method.
     */
    void initViews()
    {
        addButton = (ImageButton)findViewById(R.id.btnAdd);

        sehButton = (ImageButton)findViewById(R.id.btnSeh);
        win4Button = (ImageButton)findViewById(R.id.btnWin4);
        listView = (ListView)findViewById(R.id.lstFun);
        logoView = (ImageView)findViewById(R.id.imgLogo);
        titleView = (TextView)findViewById(R.id.lbTitle);

        addButton.setOnClickListener(this);
        sehButton.setOnClickListener(this);
        win4Button.setOnClickListener(this);
        logoView.setOnClickListener(this);
        titleView.setOnClickListener(this);

        listView.setAdapter(adapter);
        adapter.listener = this;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A position with no device yields null, and the click is ignored.
                selectedCam = (P2PCamDevice) adapter.getItem(position);
                if(selectedCam == null)
                    return ;

                if(selectedCam.isDeviceOnline() == false)
                {
                    if(selectedCam.getDisplayStatus() == getString(R.string.stralm_PwdError))
                    {
                        // Inflates the password-correction layout; its etPwd field supplies the
                        // new password to the OK button.
                        final View textEntryView = LayoutInflater.from(instance).inflate(R.layout.dialog_pwd_correct, null);
                        textEntryView.findFocus();
                        AlertDialog.Builder pwdDialogBuilder = new AlertDialog.Builder(instance);
                        pwdDialogBuilder.setCancelable(true);
                        pwdDialogBuilder.setTitle(getString(R.string.str_pwd_correct));
                        pwdDialogBuilder.setView(textEntryView);

                        final EditText pwdEdit = (EditText)textEntryView.findViewById(R.id.etPwd);
                        pwdDialogBuilder.setPositiveButton(getString(R.string.str_OK), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The new password is stored on the bean and persisted through
                                // updateCam, whose setCam reconnects the device with it.
                                selectedCam.cam.setPwd(pwdEdit.getText().toString());
                                AppContextHolder.getInstance().updateCam(selectedCam.cam);
                            }
                        });

                        pwdDialogBuilder.setNegativeButton(getString(R.string.str_Cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dlg = pwdDialogBuilder.create();
                        dlg.show();
                        // Let the dialog title wrap over several lines with a smaller font
                        try
                        {
                            // The title styling relies on private framework fields. If a field
                            // name is not found, NoSuchFieldException is caught and the dialog
                            // keeps its default title.
                            Field field = AlertDialog.class.getDeclaredField("mAlert");
                            field.setAccessible(true);
                            Object alertController = field.get(dlg);

                            // alertController would be null if mAlert were unset, and that
                            // NullPointerException is not among the caught exceptions.
                            field = alertController.getClass().getDeclaredField("mTitleView");
                            field.setAccessible(true);
                            TextView txtTitle = (TextView)field.get(alertController);
                            txtTitle.setTextSize(18);
                            txtTitle.setSingleLine(false);
                        } catch (NoSuchFieldException e)
                        {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e1)
                        {
                            e1.printStackTrace();
                        } catch (IllegalAccessException e2)
                        {
                            e2.printStackTrace();
                        }
                    }
                    else
                    {
                        showToast(getResources().getString(R.string.stralm_CameraOffLine));
                    }
                }
                else
                {
                    // Online devices get one relay attempt here. For cameras, openCamera later
                    // runs its own relay check as well.
                    if(selectedCam.checkAndRequRelayConnect() < 1)
                    {
                        showToast(getResources().getString(R.string.stralm_network_timeout));
                        selectedCam.closeDevice();
                        return ;
                    }

                    // compareTo equals 0 only on an exact match with the default password, which
                    // sends the user to the change-password prompt first.
                    if(selectedCam.cam.getPwd().compareTo(BeanCam.DEFULT_CAM_PWD) == 0)
                    {
                        showPwdChangeDialog();
                    }
                    else
                    {
                        openCamera();
                    }
                }
            }
        });

        initItemLongClick();
    }

    /**
     * The menu indexes map to edit, delete, reconnect and advanced. The advanced entry exists only
     * for P2P version 2 or higher, so a version-1 device shows three entries and can never send
     * index 3.
     */
    void showCameraMenu()
    {
        if(selectedCam == null)
            return;

        String[] items = null;
        if(selectedCam.getP2PVersion() < 2)
        {
            items = new String[]
                    {
                            getResources().getString(R.string.str_EditCamera),
                            getResources().getString(R.string.str_DelCamera),
                            getResources().getString(R.string.str_ReCnnt)
                    };
        }
        else
        {
            items = new String[]
                    {
                            getResources().getString(R.string.str_EditCamera),
                            getResources().getString(R.string.str_DelCamera),
                            getResources().getString(R.string.str_ReCnnt),
                            getResources().getString(R.string.str_advance)
                    };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(selectedCam.getName());
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The selection can be cleared between showing the menu and tapping an entry, for
                // example by a delete.
                if(selectedCam == null)
                    return;
                switch (which)
                {
                    case 0:
                    {
                        Intent intent = new Intent(CamListActivity.this , CamDetailActivity.class);
                        intent.putExtra("cam", selectedCam.getCam());
                        CamListActivity.this.startActivityForResult(intent, 0);
                    }
                    break;
                    case 1:
                    {
                        // After removal the reference is cleared so that later handlers do not act
                        // on the deleted device.
                        AppContextHolder.getInstance().removeCam(selectedCam);
                        selectedCam = null;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                    case 2:
                    {
                        selectedCam.reconnectDevice();
                    }
                    break;
                    case 3:
                    {
                        if(!selectedCam.isDeviceOnline())
                        {
                            showToast(getResources().getString(R.string.stralm_CameraOffLine));
                            break;
                        }

                        // Repeats the version test from menu building as a guard before opening
                        // configuration.
                        if(selectedCam.getP2PVersion() < 2)
                        {
                            showToast(getResources().getString(R.string.str_camNotSupport));
                            break;
                        }

                        openConfigFun();
                    }
                    break;
                }
            }

        });

        builder.setNegativeButton(getResources().getString(R.string.str_Cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.show();
    }


    /**
     * Returning true consumes the long press, so the normal item click does not also fire.
     * showCameraMenu ignores a null device.
     */
    void initItemLongClick()
    {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectedCam = (P2PCamDevice) adapter.getItem(position);
                showCameraMenu();
                return true;
            }
        });
    }


    void openCamConfig()
    {
        Intent intent = new Intent(this , CamConfigFunActivity.class);
        intent.putExtra("cam", selectedCam.getCam());
        startActivity(intent);
    }

    public void openConfigFun()
    {
        if(selectedCam.hasManagePwd())
        {
            if(!selectedCam.isManagePwdOk())
            {

            }
        }

        openCamConfig();
    }

    public void refreshAdapter()
    {
        adapter.notifyDataSetChanged();
    }


    /**
     * Request codes: 0 is the detail editor, 1 is live view, 2 is search and 3 is the four-window
     * view. For code 0 with RESULT_OK the result intent must be non-null because its extra is
     * read.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 0  &&  resultCode==Activity.RESULT_OK)
        {
            if(data.getSerializableExtra("cam") != null)
                adapter.notifyDataSetChanged();
        }
        if(1 == requestCode)
        {
            if(selectedCam != null)
               selectedCam.disconnect();
        }

        if(2 == requestCode)
        {
            adapter.notifyDataSetChanged();
        }

        if(3 == requestCode)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the tap according to which view was tapped, comparing each stored view by reference.
     */
    public void onClick(View view)
    {
        if(view == sehButton)
        {
            Intent intent = new Intent(this, CamSehActivity.class);
            startActivityForResult(intent,2);
        }
        else if(view == win4Button)
        {
            Intent intent = new Intent(this, CamShow4Activity.class);
            // The four-window screen is given a new, empty BeanCam rather than a selected device.
            intent.putExtra("cam", new BeanCam());
            startActivityForResult(intent,3);
        }
        else if(view == addButton)
        {
            Intent intent = new Intent(this, CamAddSelectAvtivity.class);
            startActivity(intent);
        }
        else if(view == logoView)
        {
            // Three taps on the logo toggle the online users display
            logoClickCount ++;
            // The test is true on the third tap, so every third tap flips the setting.
            if(logoClickCount > 2)
            {
                P2PCamDevice.showOnlineUsers = !P2PCamDevice.showOnlineUsers;
                adapter.notifyDataSetChanged();

                logoClickCount = 0;
            }
        }
        else if(view == titleView)
        {
            // Three taps on the title within 3 seconds switch the H264 decoder type
            long nCurClickTime = System.currentTimeMillis();
            // Taps at 0, 1000 and 2500 ms count 1, 2 and 3 and fire the switch. A tap more than
            // 3000 ms after the previous one restarts the count at 1. The first tap always
            // restarts, because lastTitleClickTime starts at 0.
            if(nCurClickTime - lastTitleClickTime > 3000)
            {
                titleClickCount = 1;
            }
            else
            {
                titleClickCount ++;
            }

            lastTitleClickTime = nCurClickTime;

            if(titleClickCount > 2)
            {
                BeanSysCfg sysCfg = AppDatabase.getInstance().getSysCfg(BeanSysCfg.SYSKEY_DECORDER_TYPE);
                // A value ending with the software constant switches to hardware; any other value,
                // including the hardware one, switches to software.
                if(sysCfg.m_strValue.endsWith(BeanSysCfg.SYSKEY_DECORDER_TYPE_SOFTWARE))
                {
                    showToast(getString(R.string.str_H264DecoderUserHardware));
                    sysCfg.m_strValue = BeanSysCfg.SYSKEY_DECORDER_TYPE_HARDWARE;
                }
                else
                {
                    showToast(getString(R.string.str_H264DecoderUserSoftware));
                    sysCfg.m_strValue = BeanSysCfg.SYSKEY_DECORDER_TYPE_SOFTWARE;
                }

                // The new decoder choice is saved to the database, so it is kept across restarts.
                AppDatabase.getInstance().saveSysCfg(sysCfg);

                titleClickCount = 0;
                lastTitleClickTime = 0;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Android requires window features to be requested before content is set, so this call
        // comes before setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cam_list);

        // The handler, file helper and adapter are built before instance is published, so callers
        // of getInstance never see them unset.
        handler = new MessageHandler(this);
        fileHelper = new ImagePathHelper(this);
        if(!fileHelper.hasSdCard())
        {
           Toast.makeText(getApplicationContext(), getResources().getString(R.string.stralm_NoSDCard), Toast.LENGTH_LONG).show();
        }

        adapter = new CamListAdapter(getApplicationContext(),this);

        initViews();
        instance = this;
        logoClickCount = 0;
    }

    @Override
    protected void onDestroy()
    {
        // Cleared so that getInstance returns null once the activity is gone.
        instance = null;
        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When MainActivity exists it handles Back and the key is consumed here. Otherwise the
        // default Back handling runs.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            MainActivity instance = MainActivity.getInstance();
            if(instance != null)
            {
                instance.handleBackKey();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
