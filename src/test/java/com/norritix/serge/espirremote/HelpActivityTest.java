/*
 * Checks the help screen in one pass with HelpActivity under Robolectric. It reads the HTML each
 * of the ten section WebViews loaded, then checks that a menu entry scrolls to its section, that
 * the save button writes the joined sections to a file, and that the second button opens the
 * online help with a VIEW intent.
 */
package com.norritix.serge.espirremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The help screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpShowsTenSectionsJumpsToOneExportsAllAndLinksOnline() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewGroup layout = help.findViewById(R.id.help_layout);
        assertEquals(10, layout.getChildCount());
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // The layout's children are the helpViews objects themselves, in the same order.
            assertSame(help.helpViews[i], layout.getChildAt(i));
            String html = shadowOf(help.helpViews[i]).getLastLoadDataWithBaseURL().data;
            assertTrue(html.length() > 0);
            all.append(html);
        }
        // Opening help shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(all.toString().startsWith("<h2>ESP32 IR Remote 1.0</h2>"));

        // A WebView's frame belongs to its web engine, which Robolectric leaves out, so every section
        // sits at top 0 here: the jump must bring the scrolled content back to the section's top.
        shadowOf(Looper.getMainLooper()).idle();
        View content = help.scrollView.getChildAt(0);
        // A 5000-pixel content height keeps scrollTo(0, 1000) from being clamped, so the jump has
        // to scroll back.
        content.layout(0, 0, content.getWidth(), 5000);
        help.scrollView.scrollTo(0, 1000);
        help.onOptionsItemSelected(new RoboMenuItem(R.id.menu_esp32_wifi));
        shadowOf(Looper.getMainLooper()).idle();
        // menu_esp32_wifi maps to section 8.
        assertEquals(help.helpViews[8].getTop(), help.scrollView.getScrollY());

        View save = help.findViewById(R.id.button0);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        File file = new File(help.getExternalFilesDir(null), "ESP32 IR Remote Help.html");
        // The file holds the sections joined in order with no separator.
        assertEquals(all.toString(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        help.findViewById(R.id.button1).performClick();
        Intent online = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertEquals("https://site.example/remote-help", online.getDataString());
    }
}
