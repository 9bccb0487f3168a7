package com.zenrirex.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public <T extends View> T findView(int id){
        // The type is unchecked: a wrong view type throws where the result is assigned.
        return itemView != null ? itemView.findViewById(id) : null;
    }
}
