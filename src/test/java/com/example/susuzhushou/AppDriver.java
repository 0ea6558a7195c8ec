/*
 * Helpers that drive the app under Robolectric. They start the main activity fully, advance the
 * paused main looper's clock so delayed posts fire, and read a TextView's text. They also render a
 * laid-out view into a bitmap and dispatch synthetic touches. awaitUpdateCheck mixes looper idling
 * with real sleeps because its status is produced on another thread, and drag builds a down, move,
 * up sequence out of touch.
 */
package com.example.susuzhushou;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Drives the app in tests the way its user and Android do. */
final class AppDriver {

    private AppDriver() {}

    static Act startAct() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before callers read or render them.
        return Robolectric.buildActivity(Act.class).setup().get();
    }

    static void idle(long millis) {
        // Runs everything posted to the main looper within that many milliseconds; idle(1500), for
        // example, fires a postDelayed of 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the update check that runs on its own thread has reported on tv_last_check. */
    static String awaitUpdateCheck(Act act) throws InterruptedException {
        // 200 rounds with a 50 ms sleep each give the background check about ten seconds before
        // the test fails.
        for (int i = 0; i < 200; i++) {
            // Runs what the background thread has posted to the main thread so far, which is the
            // only way its result reaches the TextView.
            shadowOf(Looper.getMainLooper()).idle();
            String status = text(act.getWindow().getDecorView(), R.id.tv_last_check);
            // Empty text and the in-progress message both mean no result yet; any other text is
            // the outcome.
            if (!status.isEmpty() && !status.equals("正在检查更新...")) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the update check never reported");
    }

    static Bitmap render(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A finger's drag along the bar, from one fraction of its width to another. */
    static void drag(SeekBar bar, float fromFraction, float toFraction) {
        float y = bar.getHeight() / 2f;
        // Each x is a fraction of the width; on a 400 px bar, 0.5 to 0.25 presses at 200 and moves
        // and lifts at 100.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * fromFraction, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * toFraction, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * toFraction, y);
    }

    static boolean touch(View view, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        try {
            return view.dispatchTouchEvent(event);
        } finally {
            // Recycling in finally returns the event to the pool even when dispatch throws.
            event.recycle();
        }
    }
}
