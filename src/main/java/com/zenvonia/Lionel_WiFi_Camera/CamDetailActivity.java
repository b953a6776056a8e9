/*
 * One form serves both adding and editing. A bean with id 0 comes from the add-selection screen,
 * and any other id marks a saved camera. The fields are prefilled from the bean. On save, the
 * edited values are written back into that same bean object before it goes to AppContextHolder and
 * into the result intent.
 */
package com.zenvonia.Lionel_WiFi_Camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenvonia.p2pComm.AppContextHolder;
import com.zenvonia.p2pComm.bean.BeanCam;

/**
 * Edits the "cam" extra: name, UID and password. Save adds a new camera (id 0) or updates an
 * existing one, both of which (re)connect it, and returns RESULT_OK with "cam".
 */
public class CamDetailActivity extends Activity implements View.OnClickListener {
    BeanCam cam;
    EditText nameEdit;
    EditText uidEdit;
    EditText pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cam = (BeanCam) getIntent().getSerializableExtra("cam");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameEdit = addEdit(layout, R.string.str_CamName, cam.getName(), InputType.TYPE_CLASS_TEXT);
        uidEdit = addEdit(layout, R.string.str_CamUID, cam.getUID(), InputType.TYPE_CLASS_TEXT);
        pwdEdit = addEdit(layout, R.string.str_CamPwd, cam.getPwd(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button saveButton = new Button(this);
        saveButton.setText(R.string.str_Save);
        saveButton.setOnClickListener(this);
        layout.addView(saveButton);
        setContentView(layout);
    }

    EditText addEdit(LinearLayout layout, int hintId, String text, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hintId);
        edit.setInputType(inputType);
        edit.setText(text);
        layout.addView(edit);
        return edit;
    }

    @Override
    public void onClick(View view) {
        // The UID is trimmed and must not be empty. The name and password are taken exactly as
        // typed, so either may be empty.
        String uid = uidEdit.getText().toString().trim();
        if (uid.length() == 0) {
            Toast.makeText(this, R.string.str_UidEmpty, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = nameEdit.getText().toString();
        // The device keeps a name of its own: a changed name is pushed to it once it is online
        if (!name.equals(cam.getName()))
            cam.setNeedUpdateCamName(true);
        // The name comparison above must run before setName, because setName overwrites the old
        // name it compares against.
        cam.setName(name);
        cam.setUID(uid);
        cam.setPwd(pwdEdit.getText().toString());

        // Id 0 means the camera was never saved. The type is derived from the UID only for a new
        // camera, so an edit keeps the stored type even when the UID changed.
        if (cam.getID() == 0) {
            cam.setCamType(BeanCam.GetDevTypeByID(uid));
            AppContextHolder.getInstance().addCam(cam);
        } else {
            AppContextHolder.getInstance().updateCam(cam);
        }

        // The caller receives the edited bean under "cam", carrying the same values that were just
        // saved.
        Intent data = new Intent();
        data.putExtra("cam", cam);
        setResult(RESULT_OK, data);
        finish();
    }
}
