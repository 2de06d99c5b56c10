/*
 * Lets a checkbox preference's title wrap onto several lines: after the stock binding it turns off
 * single-line mode on the title view, and the four constructors only forward their arguments to
 * CheckBoxPreference.
 */
package com.melsatec.terimeri.fullbas;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This class disables the single line configuration that the stock behavior imposes to checkboxes.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title is found by the framework id android.R.id.title; a row layout without that id
        // is left as the stock binding made it.
        TextView title = (TextView) holder.findViewById(android.R.id.title);

        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
