package pager;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The base of the app's pager adapters.
 */
public abstract class BasePagerAdapter extends PagerAdapter {
}
