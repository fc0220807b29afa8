/*
 * Drives Android service and broadcast plumbing under Robolectric for the donate tests. A test
 * resets the shared statics, registers Recorder instances and triggers work. It then calls
 * deliverStartedServices, which runs each queued IntentService on this thread and flushes the main
 * looper so that local broadcasts reach the recorders. resetStatics must run before any Recorder
 * is created, because a recorder registers with whichever LocalBroadcastManager instance exists at
 * that moment.
 */
package com.alvaza.laguninokuyaoffline.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests: hands each recorded service start to the service it names,
 * and records local broadcasts.
 */
final class ServiceDriver {

    static final String PREFIX = "com.example.laguninokuyaoffline.donate.";

    private ServiceDriver() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric keeps statics between tests: drops the local broadcast manager (with the
     * receivers of earlier tests' services), the cache map registry and the current playlists.
     */
    static void resetStatics() throws Exception {
        // Nulling the singleton field makes the next getInstance build a fresh manager, so
        // receivers registered in earlier tests no longer get broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
        cacheMaps.setAccessible(true);
        cacheMaps.set(null, null);
        Audioplayer_1594341234_c2acee1431_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    static void idle() {
        // Local broadcasts are dispatched from a handler on the main looper, so recorders see them
        // only after this runs the posted tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers every recorded start, and the starts that those lead to, to a new instance of its
     * IntentService, then lets the local broadcasts arrive.
     */
    @SuppressWarnings("unchecked")
    static void deliverStartedServices() throws ClassNotFoundException {
        // Idling first runs work posted before the call, which may itself queue more service
        // starts.
        idle();
        Intent next;
        // getNextStartedService removes the intent from the queue, and starts made inside
        // handleIntent are added to it, so the loop also handles those and ends once none remain.
        while ( (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null ) {
            Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            // Each start gets a new service instance whose create, handleIntent and destroy steps
            // run synchronously here.
            Robolectric.buildIntentService(service, next).create().handleIntent().destroy();
            idle();
        }
    }

    /**
     * Idles the main looper until the condition holds, for work done on background threads.
     */
    static void awaitOnMainLooper(Callable<Boolean> condition) throws Exception {
        // This polls at most 500 times with 10 ms sleeps, about 5 seconds; on timeout it returns
        // without error, so the caller must check the condition itself.
        for ( int i = 0; i < 500 && ! condition.call(); i++ ) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Records the local broadcasts of the given actions (each after PREFIX).
     */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<Intent>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for ( String action : actions ) {
                filter.addAction(PREFIX + action);
            }
            // IntentFilter matching requires every category of the intent to be in the filter, so
            // this lets broadcasts carrying the default category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * The last broadcast of the action (after PREFIX), or null.
         */
        Intent last(String action) {
            // The scan runs from the end so the newest match wins: for received A, B, A, it
            // returns the second A.
            for ( int i = received.size() - 1; i >= 0; i-- ) {
                if ( (PREFIX + action).equals(received.get(i).getAction()) ) {
                    return received.get(i);
                }
            }
            return null;
        }
    }
}
