/*
 * Row holder that binds no fields and only hands its view to the base class.
 */
package com.dranozo.android.phone.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ThingNullHolder extends RecyclerView.ViewHolder {

    public ThingNullHolder(View itemView) {
        super(itemView);

    }

}
