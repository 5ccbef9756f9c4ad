/*
 * A RecyclerView that swaps its adapter for null once it is detached from its window, so the
 * adapter and its item views stop being held; the constructors only pass their arguments to
 * RecyclerView.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // drop the adapter so its views are released once detached
        swapAdapter(null, true);
    }
}
