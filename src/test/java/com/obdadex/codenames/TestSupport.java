/*
 * Helpers that drive MainActivity under Robolectric, where work posted to the main thread runs
 * only when the test advances the main looper. click and idle advance it briefly, waitFor keeps
 * advancing it until a condition holds, and screen and card look up the shown fragment and a card
 * button.
 */
package com.obdadex.codenames;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper while other threads (timers, HTTP, Bluetooth) do their work. */
final class TestSupport {
    private TestSupport() {
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; last toast: " + ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives other threads time between rounds, while each round moves
                // the looper clock 50 ms, so it can run ahead of real time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static Button card(MainActivity activity, int index) {
        // Index 3 looks up the id resource named btn3; a missing name gives id 0 from
        // getIdentifier.
        return activity.findViewById(activity.getResources().getIdentifier("btn" + index, "id", activity.getPackageName()));
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle(10);
    }
}
