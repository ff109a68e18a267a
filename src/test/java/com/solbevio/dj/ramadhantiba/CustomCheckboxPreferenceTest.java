/*
 * Checks that binding a CustomCheckboxPreference to its row lifts the title's one-line limit, so a
 * long title can wrap.
 */
package com.solbevio.dj.ramadhantiba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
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
    public void titleWrapsOntoSeveralLines() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download tracks over mobile data as well as over Wi-Fi");
        // The library's row layout has a single-line title.
        View row = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // This baseline is read before binding, so the later check shows the change comes from
        // onBindViewHolder.
        assertEquals(1, title.getMaxLines());

        // createInstanceForTests wraps the inflated row without a RecyclerView, and binding
        // changes the same TextView that was read above.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }
}
