/*
 * Test helper that runs the services the app started, one at a time and on the calling thread.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

/** Runs the IntentServices that the app started, in order, each on its intent as its worker would. */
final class StartedServices {
    private StartedServices() {
    }

    static void run(Application app) {
        // Idling first runs posted main-thread work that may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Services started while an intent is handled are queued, so this loop also reaches them.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                // An intent naming an unknown class fails the test.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
