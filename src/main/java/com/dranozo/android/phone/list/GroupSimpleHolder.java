/*
 * Holds the views of one group header row. They are looked up once when the row is inflated, so
 * MainListAdapter.bindGroup can set the title, count, arrow and clear icon on reuse without
 * searching again.
 */
package com.dranozo.android.phone.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone487.R;

public class GroupSimpleHolder extends RecyclerView.ViewHolder {
	public View lyItem;
	public TextView tvTitle;
	public TextView tvSum;
	public ImageView imgArrow;
	public ImageView imgClear;

	public GroupSimpleHolder(View itemView) {
		super(itemView);
		lyItem = itemView.findViewById(R.id.lyItem);
		tvTitle = (TextView) itemView.findViewById(R.id.txt_title);
		tvSum = (TextView) itemView.findViewById(R.id.txt_sum);
		imgArrow = (ImageView) itemView.findViewById(R.id.img_arrow);
		imgClear = (ImageView) itemView.findViewById(R.id.img_clear);
	}
}
