package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Stand-in for the public dialog base class of the material-dialogs build that the app was made with (the served
 * library keeps its DialogBase package-private). It remembers the dialog that is showing for each Context, so that a
 * screen can find it, and takes any number of dismiss listeners.
 */
public class BaseDialog extends Dialog {
    private static final WeakHashMap<Context, BaseDialog> showing = new WeakHashMap<>();

    private final Context ownerContext;
    private final List<DialogInterface.OnDismissListener> dismissListeners = new ArrayList<>();
    private DialogInterface.OnDismissListener ownDismissListener;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        ownerContext = context;
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                synchronized (showing) {
                    if (showing.get(ownerContext) == BaseDialog.this) {
                        showing.remove(ownerContext);
                    }
                }
                if (ownDismissListener != null) {
                    ownDismissListener.onDismiss(dialog);
                }
                for (DialogInterface.OnDismissListener listener : new ArrayList<>(dismissListeners)) {
                    listener.onDismiss(dialog);
                }
            }
        });
    }

    /** The dialog of this kind that is showing for the given Context, or null. */
    public static BaseDialog getShowingDialog(Context context) {
        synchronized (showing) {
            BaseDialog dialog = showing.get(context);
            return dialog != null && dialog.isShowing() ? dialog : null;
        }
    }

    public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (listener != null) {
            dismissListeners.add(listener);
        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        ownDismissListener = listener;
    }

    @Override
    public void show() {
        super.show();
        synchronized (showing) {
            showing.put(ownerContext, this);
        }
    }
}
