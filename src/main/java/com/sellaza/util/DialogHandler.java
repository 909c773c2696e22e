package com.sellaza.util;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Swapped into an AlertDialog in place of its button handler. Button messages run their listener,
 * and the dismiss message that follows every press is dropped, so the dialog stays open until a
 * listener dismisses it.
 */
public class DialogHandler extends Handler {
    private final WeakReference<DialogInterface> dialogRef;

    public DialogHandler(DialogInterface dialog) {
        dialogRef = new WeakReference<DialogInterface>(dialog);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case DialogInterface.BUTTON_POSITIVE:
        case DialogInterface.BUTTON_NEGATIVE:
        case DialogInterface.BUTTON_NEUTRAL:
            ((DialogInterface.OnClickListener) msg.obj).onClick(dialogRef.get(), msg.what);
            break;
        default:
            break;
        }
    }
}
