/*
 * Builds activities from intents, fills in and submits the Connect screen, registers an
 * MqttService binder and then launches whatever Connect started. The tests call these in that
 * order: connect, then home, then idleUntil to let Paho's callbacks run. shown turns the views
 * that have an id into text. run chains all of this with system properties and prints Home's
 * screen each time it changes.
 */
package com.solvifen.anoop.esp32;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, where Robolectric is its host: it does the host's part that Android does
 * on a phone (start the launcher activity, bind MqttService) and no more. Run it with
 * mvn -q test -Dtest=Start -Dserver=IP -Dport=PORT -Dboard=ID [-Dseconds=60] [-Dtap=led1,led4]
 * where -Dtap names the LED toggles that a person taps once Home is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the activity that an intent names, as Android does. */
    static Activity launch(Intent intent) throws Exception {
        // asSubclass throws at once if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the manifest's launcher activity, types the three values and taps Connect. */
    static Activity connect(String server, String port, String board) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent resolves to the manifest's launcher activity.
        Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ((EditText) screen.findViewById(R.id.serverip)).setText(server);
        ((EditText) screen.findViewById(R.id.server_port)).setText(port);
        ((EditText) screen.findViewById(R.id.boardid)).setText(board);
        // The click makes the screen start its next activity, and callers read that intent from
        // the screen's shadow, which removes it once read.
        screen.findViewById(R.id.connect_button).performClick();
        return screen;
    }

    /** Starts the activity that the Connect screen asked for, with MqttService bound as Android binds it. */
    static Activity home(Activity screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(app, MqttService.class);
        Intent bind = new Intent().setComponent(service);
        // Registered before launching, so a bindService for MqttService's component during the new
        // activity's setup receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.buildService(MqttService.class, bind).create().get().onBind(bind));
        return launch(shadowOf(screen).getNextStartedActivity());
    }

    /** Runs what reaches the main looper, where Paho's callbacks arrive, until done or 10 s pass. */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        // At most 100 rounds of 100 ms, about 10 s. On timeout it returns without throwing and
        // leaves the failure to the caller's asserts.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            // The sleep gives other threads time to post, and idle then runs what they posted on
            // the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the views with an id under this one show. */
    static String shown(View view) {
        String shown = "";
        // A group's own id is never printed; only leaves that have an id appear, each as two
        // spaces, name, colon and value.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown += shown(((ViewGroup) view).getChildAt(i));
            }
        } else if (view.getId() != View.NO_ID) {
            // Buttons and edit boxes are TextViews and show their text, for example "  temp:
            // 24.03". Any other leaf with an id is cast to ProgressBar and shows progress/max.
            shown = "  " + view.getResources().getResourceEntryName(view.getId()) + ": " + (view instanceof TextView
                    ? ((TextView) view).getText() : ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax());
        }
        return shown;
    }

    @Test
    public void run() throws Exception {
        Activity screen = connect(System.getProperty("server"), System.getProperty("port"), System.getProperty("board"));
        System.out.println("Connect:" + shown(screen.findViewById(android.R.id.content)));
        Activity started = home(screen);
        idleUntil(() -> ((Home) started).client.isConnected());
        // With tap unset, the split yields one empty name, which is skipped below, as are blanks
        // left by stray commas.
        for (String led : System.getProperty("tap", "").split(",")) {
            if (!led.isEmpty()) {
                // getIdentifier maps a name such as led1 to its view id, and the click taps that
                // view.
                started.findViewById(started.getResources().getIdentifier(led, "id", started.getPackageName())).performClick();
            }
        }
        View home = started.findViewById(android.R.id.content);
        // Without -Dseconds this is 60 s, so end is 60000 ms from now.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Output appears only when the rendering changes, and shown keeps the last printed
            // text for the next comparison.
            if (!shown.equals(shown(home))) {
                System.out.println("Home:" + (shown = shown(home)));
            }
        }
    }
}
