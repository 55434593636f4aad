/*
 * Checks that tapping Connect with a server, port and board id starts Home and passes it the
 * broker URI and the board's topic as intent extras.
 */
package com.solvifen.anoop.esp32;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectingTest {

    @Test
    public void connectOpensHomeWithBrokerUriAndBoardTopic() throws Exception {
        // connect returns the Connect screen, and its shadow hands back the intent that screen
        // started.
        Intent sent = shadowOf(Start.connect("127.0.0.1", "1883", "7")).getNextStartedActivity();

        assertEquals(Home.class.getName(), sent.getComponent().getClassName());
        assertEquals("tcp://127.0.0.1:1883", sent.getStringExtra("string_key"));
        assertEquals("esp/7/led", sent.getStringExtra("string_key2"));
    }
}
