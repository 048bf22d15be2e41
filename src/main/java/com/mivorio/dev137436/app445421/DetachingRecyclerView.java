/*
 * A RecyclerView that clears its adapter whenever it is detached from the window, so a detached
 * list keeps neither its adapter nor its item views.
 */
package com.mivorio.dev137436.app445421;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the base detach; passing true asks RecyclerView to remove and recycle the
        // views it currently shows while the adapter is set to null.
        swapAdapter(null, true);
    }
}
