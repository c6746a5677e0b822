/*
 * A RecyclerView holder that looks up a thing row's views once, when it is created, so binding
 * code can reach them through public fields. A field stays null when the inflated layout lacks
 * that id, since findViewById returns null then.
 */
package com.dranozo.android.phone.list;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone487.R;

public class ThingItemHolder extends RecyclerView.ViewHolder {
    public FrameLayout lyItem;
    public FrameLayout flyImg;
    public ImageView imgFolder;
    public ImageView imgStar;
    public ImageView imgCheck;
    public TextView tvTitle;
    public TextView tvTime;
    public RelativeLayout lySchTime;
    public TextView tvSchDate;
    public TextView tvSchTime;
    public View vTody;

    public ThingItemHolder(View itemView) {
        super(itemView);
        // Each lookup casts to a concrete type, so the layout must use these widget types for the
        // ids or construction throws ClassCastException.
        imgFolder = (ImageView) itemView.findViewById(R.id.imgFolder);
        imgCheck = (ImageView) itemView.findViewById(R.id.img_check);
        imgStar = (ImageView) itemView.findViewById(R.id.imgStar);
        tvTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        tvTime = (TextView) itemView.findViewById(R.id.txtTime);
        lyItem = (FrameLayout) itemView.findViewById(R.id.lyItem);
        flyImg = (FrameLayout) itemView.findViewById(R.id.fly_img);
        lySchTime = (RelativeLayout) itemView.findViewById(R.id.ly_sch_time);
        tvSchDate = (TextView) itemView.findViewById(R.id.tv_sch_date);
        tvSchTime = (TextView) itemView.findViewById(R.id.tv_sch_time);
        vTody = itemView.findViewById(R.id.v_tody);
    }
}
