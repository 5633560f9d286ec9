/*
 * Turns every broadcast it receives into a start request for GameService with ACTION_UPDATE, so
 * the update work runs in the service and not in the receiver.
 */
package com.larvalabs.tactics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.larvalabs.tactics.GameService;
import com.larvalabs.tactics.Util;

public class SystemAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {

                Util.debug("");
                Intent intent = new Intent(context, GameService.class);
                intent.setAction(GameService.ACTION_UPDATE);
                context.startService(intent);
        }

}
