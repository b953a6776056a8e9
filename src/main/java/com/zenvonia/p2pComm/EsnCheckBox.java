/*
 * An image view that acts as a checkbox: each click flips the checked flag, swaps between the on
 * and off drawables, and then notifies the toggle listener if one is set.
 */
package com.zenvonia.p2pComm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvonia.Lionel_WiFi_Camera.R;

public class EsnCheckBox extends ImageView  implements View.OnClickListener {
    public OnToggleListener listener = null;
    protected boolean checked = false;

    public EsnCheckBox(Context context) {
        super(context);
        this.setOnClickListener(this);
    }

    public EsnCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnClickListener(this);

    }

    public EsnCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(this);
    }

    /**
     * Sets the flag and the matching drawable but never calls the listener, so code can set the
     * state without a toggle callback.
     */
    public void setChecked(boolean toCheck){
        checked = toCheck;
        if( checked )
            setImageResource(R.drawable.sel_on);
        else
            setImageResource(R.drawable.sel_off);
    }
    public boolean isChecked( ){
        return checked;
    }

    public interface OnToggleListener {
        /**
         * The return value is ignored by onClick.
         */
        public boolean onToggle(EsnCheckBox esnCheckBox);
    }

    @Override
    public void onClick(View view) {
        if (view == this) {
            setChecked( !checked );
            if (listener != null) {
                listener.onToggle(this);
            }
        }
    }
}
