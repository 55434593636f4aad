/*
 * Runs Home end to end against a Moquette broker started in the same process on a free local port,
 * with a Paho client publishing readings and subscribing to the board's topic. Each test gets a
 * fresh broker, board client and Home, built through Start's connect and home helpers. Paho
 * delivers on its own threads, so every test waits with Start.idleUntil, which also runs the main
 * looper, before it asserts. Teardown disconnects the board before it stops the broker.
 */
package com.solvifen.anoop.esp32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import io.moquette.broker.Server;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Home against a real broker on this machine; a plain MQTT client plays the board. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own broker and no state
     * carries over.
     */
    Server broker = new Server();
    String port;
    MqttClient board;
    Activity home;

    @Before
    public void startBrokerBoardAndHome() throws Exception {
        // The broker then binds the number that the OS chose as free.
        port = freePort();
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", port);
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        broker.startServer(config);
        board = new MqttClient("tcp://127.0.0.1:" + port, "board", new MemoryPersistence());
        board.connect();
        // Home joins the same broker as the board, with board id 7, so its topic is esp/7/led.
        home = Start.home(Start.connect("127.0.0.1", port, "7"));
    }

    @After
    public void stop() throws Exception {
        board.disconnect();
        broker.stopServer();
    }

    static String freePort() throws Exception {
        // Binding port 0 makes the OS pick an unused port, and try-with-resources closes the
        // socket so the number is free again once returned.
        try (ServerSocket free = new ServerSocket(0)) {
            return String.valueOf(free.getLocalPort());
        }
    }

    String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    int progress(int id) {
        return ((SeekBar) home.findViewById(id)).getProgress();
    }

    @Test
    public void showsBrokerAndBoardThenEachReading() throws Exception {
        assertEquals("tcp://127.0.0.1:" + port, text(R.id.servertext));
        assertEquals("esp/7/led", text(R.id.boardtext));

        // Home subscribes once connected; until then the board's readings go to no one.
        Start.idleUntil(() -> {
            // The message is published again on every poll, at QoS 1 and not retained, so a
            // reading sent before Home subscribed is simply replaced by a later one.
            board.publish("MacIotBoard", ("{\"temp\":24.03,\"light\":3761,\"touch\":256,"
                    + "\"Switch1\":1,\"Switch2\":0,\"Switch3\":2}").getBytes(), 1, false);
            return !text(R.id.temp).isEmpty();
        });

        assertEquals("24.03", text(R.id.temp));
        // The test expects light in senseview and touch in lightview, both printed as doubles.
        assertEquals("3761.0", text(R.id.senseview));
        assertEquals("256.0", text(R.id.lightview));
        // Switch1 at 1 should put seekBar1 at 100, while Switch2 at 0 and Switch3 at 2 both expect
        // 0.
        assertEquals(100, progress(R.id.seekBar1));
        assertEquals(0, progress(R.id.seekBar2));
        assertEquals(0, progress(R.id.seekBar3));
    }

    @Test
    public void togglesSendTheirCodesToTheBoardTopic() throws Exception {
        List<String> codes = new ArrayList<>();
        board.subscribe("esp/7/led", (topic, message) -> codes.add(message.toString()));
        // Waits until Home's client reports connected before any toggle is flipped.
        Start.idleUntil(() -> ((Home) home).client.isConnected());

        ((ToggleButton) home.findViewById(R.id.led1)).setChecked(true);
        ((ToggleButton) home.findViewById(R.id.led1)).setChecked(false);
        ((ToggleButton) home.findViewById(R.id.led4)).setChecked(true);
        // Codes arrive on Paho's thread, so the wait ends once all three have been added.
        Start.idleUntil(() -> codes.size() == 3);

        // In order: led1 on sends "1", led1 off sends "2", led4 on sends "7".
        assertEquals(Arrays.asList("1", "2", "7"), codes);
    }

    @Test
    public void turningTheScreenLeavesOnlyTheNewHomeConnected() throws Exception {
        Start.idleUntil(() -> ((Home) home).client.isConnected());
        // Read before recreate, because the old instance's client id is the one that must vanish.
        String turned = ((Home) home).client.getClientId();
        home.recreate();
        Callable<List<String>> connected = () -> broker.listConnectedClients().stream().map(client -> client.getClientID()).collect(Collectors.toList());
        // Two clients means the board plus the new Home, and the old id being absent shows the
        // first Home left the broker.
        Start.idleUntil(() -> connected.call().size() == 2 && !connected.call().contains(turned));

        assertEquals(2, connected.call().size());
        assertFalse(connected.call().contains(turned));
    }

    @Test
    public void aFailedConnectionOnlyLogsOnFail() throws Exception {
        // A port freed just now with no listener, so Home's connection attempt cannot succeed.
        String closed = freePort();
        home = Start.home(Start.connect("127.0.0.1", closed, "7"));
        Callable<Boolean> failed = () -> ShadowLog.getLogsForTag("Mqtt").stream().anyMatch(log -> log.msg.equals("onFail"));
        Start.idleUntil(failed);

        assertTrue(failed.call());
        // A failed connection must leave Home open, still showing the URI it tried.
        assertFalse(home.isFinishing());
        assertEquals("tcp://127.0.0.1:" + closed, text(R.id.servertext));
    }
}
