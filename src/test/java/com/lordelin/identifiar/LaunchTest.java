/*
 * Checks that the manifest's launcher Intent targets GuideActivity and that launching it shows the
 * guide's first page, with its next button present.
 */
package com.lordelin.identifiar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.lordelin.identifiar.home.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheGuidesFirstPage() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher component comes from the manifest Robolectric loads, so this fails if
        // another activity becomes the launcher.
        assertEquals(GuideActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(GuideActivity.class, launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.vp_guide);
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(pager.findViewById(R.id.guide1_tv_next));
    }
}
