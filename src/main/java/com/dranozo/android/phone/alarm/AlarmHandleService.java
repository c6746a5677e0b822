/*
 * Started service that handles alarm notification actions. With doType "finish" it loads the thing
 * named by thingId and thingRId, marks it completed and cancels the notification whose id is in
 * notifyId. A missing or different doType does nothing.
 */
package com.dranozo.android.phone.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.List;

import alarm.ui.AlarmHelper;

public class AlarmHandleService extends Service {
    public AlarmHandleService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String doType = intent.getStringExtra("doType");
        if (doType == null) {
            // START_NOT_STICKY keeps the system from restarting the service after it is killed;
            // each request is fully handled within this call.
            return START_NOT_STICKY;
        }
        if (doType.equals("finish")) {
            final ThingSys thingSys=new ThingSys();
            final Thing thing = thingSys.loadThing(intent.getStringExtra("thingId"),intent.getStringExtra("thingRId"));
            if (thing != null) {
                final List<Thing> thingList = new ArrayList<>();
                thingList.add(thing);
                new ThingSys().setCompletedBatch(thingList, true);
                // notifyId defaults to -1 when the extra is absent.
                AlarmHelper.cancelNotification(intent.getIntExtra("notifyId", -1));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
