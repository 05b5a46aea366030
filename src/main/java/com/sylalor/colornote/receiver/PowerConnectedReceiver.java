/*
 * Starts the power sync of BackgroundSyncService when the power-connected broadcast arrives and
 * ColorNoteApp reports sync as available.
 */
package com.sylalor.colornote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.service.BackgroundSyncService;

/**
 * Power connected: the daily sync runs now if it is due and an account is signed in. The
 * Application registers it, as Android 8 and later hand this broadcast to registered receivers
 * only.
 */
public class PowerConnectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked first, so other broadcasts never query sync availability.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
                && ColorNoteApp.isSyncAvailable(context)) {
            BackgroundSyncService.startPowerSync(context);
        }
    }
}
