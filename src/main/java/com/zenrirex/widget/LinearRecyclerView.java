/*
 * A LinearLayout filled once from a RecyclerView.Adapter, with no scrolling or recycling.
 */
package com.zenrirex.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearRecyclerView extends LinearLayout {
    public LinearRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LinearRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public <T extends RecyclerView.ViewHolder> void setAdapter(RecyclerView.Adapter<T> adapter) {
        removeAllViews();

        for (int i=0; i<adapter.getItemCount(); i++) {
            // Every item is created with view type 0, and the adapter is not observed, so later
            // data changes need another setAdapter call.
            T holder = adapter.createViewHolder(this, 0);

            adapter.bindViewHolder(holder, i);

            addView(holder.itemView);
        }
    }
}
