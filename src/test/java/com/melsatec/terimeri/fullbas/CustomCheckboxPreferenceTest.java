/*
 * Checks that binding a CustomCheckboxPreference to a stock support-library preference row lets
 * its title use more than one line. The test forces the title to a single line first, so the
 * binding step is the only thing that can raise its line count.
 */
package com.melsatec.terimeri.fullbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundRowLetsTheTitleWrap() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_DeviceDefault);
        // Passing true makes the overlay's values replace any the base theme already sets for the
        // same attributes.
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);
        View row = LayoutInflater.from(context)
                .inflate(android.support.v7.preference.R.layout.preference, null);
        TextView title = row.findViewById(android.R.id.title);
        // Setting one line here means the maxLines check below can only pass if onBindViewHolder
        // changed it.
        title.setSingleLine(true);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long title that needs more than one line on a narrow screen");
        // The holder wraps the inflated row, so binding writes into the same title view the test
        // kept a reference to.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals("A long title that needs more than one line on a narrow screen",
                title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
