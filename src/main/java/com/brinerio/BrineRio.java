// Toasts, and broadcasts limited to this app carrying one text extra.
package com.brinerio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.widget.Toast;
import com.brinerio.Interfaces.BroadCast;

public class BrineRio {
    private final Context context;

    public BrineRio(Context context) {
        this.context = context;
    }

    /**
     * Action shared by sender and receiver; both derive it from the package name, so any Context
     * of the same app matches, as LibraryTest sends from the Application and receives in an
     * Activity.
     */
    private String action() {
        return context.getPackageName() + ".BRINERIO";
    }

    public void toast(String text) {
        Toast.makeText(context, text == null ? "" : text, Toast.LENGTH_SHORT).show();
    }

    public void sendBroadcast(String text) {
        // setPackage keeps delivery inside this app, and the text travels under the "data" extra
        // that receiveBroadcast reads back.
        context.sendBroadcast(new Intent(action()).setPackage(context.getPackageName()).putExtra("data", text));
    }

    /**
     * Registers on the wrapped context and returns the receiver, which the caller must pass to
     * unregisterReceiver to stop the callbacks.
     */
    public BroadcastReceiver receiveBroadcast(final BroadCast b) {
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                b.thingtoBroadCast(i.getStringExtra("data"));
            }
        };
        IntentFilter f = new IntentFilter(action());
        // RECEIVER_NOT_EXPORTED only exists from API 33, so older releases use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(r, f);
        return r;
    }
}
