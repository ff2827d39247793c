/*
 * Checks that TextActivity is declared in the manifest and launches without finishing itself.
 */
package com.example.myplugin_testmodule;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TextActivityTest {

    @Test
    public void opensForItsDeclaredComponent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(context, TextActivity.class);
        // getActivityInfo throws if the component is not declared, so this line is the manifest
        // check.
        context.getPackageManager().getActivityInfo(component, 0);

        ActivityController<TextActivity> controller =
                Robolectric.buildActivity(TextActivity.class, new Intent().setComponent(component)).setup();

        assertEquals(component, controller.get().getComponentName());
        // setup takes the activity through create, start and resume, so false here means it did
        // not finish itself on launch.
        assertEquals(false, controller.get().isFinishing());
    }
}
