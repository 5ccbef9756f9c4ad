/*
 * A checkbox preference whose title can wrap over several lines. After the default binding it
 * finds the title TextView and turns off single-line mode, leaving everything else as
 * CheckBoxPreference binds it.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleTextView = 
                (TextView) holder.findViewById(android.R.id.title);
        // The lookup gives null when the bound layout has no android.R.id.title view, and then the
        // title is left as bound.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
