/*
 * Exercises the overlay service Svc the way the main screen's buttons run it. The start click only
 * records a service intent, which startOverlay turns into a created Svc. The reticle view that Svc
 * adds is then found among the window manager's views. Setup derives the portrait screen size and
 * the expected side of the square window, and the tests check placement, drawing, dragging with
 * clamping, saved relative positions, restarts, rotation and stopping. Timing relies on the paused
 * main looper: the reticle appears 200 ms after creation, and a rotation moves it 100 ms after the
 * broadcast.
 */
package com.example.susuzhushou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The overlay service as the main screen's buttons run it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    private ActivityController<Act> controller;
    private Act act;
    private WindowManager windowManager;
    /**
     * window is the expected side in pixels of the square overlay; one test enlarges it when it
     * changes the size.
     */
    private int screenWidth, screenHeight, window;

    @Before
    public void openMainScreen() {
        controller = Robolectric.buildActivity(Act.class).setup();
        act = controller.get();
        windowManager = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Taking the min and max gives the portrait width and height whatever the current
        // rotation.
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Size 80 reached on each side of the centre and stroke 3 by default, with 40 dp of margin.
        window = 2 * 80 + 2 * 3 + 2 * (int) (40 * metrics.density);
    }

    private SharedPreferences prefs() {
        return act.getSharedPreferences("reticle_config", Context.MODE_PRIVATE);
    }

    /** Starts Svc from the intent that the start button sends, as Android does. */
    private ServiceController<Svc> startOverlay() {
        // With the permission granted, the click sends the service intent; Robolectric only
        // records it.
        act.findViewById(R.id.startBtn).performClick();
        Intent intent = shadowOf(act).getNextStartedService();
        // Only onCreate runs, so the overlay is set up from creation alone.
        return Robolectric.buildService(Svc.class, intent).create();
    }

    private Svc.ReticleView overlay() {
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        // The result is null before the delayed add and after the service removes its view.
        for (View view : shadow.getViews()) {
            if (view instanceof Svc.ReticleView) return (Svc.ReticleView) view;
        }
        return null;
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    /** The pixel dx right of the drawn reticle's centre; box style ⑥ has its edge at half the size. */
    private static int pixel(View reticle, int dx) {
        Bitmap bitmap = AppDriver.render(reticle);
        return bitmap.getPixel(bitmap.getWidth() / 2 + dx, bitmap.getHeight() / 2);
    }

    private static float centreX(View reticle) {
        // Window x plus half the view's width is the reticle's centre on screen, which is where
        // the tests press.
        return params(reticle).x + reticle.getWidth() / 2f;
    }

    private static float centreY(View reticle) {
        return params(reticle).y + reticle.getHeight() / 2f;
    }

    @Test
    public void startNeedsThePermissionThenShowsTheSavedReticleCentred() {
        // Without the overlay permission, start only shows a toast and starts no service.
        act.findViewById(R.id.startBtn).performClick();
        assertEquals("请先授予悬浮窗权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedService());

        act.findViewById(R.id.styleContainer).findViewWithTag(5).performClick();
        act.findViewById(R.id.colorLayout).findViewWithTag(1).performClick();
        AppDriver.drag(act.findViewById(R.id.sizeBar), 0.5f, 0.45f);
        int size = ((SeekBar) act.findViewById(R.id.sizeBar)).getProgress();
        // Each unit of size adds 2 px to the window, once on each side of the centre.
        window += 2 * (size - 80); // the window follows the saved size
        ShadowSettings.setCanDrawOverlays(true);
        startOverlay();
        assertEquals(View.GONE, act.findViewById(R.id.startBtn).getVisibility());
        assertEquals(View.VISIBLE, act.findViewById(R.id.stopBtn).getVisibility());
        assertEquals("准星已启动\n长按准星可保存配置", ShadowToast.getTextOfLatestToast());

        // The window is added exactly at 200 ms: there is none at 199 and one at 200.
        AppDriver.idle(199);
        assertNull(overlay());
        AppDriver.idle(1);
        View reticle = overlay();
        WindowManager.LayoutParams params = params(reticle);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(window, params.width);
        assertEquals(window, params.height);
        // Centring puts the left edge at half the screen minus half the window; likewise for y.
        assertEquals(screenWidth / 2 - window / 2, params.x);
        assertEquals(screenHeight / 2 - window / 2, params.y);

        // Box style ⑥ draws nothing at the centre but does draw at size / 2.
        assertEquals(0, Color.alpha(pixel(reticle, 0)));
        int edge = pixel(reticle, size / 2);
        // Red 255 and green about 50 come from colour item 1, chosen above.
        assertEquals(255, Color.red(edge));
        assertEquals(50, Color.green(edge), 3);
        int alpha = Color.alpha(edge);
        // The alpha is accepted across a range and changes after 500 ms, so the reticle's alpha is
        // animated while shown.
        assertTrue("alpha " + alpha, alpha >= 124 && alpha <= 179);
        AppDriver.idle(500);
        assertNotEquals(alpha, Color.alpha(pixel(reticle, size / 2)));
    }

    @Test
    public void changeOnTheMainScreenReachesTheRunningOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        startOverlay();
        AppDriver.idle(200);
        assertNotEquals(0, Color.alpha(pixel(overlay(), 0)));

        act.findViewById(R.id.styleContainer).findViewWithTag(5).performClick();
        // idle(0) runs the work the click posted; a transparent centre then shows the running
        // overlay took the box style.
        AppDriver.idle(0);
        assertEquals(0, Color.alpha(pixel(overlay(), 0)));
    }

    @Test
    public void dragMovesWithinTheScreenAndTheNextStartComesBackThere() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<Svc> svc = startOverlay();
        AppDriver.idle(200);
        View reticle = overlay();
        int x0 = params(reticle).x, y0 = params(reticle).y;
        float downX = centreX(reticle), downY = centreY(reticle);

        assertTrue(AppDriver.touch(reticle, MotionEvent.ACTION_DOWN, downX, downY));
        // A move of (30, 40) from the press shifts the window by the same amount.
        AppDriver.touch(reticle, MotionEvent.ACTION_MOVE, downX + 30, downY + 40);
        assertEquals(x0 + 30, params(reticle).x);
        assertEquals(y0 + 40, params(reticle).y);
        // Moving further down, to dy 200, stops at screenHeight - window, so the window never
        // passes the bottom edge.
        for (int dy = 60; dy <= 200; dy += 20) {
            AppDriver.touch(reticle, MotionEvent.ACTION_MOVE, downX + 30, downY + dy);
        }
        assertEquals(screenHeight - window, params(reticle).y);
        AppDriver.touch(reticle, MotionEvent.ACTION_UP, downX + 30, downY + 200);
        assertEquals("位置已保存", ShadowToast.getTextOfLatestToast());
        float relativeX = prefs().getFloat("relativeX", -1), relativeY = prefs().getFloat("relativeY", -1);
        // The saved position is the window's centre as a fraction of the screen, here taken from
        // the clamped y, screenHeight - window / 2.
        assertEquals((x0 + 30 + window / 2) / (float) screenWidth, relativeX, 0.001f);
        assertEquals((screenHeight - window / 2) / (float) screenHeight, relativeY, 0.001f);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, prefs().getInt("savedOrientation", -1));

        act.findViewById(R.id.stopBtn).performClick();
        // The stop click only records the request; destroy runs the service's teardown so the next
        // start is a fresh service.
        svc.destroy();
        svc = startOverlay();
        AppDriver.idle(200);
        // A restart in the same orientation places the window where it was dropped.
        assertEquals(x0 + 30, params(overlay()).x);
        assertEquals(screenHeight - window, params(overlay()).y);

        act.findViewById(R.id.stopBtn).performClick();
        svc.destroy();
        // Rotation 90 makes the next start read a landscape display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        startOverlay();
        AppDriver.idle(200);
        // Portrait (x, y) stands at (y, 1 - x) in landscape, where width and height swap.
        assertEquals((int) (relativeY * screenHeight) - window / 2, params(overlay()).x);
        // For example, relativeX 0.5 puts the window's top at half the portrait width minus half
        // the window.
        assertEquals((int) ((1 - relativeX) * screenWidth) - window / 2, params(overlay()).y);
    }

    @Test
    public void longPressWithoutMovingSavesAllSettings() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        startOverlay();
        AppDriver.idle(200);
        View reticle = overlay();
        assertTrue(prefs().getAll().isEmpty());

        AppDriver.touch(reticle, MotionEvent.ACTION_DOWN, centreX(reticle), centreY(reticle));
        // The finger is held for 850 ms of real time, not looper time, and lifted without moving.
        Thread.sleep(850);
        AppDriver.touch(reticle, MotionEvent.ACTION_UP, centreX(reticle), centreY(reticle));
        assertEquals("所有配置已保存", ShadowToast.getTextOfLatestToast());
        // With nothing set before, the defaults are saved: size 80, stroke 3 and the centred x of
        // 0.5.
        assertEquals(80, prefs().getInt("size", -1));
        assertEquals(3, prefs().getInt("stroke", -1));
        assertEquals(0.5f, prefs().getFloat("relativeX", -1), 0.01f);
    }

    @Test
    public void rotationMovesTheWindowToTheConvertedPosition() {
        ShadowSettings.setCanDrawOverlays(true);
        startOverlay();
        AppDriver.idle(200);
        View reticle = overlay();
        float downX = centreX(reticle), downY = centreY(reticle);
        AppDriver.touch(reticle, MotionEvent.ACTION_DOWN, downX, downY);
        AppDriver.touch(reticle, MotionEvent.ACTION_MOVE, downX - 40, downY + 50);
        AppDriver.touch(reticle, MotionEvent.ACTION_UP, downX - 40, downY + 50);
        float relativeX = prefs().getFloat("relativeX", -1), relativeY = prefs().getFloat("relativeY", -1);
        int draggedX = params(reticle).x;

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The broadcast tells the running service about the rotation, and it moves the window 100
        // ms later.
        act.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        AppDriver.idle(0);
        AppDriver.idle(99);
        // At 99 ms the window is still where it was dragged.
        assertEquals(draggedX, params(reticle).x);
        AppDriver.idle(1);
        assertEquals((int) (relativeY * screenHeight) - window / 2, params(reticle).x);
        assertEquals((int) ((1 - relativeX) * screenWidth) - window / 2, params(reticle).y);
        // Rotation moves the window but keeps its size.
        assertEquals(window, params(reticle).width);
    }

    @Test
    public void turningTheMainScreenKeepsTheRunningOverlayStoppable() {
        ShadowSettings.setCanDrawOverlays(true);
        startOverlay();
        Configuration land = new Configuration(act.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The test asserts that this change recreates the activity, so the new instance must learn
        // that the overlay is running.
        controller.configurationChange(land);
        AppDriver.idle(0);
        assertNotEquals(act, controller.get());
        act = controller.get();

        assertEquals(View.GONE, act.findViewById(R.id.startBtn).getVisibility());
        act.findViewById(R.id.stopBtn).performClick();
        // The stop request from the recreated activity still names Svc.
        assertEquals(Svc.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stopRemovesTheOverlayAndEndsItsAnimation() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<Svc> svc = startOverlay();
        AppDriver.idle(200);
        View reticle = overlay();

        act.findViewById(R.id.stopBtn).performClick();
        assertEquals(Svc.class.getName(), shadowOf(act).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.VISIBLE, act.findViewById(R.id.startBtn).getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.stopBtn).getVisibility());

        // Toasts are counted so that destroy can be shown to add exactly one.
        int toasts = ShadowToast.shownToastCount();
        svc.destroy();
        assertNull(overlay());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("准星已关闭", ShadowToast.getTextOfLatestToast());
        // The removed view still renders, and an unchanged alpha 500 ms later shows its animation
        // stopped with the service.
        int alpha = Color.alpha(pixel(reticle, 40));
        AppDriver.idle(500);
        assertEquals(alpha, Color.alpha(pixel(reticle, 40)));
    }
}
