/*
 * Loads a to-do on a background worker thread, syncs its attachments and rebuilds its thumbnail
 * from the attachment files named in its remark. startUpdateAnnexDb packs the ids and edit flag
 * into an intent that onHandleIntent unpacks.
 */
package com.dranozo.android.phone.thing;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UpdateAnnexDbIntentService extends IntentService {


    private static final String THING_ID = "thingId";
    private static final String R_ID = "rId";
    private static final String IS_EDIT = "isEdit";

    public UpdateAnnexDbIntentService() {
        super("UpdateAnnexDbIntentService");
    }

    public static void startUpdateAnnexDb(Context context, String thingId, String rId, boolean isEdit) {
        Intent intent = new Intent(context, UpdateAnnexDbIntentService.class);
        intent.putExtra(THING_ID, thingId);
        intent.putExtra(R_ID, rId);
        intent.putExtra(IS_EDIT,isEdit);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String thingId = intent.getStringExtra(THING_ID);
        String rId = intent.getStringExtra(R_ID);
        // isEdit defaults to true when the extra is missing.
        boolean isEdit=intent.getBooleanExtra(IS_EDIT,true);
        Thing thing = ThingSys.loadThing(thingId, rId);
        // A to-do that cannot be loaded ends the work without syncing or building anything.
        if (thing == null) {
            return;
        }
        new AnnexUtil().syncThingAnnexes(this,thing,isEdit);
        List<String> files = new ArrayList<>();
        // Each name found in the remark is appended to getAnnexDir's result with no separator
        // added, forming the file list for the thumbnail.
        for (String name : AnnexUtil.extractAnnexNames(thing.getRemark())) files.add(AnnexUtil.getAnnexDir(this) + name);
        ThingHelper.buildThingThumbnail(this, thing, files);
    }
}
