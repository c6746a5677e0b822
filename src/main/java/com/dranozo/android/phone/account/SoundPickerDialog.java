/*
 * Full-screen dialog that lets the user pick an alarm sound from two tabs, one for device internal
 * audio and one for external audio. It plays a preview on each tap and hands the choice back to
 * the hosting activity. onCreateView loads both lists into static fields before it builds the
 * pager, and each tab's SongListFragment reads its list from those fields, so the load has to come
 * first. Taps go through playSelected to preparePlayback, which drives one static MediaPlayer and
 * records the tapped entry in mySong. Save passes mySong to the host's SoundPickerListener, while
 * close dismisses without a callback.
 */
package com.dranozo.android.phone.account;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranozo.android.phone487.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.ui.AlarmAttachment;

public class SoundPickerDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Single preview player shared by every instance; initPlayer creates it lazily and the
     * completion callback sets it back to null.
     */
    public static MediaPlayer player;
    /**
     * Internal-storage entries, led by the "none" placeholder; an index here is the row position
     * in the first tab.
     */
    public static List<AlarmAttachment> innerSongs;
    /**
     * External-storage entries shown in the second tab, with no placeholder.
     */
    public static List<AlarmAttachment> outterSongs;
    /**
     * Entry most recently previewed, or null when an entry under one second was tapped; this is
     * what Save reports.
     */
    public static AlarmAttachment mySong;
    public ViewPager viewPager;
    public SectionsPagerAdapter pagerAdapter;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so a Save after detaching sends
     * nothing.
     */
    public SoundPickerListener mListener;

    public SoundPickerDialog() {
    }

    public static MediaPlayer getPlayer() {
        return player;
    }

    public static MediaPlayer setPlayer(MediaPlayer player) {
        SoundPickerDialog.player = player;
        return player;
    }

    public static List getInnerSongs() {
        return innerSongs;
    }

    public static List getOutterSongs() {
        return outterSongs;
    }

    public static void playSelected(boolean isInner, int position) {
        preparePlayback(isInner, position);
    }

    /**
     * Builds the shared player only when none exists. Playback starts only from the prepared
     * callback. On completion the player is released and the field is cleared so the next preview
     * gets a fresh instance.
     */
    public static void initPlayer() {
        if (getPlayer() == null) {
            setPlayer(new MediaPlayer());
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    getPlayer().release();
                    setPlayer(null);
                }
            });
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    getPlayer().start();
                }
            });
            getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                    getPlayer().release();
                    return false;
                }
            });
        }
    }

    public static SoundPickerDialog newInstance() {
        final SoundPickerDialog fragment = new SoundPickerDialog();
        return fragment;
    }

    /**
     * Stops any running preview, then loads the tapped entry's note as a file path and prepares it
     * synchronously; the prepared callback set in initPlayer starts it. If isPlaying throws, the
     * field is cleared and a new player is built. A negative position only stops playback. isInner
     * picks the list, so position must be an index into innerSongs or outterSongs.
     */
    public static void preparePlayback(boolean isInner, int position) {
        initPlayer();
        try {
            if (getPlayer().isPlaying()) {
                getPlayer().stop();
            }
        } catch (final Exception ex) {
            player = null;
            initPlayer();
        }

        if (position < 0) {
            return;
        }

        final AlarmAttachment song = isInner ? innerSongs.get(position) : outterSongs.get(position);
        // Entries under one second leave nothing to play, so mySong is cleared and Save reports
        // null.
        if (song.getSeconds() < 1) {
            mySong = null;
            return;
        }
        mySong = song;

        try {
            getPlayer().reset();
            getPlayer().setDataSource(song.getNote());
            getPlayer().prepare();
        } catch (final Exception e) {
            e.printStackTrace();
            mySong = null;
            if (getPlayer() != null) {
                getPlayer().release();
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SoundPickerListener; any other context fails at attach time with
        // a RuntimeException.
        if (context instanceof SoundPickerListener) {
            mListener = (SoundPickerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_close:
                dismiss();
                break;
            case R.id.ly_save:
                // mListener is null after onDetach, hence the check; the dialog is dismissed
                // either way.
                if (mListener != null) {
                    mListener.onSongSelected(mySong);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View v = inflater.inflate(R.layout.song_select_fragment, container, false);
        final View lyClose = v.findViewById(R.id.ly_close);
        lyClose.setOnClickListener(this);
        v.findViewById(R.id.ly_save).setOnClickListener(this);

        // Both lists must be filled before the adapter is set, because SongListFragment reads them
        // through the static getters when it builds its view.
        innerSongs = loadSongs(false);
        outterSongs = loadSongs(true);

        // Create the adapter that will return a fragment for each of the two
        // sections of the dialog.
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) v.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases the shared preview player when the dialog leaves its host, so a running preview
        // does not outlive it.
        if (getPlayer() != null) {
            getPlayer().release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretching the window in onStart, once the dialog exists, replaces the default
            // dialog size so the tabs fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public interface SoundPickerListener {

        void onSongSelected(AlarmAttachment song);
    }

    /**
     * A fragment listing the songs of one section.
     */
    public static class SongListFragment extends Fragment {

        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        public SongListFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static SongListFragment newInstance(int sectionNumber) {
            final SongListFragment fragment = new SongListFragment();
            final Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.list_view_layout, container, false);
            final ListView listView = (ListView) rootView.findViewById(R.id.listview);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Section 1 is the internal list; SectionsPagerAdapter numbers pages from 1, so page 0
            // gets section 1 and page 1 gets section 2.
            final boolean isInner = getArguments().getInt(ARG_SECTION_NUMBER) == 1;
            final List<AlarmAttachment> songs = isInner ? getInnerSongs() : getOutterSongs();
            final ArrayAdapter<AlarmAttachment> adapter = new ArrayAdapter<AlarmAttachment>(getContext(),
                    android.R.layout.simple_list_item_single_choice, songs) {
                @Override
                public View getView(final int position, final View convertView, final ViewGroup parent) {
                    // Reuses the stock single-choice row and replaces its text with a styled one.
                    final TextView textView = (TextView) super.getView(position, convertView, parent);

                    final AlarmAttachment song = getItem(position);

                    final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(song.getTitle());
                    // Appends the length in light grey at 80% size. For title "Bell" with 5
                    // seconds the text becomes "Bell 5s", and both spans cover indexes 4 to 7.
                    // Entries reporting 0 seconds show the title only.
                    if (song.getSeconds() > 0) {
                        final int start = stringBuilder.length();
                        stringBuilder.append(" " + song.getSeconds() + "s");
                        stringBuilder.setSpan(new ForegroundColorSpan(Color.LTGRAY), start, stringBuilder.length(),
                                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        stringBuilder.setSpan(new RelativeSizeSpan(0.8f), start, stringBuilder.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textView.setText(stringBuilder);
                    return textView;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes the same list the adapter holds, so preparePlayback
                    // picks the tapped entry.
                    playSelected(isInner, position);
                }
            });
            return rootView;
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // getItem is called to instantiate the fragment for the given page.
            return SongListFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Titles follow the same order: page 0 is the internal list and page 1 the external
            // one; any other position has no title.
            switch (position) {
                case 0:
                    return getString(R.string.song);
                case 1:
                    return getString(R.string.music);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }
    }

    /**
     * Queries MediaStore for title, duration and file path, sorted by ascending duration. It reads
     * internal storage when isOutter is false and external storage otherwise. The internal list
     * starts with a placeholder whose note is empty and millis is 0, so the user can choose no
     * sound. Any exception is printed and the entries gathered so far are returned; a null cursor
     * returns only what was added before the query.
     */
    public final List<AlarmAttachment> loadSongs(final boolean isOutter) {
        final List<AlarmAttachment> songs = new ArrayList<>();
        if (!isOutter) {
            final AlarmAttachment song = new AlarmAttachment();
            song.setNote("");
            song.setMillis(0);
            song.setTitle(getString(R.string.str_null));
            songs.add(song);
        }
        try {
            final ContentResolver contentResolver = getContext().getContentResolver();
            Uri uri;
            if (!isOutter) {
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            } else {
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            final Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA}, null, null,
                    MediaStore.Audio.Media.DURATION);
            if (cursor == null) {
                return songs;
            }
            try {
            if (cursor.moveToFirst()) {
                do {
                    // The projection order fixes the column indexes: 0 is the title, 1 the
                    // duration in milliseconds and 2 the data path.
                    final int dur = cursor.getInt(1);

                    // Clips shorter than 200 ms are dropped; continue inside a do-while still
                    // reaches moveToNext, so the loop advances.
                    if (dur < 200) {
                        continue;
                    }

                    AlarmAttachment song = new AlarmAttachment();
                    song.setTitle(cursor.getString(0));
                    song.setMillis(dur);
                    // The data path becomes the note that preparePlayback later hands to
                    // setDataSource.
                    song.setNote(cursor.getString(2));

                    songs.add(song);
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return songs;
    }
}
