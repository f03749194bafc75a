/*
 * Stand-in for com.liys.dialoglib.LDialog (a dialog library that no registry serves): a plain
 * android.app.Dialog showing the caller's layout, with the chained setters the app calls.
 */
package com.liys.dialoglib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class LDialog extends Dialog {
    private final View mView;

    public LDialog(Context context, int layoutId) {
        super(context);
        mView = LayoutInflater.from(context).inflate(layoutId, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(mView);
    }

    public LDialog with() {
        return this;
    }

    /** Dim amount of what lies behind the dialog, 0..1. */
    public LDialog setMaskValue(float value) {
        getWindow().setDimAmount(value);
        return this;
    }

    public LDialog setGravity(int gravity) {
        getWindow().setGravity(gravity);
        return this;
    }

    public LDialog setBgColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
        return this;
    }

    public LDialog setWidthPX(int width) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        getWindow().setAttributes(params);
        return this;
    }

    public LDialog setAnimationsStyle(int style) {
        getWindow().setWindowAnimations(style);
        return this;
    }

    /** Sets one listener on each of the views with the given ids. */
    public LDialog setOnClickListener(DialogOnClickListener listener, int... viewIds) {
        for (int id : viewIds) {
            mView.findViewById(id).setOnClickListener(v -> listener.onClick(v, this));
        }
        return this;
    }

    public View getView(int viewId) {
        return mView.findViewById(viewId);
    }

    public interface DialogOnClickListener {
        void onClick(View v, LDialog dialog);
    }
}
