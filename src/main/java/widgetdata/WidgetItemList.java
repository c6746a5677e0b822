package widgetdata;

import com.dranozo.android.phone.list.MainListDataProvider;
import com.dranozo.android.phone.list.ThingItemData;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rows one widget shows. A tree list shows one level at a time: row 0 is the thing whose
 * children follow, and clicking it goes back up, never above the widget's own root. Other lists
 * take the main list's rows up to the finished group, without headers or placeholders.
 */
public class WidgetItemList {
    private final ThingListParam mListParam;
    private String mLevelId;
    private volatile List<ThingItemData> mItems = new ArrayList<>();

    public WidgetItemList(ThingListParam listParam) {
        mListParam = listParam;
        mLevelId = listParam.getFactor();
    }

    public ThingListParam getListParam() {
        return mListParam;
    }

    /**
     * Builds the rows again, staying on the current tree level.
     */
    public void load() throws Exception {
        List<ThingItemData> items = new ArrayList<>();
        if (mListParam.getType() == ThingListParam.ThingListType.Tree) {
            Thing level = ThingSys.getThing(mLevelId, "");
            if (level != null) {
                List<Thing> things = new ArrayList<>(Collections.singletonList(level));
                things.addAll(ThingSys.getChildList(mLevelId, Thing.ThingStatus.Todo));
                ThingSys.fillChildSums(things, false);
                for (int i = 0; i < things.size(); i++) {
                    ThingItemData item = new ThingItemData(i, things.get(i), ThingItemData.VIEW_THING);
                    item.setLevel(i == 0 ? 0 : 1);
                    items.add(item);
                }
            }
        } else {
            MainListDataProvider data = new MainListDataProvider();
            data.bindData(mListParam);
            for (ThingItemData item : data.getAll()) {
                if (item.getViewType() == ThingItemData.VIEW_FINISH_GROUP) {
                    break;
                }
                if (item.getViewType() == ThingItemData.VIEW_THING || item.getViewType() == ThingItemData.VIEW_TAG) {
                    items.add(item);
                }
            }
        }
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public ThingItemData getItem(int position) {
        List<ThingItemData> items = mItems;
        return position < 0 || position >= items.size() ? null : items.get(position);
    }

    public void goUpLevel() {
        List<ThingItemData> items = mItems;
        if (mLevelId.equals(mListParam.getFactor()) || items.isEmpty()) {
            return;
        }
        mLevelId = items.get(0).getThing().getParentId();
        reload();
    }

    public void enterLevel(ThingItemData item) {
        mLevelId = item.getThing().getThingId();
        reload();
    }

    private void reload() {
        try {
            load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
