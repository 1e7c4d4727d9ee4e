/*
 * Walks the app screen by screen from the launcher splash and prints what each screen shows, so a
 * run of the app can be read from the console. Each screen's visible non-empty texts are printed
 * first. Then the main looper is advanced in 100 ms steps, printing any toast, until the screen
 * starts another activity. That intent is built into the next screen, and the walk continues. It
 * stops after ten screens, or when a screen starts nothing within its polling window.
 */
package com.veldeza.pmarket3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (mvn -B test -Dtest=StartApp): the stand-in server, then the launcher splash,
 * following each screen that the app opens and printing its texts and toasts.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(splash.class).setup().get();
        // A null activity means the previous screen started nothing within its window; the cap of
        // 10 ends a walk that would otherwise cycle forever.
        for (int screen = 0; activity != null && screen < 10; screen++) {
            print(activity);
            Intent next = null;
            // Up to 100 rounds of 100 ms simulated time each, so every screen gets about 10
            // simulated seconds to move on.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // idleFor only moves Robolectric's clock, so the short real sleep gives work
                // running off the main looper wall time to finish.
                sleep();
                if (ShadowToast.shownToastCount() > 0) {
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                    // shownToastCount counts since the last reset, so resetting here prints each
                    // toast once.
                    ShadowToast.reset();
                }
                // Taking the started intent also removes it from the shadow's queue, so the same
                // intent is not followed twice.
                next = shadowOf(activity).getNextStartedActivity();
            }
            // The intent is passed to the builder so the next screen receives its extras.
            activity = next == null ? null : Robolectric.buildActivity(classOf(next), next).setup().get();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Loads the class named by the intent's explicit component.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews, such as blank inputs, are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
