/*
 * Plain holder for an alarm's title, note and duration, which setMillis stores as whole seconds.
 */
package app.ui;

public class AlarmAttachment {
    public String title;
    public String note;
    public int seconds;

    public int getSeconds() {
        return seconds;
    }

    public String getNote() {
        return note;
    }

    public String getTitle() {
        return title;
    }

    public void setMillis(int millis) {
        if (millis == 0) seconds = 0;
        else {
            // Truncates to seconds, but any non-zero value under one second becomes 1: 2500 ms
            // gives 2, 400 ms gives 1, and negatives also give 1.
            int s = millis / 1000;
            if (s < 1) s = 1;
            seconds = s;
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
