/*
 * Robolectric test of GuideActivity's first-run guide and of later launches. On the first launch
 * the activity shows a three-page ViewPager with a row of dot indicators. Tapping pages is ignored
 * until the last page is current. A tap then starts SDK_WebView, finishes the guide and stores
 * "true" under isGuide in the LocalGuide preferences. A second launch in the same application goes
 * to SDK_WebView at once and finishes.
 */
package com.galnovex.uretail;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.HBuilder.integrate.SDK_WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-run guide, and the later launches that go straight to the web host. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void firstLaunchShowsTheGuideWhoseLastPageOpensTheWebHostForGood() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The content frame holds the pager as its first child and the dot row as its second.
        ViewGroup frame = guide.findViewById(R.id.contentFrameLayout);
        ViewPager pager = (ViewPager) frame.getChildAt(0);
        ViewGroup dots = (ViewGroup) frame.getChildAt(1);
        assertFalse(guide.isFinishing());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.banner_on, dot(dots, 0));
        assertEquals(R.drawable.banner_off, dot(dots, 1));

        // Only the pages the pager currently holds as child views are tapped. Around item 0 none
        // of them is the last page, so nothing starts.
        tapEveryShownPage(pager);
        assertNull("only the last page ends the guide", shadowOf(guide).getNextStartedActivity());

        pager.setCurrentItem(2, false);
        // Runs the page-change work queued on the main looper, so the dots reflect page 2 before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.banner_off, dot(dots, 0));
        assertEquals(R.drawable.banner_on, dot(dots, 2));
        tapEveryShownPage(pager);
        Intent started = shadowOf(guide).getNextStartedActivity();
        assertEquals(SDK_WebView.class.getName(), started.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertEquals("true", RuntimeEnvironment.getApplication()
                .getSharedPreferences("LocalGuide", Context.MODE_PRIVATE).getString("isGuide", null));

        // The preference written above survives in the same application, so this launch skips the
        // guide.
        GuideActivity later = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(SDK_WebView.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    /**
     * The drawable resource an indicator was created from, banner_on or banner_off.
     */
    private static int dot(ViewGroup dots, int i) {
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    private static void tapEveryShownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
        }
    }
}
