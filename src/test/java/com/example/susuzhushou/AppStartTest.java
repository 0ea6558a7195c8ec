/*
 * Runs the launch path. SplashActivity must start nothing before its delay, then start Act and
 * finish itself. The Act built from that intent must show its 25 style buttons and 8 colour items,
 * with the default selection and slider labels.
 */
package com.example.susuzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensFilledMainScreenAfterItsDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 1400 ms is still short of the splash delay, so no activity may be started yet.
        AppDriver.idle(1400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // Another 100 ms, 1500 in total, crosses the delay.
        AppDriver.idle(100);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Act.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The activity is built from the splash's own intent, as the launcher path would start it.
        Act act = Robolectric.buildActivity(Act.class, next).setup().get();
        ViewGroup styles = act.findViewById(R.id.styleContainer);
        int styleButtons = 0;
        // Style buttons sit in rows inside styleContainer, so the children of each row are summed.
        for (int row = 0; row < styles.getChildCount(); row++) {
            styleButtons += ((ViewGroup) styles.getChildAt(row)).getChildCount();
        }
        assertEquals(25, styleButtons);
        // The colour items are the children of colorLayout's first child, not of colorLayout
        // itself.
        ViewGroup colorRow = (ViewGroup) ((ViewGroup) act.findViewById(R.id.colorLayout)).getChildAt(0);
        assertEquals(8, colorRow.getChildCount());

        View screen = act.getWindow().getDecorView();
        // These are the defaults that a start with no saved preferences must show.
        assertEquals("当前选择: ① 经典十字 · 量子绿", AppDriver.text(screen, R.id.currentSelection));
        assertEquals("大小: 80px", AppDriver.text(screen, R.id.sizeTxt));
        assertEquals("透明度: 70%", AppDriver.text(screen, R.id.alphaTxt));
        assertEquals("线条宽度: 3px", AppDriver.text(screen, R.id.strokeTxt));
        assertEquals("当前版本：v1.0", AppDriver.text(screen, R.id.tv_current_version));
    }
}
