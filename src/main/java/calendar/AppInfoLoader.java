package calendar;

import android.content.Context;

import com.dranozo.android.phone.app.ConfigCenter;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import app.net.CloudClient;

/**
 * Fetches the national holiday list that the calendar marks. It is kept as NationalHoliday.txt in
 * the app's files, one day a line: "yyyy-MM-dd,name".
 */
public class AppInfoLoader {
    public static final String HOLIDAY_FILE = "NationalHoliday.txt";

    /**
     * Loads on a thread of its own, for callers on the UI thread.
     */
    public void load(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadHolidays(context);
            }
        }).start();
    }

    /**
     * Loads on the calling thread. The date is recorded only when the file came, so a failed try
     * is made again on a later start.
     */
    public void loadHolidays(Context context) {
        try {
            String path = new File(context.getFilesDir(), HOLIDAY_FILE).getPath();
            if (new CloudClient().download(new ConfigCenter().getNationalHolidayUrl(), new HashMap<String, String>(), path).equals("1")) {
                new ConfigCenter().setDownNationalHolidayDate(Calendar.getInstance());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
