/*
 * A LinearLayout that inflates tag_del_item_view into itself and shows the given text in its name
 * view; the attribute-set constructor inflates nothing.
 */
package com.dranozo.android.phone.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranozo.android.phone487.R;

public class TagItemView extends LinearLayout {

    public TagItemView(Context context, String txt) {
        super(context);

        View layout = inflate(context, R.layout.tag_del_item_view, this);

        TextView tagTxtView = layout.findViewById(R.id.txtName);
        tagTxtView.setText(txt);
    }

    public TagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
