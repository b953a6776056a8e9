/*
 * Builds its form in code, with no layout file: two masked fields and an OK button stacked
 * vertically, and the activity itself as the button's listener. A click first checks the input
 * locally. It then looks up the live device in AppContextHolder by the bean's id, so the change
 * goes to the connected device and not to the serialized copy.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.P2PCamDevice;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Changes the device password of the "cam" extra: the new password twice, then OK sends it with
 * the "curr_pwd" extra to the device. The result is shown as a toast; on success the screen closes.
 */
public class CAmCfgSetAccPwdActivity extends Activity implements View.OnClickListener {
    EditText pwdEdit;
    EditText pwdAgainEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pwdEdit = addEdit(layout, R.string.str_NewPwd);
        pwdAgainEdit = addEdit(layout, R.string.str_NewPwdAgain);
        Button okButton = new Button(this);
        okButton.setText(R.string.str_OK);
        okButton.setOnClickListener(this);
        layout.addView(okButton);
        setContentView(layout);
    }

    EditText addEdit(LinearLayout layout, int hintId) {
        EditText edit = new EditText(this);
        edit.setHint(hintId);
        // TEXT_VARIATION_PASSWORD masks the typed characters, and it only takes effect when
        // combined with TYPE_CLASS_TEXT.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(edit);
        return edit;
    }

    void showToast(int textId) {
        Toast.makeText(this, textId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View view) {
        String pwd = pwdEdit.getText().toString();
        // An empty password is refused before the match check, so two empty fields never pass as
        // equal.
        if (pwd.length() == 0) {
            showToast(R.string.str_PwdEmpty);
            return;
        }
        if (!pwd.equals(pwdAgainEdit.getText().toString())) {
            showToast(R.string.str_PwdNotSame);
            return;
        }

        // The "cam" extra is read only once a click has passed both checks.
        BeanCam cam = (BeanCam) getIntent().getSerializableExtra("cam");
        P2PCamDevice dev = AppContextHolder.getInstance().getCamById(cam.getID());
        // setDevicePassword reports success as 0. A device no longer in the list takes the failure
        // branch, as does any nonzero result. The screen stays open after a failure, so the user
        // can try again.
        if (dev != null && dev.setDevicePassword(getIntent().getStringExtra("curr_pwd"), pwd) == 0) {
            showToast(R.string.str_PwdChanged);
            finish();
        } else {
            showToast(R.string.str_PwdChangeFailed);
        }
    }
}
