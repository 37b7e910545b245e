/*
 * Shows a full-screen dialog whose content layout is centred on an optional coloured background.
 * The builder methods only record settings; show() inflates the layout, builds the Dialog, then
 * runs the stored click bindings and the data binder against the new views. getView and the
 * bindings depend on show() having inflated the content first.
 */
package com.pn.sdk.permissions.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog over the whole screen: a layout centred on a coloured background.
 */
public class PnLayer {
    public interface IDataBinder {
        void bind(PnLayer layer);
    }

    public interface OnLayerClickListener {
        void onClick(PnLayer layer, View v);
    }

    private final Activity activity;
    /**
     * Deferred because the views only exist after show() inflates the layout; each entry wires its
     * click listeners at that point.
     */
    private final List<Runnable> clickBindings = new ArrayList<>();
    private int layoutId;
    private int backgroundColorRes;
    /**
     * Both cancel options start true, so unless changed, a background tap and the back key both
     * close the layer.
     */
    private boolean cancelableOnTouchOutside = true;
    private boolean cancelableOnClickKeyBack = true;
    private IDataBinder dataBinder;
    private Dialog dialog;
    private View content;

    private PnLayer(Activity activity) {
        this.activity = activity;
    }

    public static PnLayer with(Activity activity) {
        return new PnLayer(activity);
    }

    public PnLayer contentView(int layout) {
        layoutId = layout;
        return this;
    }

    public PnLayer backgroundColorRes(int colorRes) {
        backgroundColorRes = colorRes;
        return this;
    }

    public PnLayer cancelableOnTouchOutside(boolean cancelable) {
        cancelableOnTouchOutside = cancelable;
        return this;
    }

    public PnLayer cancelableOnClickKeyBack(boolean cancelable) {
        cancelableOnClickKeyBack = cancelable;
        return this;
    }

    public PnLayer bindData(IDataBinder binder) {
        dataBinder = binder;
        return this;
    }

    // A click on any of these views closes the layer, then tells the listener.
    public PnLayer onClickToDismiss(OnLayerClickListener listener, int... viewIds) {
        // getView needs the inflated content, so the wiring is stored here and run by show().
        clickBindings.add(() -> {
            for (int id : viewIds) {
                getView(id).setOnClickListener(v -> {
                    // The layer closes before the listener runs, so the listener can open another
                    // layer without this one still showing.
                    dismiss();
                    listener.onClick(this, v);
                });
            }
        });
        return this;
    }

    public View getView(int id) {
        // Valid only after show(); before that, content is null.
        return content.findViewById(id);
    }

    public void show() {
        FrameLayout root = new FrameLayout(activity);
        // A value of 0 means no colour resource was given, and the background is left unset.
        if (backgroundColorRes != 0) {
            root.setBackgroundColor(ContextCompat.getColor(activity, backgroundColorRes));
        }
        content = LayoutInflater.from(activity).inflate(layoutId, root, false);
        // Inflating with root but without attaching gives content FrameLayout params sized from
        // its XML; they are copied and centred here.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(content.getLayoutParams());
        params.gravity = Gravity.CENTER;
        root.addView(content, params);
        if (cancelableOnTouchOutside) {
            // A click that reaches the background closes the layer.
            root.setOnClickListener(v -> dismiss());
        }
        // The translucent, title-less theme lets the root fill the screen and the background
        // colour show.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(root);
        // Controls the back key; touches outside the content are handled by the root listener
        // above.
        dialog.setCancelable(cancelableOnClickKeyBack);
        // Bindings run before the data binder and before the dialog appears, so both see inflated
        // views.
        for (Runnable binding : clickBindings) {
            binding.run();
        }
        if (dataBinder != null) {
            dataBinder.bind(this);
        }
        dialog.show();
    }

    public void dismiss() {
        // Calling dismiss before show does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
