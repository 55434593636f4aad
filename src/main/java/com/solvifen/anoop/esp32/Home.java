/*
 * Shows live sensor readings from an MQTT broker and sends LED commands to one board. onCreate
 * reads the broker URI and board topic that the connecting screen passes in, opens the client
 * through startMqtt, and wires four toggle buttons to publish. Connection, subscription and
 * message handling are chained: a successful connect calls subscribe, a successful subscribe calls
 * messages, and only after that does messageArrived parse each JSON reading into the text views
 * and seekbars. The client field is shared by the toggles and onDestroy, which disconnects it.
 */
package com.solvifen.anoop.esp32;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class Home extends AppCompatActivity {

    String data = "{\"temp\" :24.03,  \"light\" :3761, \"touch\" : 256,   \"Switch1\" : 0,   \"Switch2\" : 0,   \"Switch3\" : 0}";
    /**
     * Holds the raw payload of the latest message and is written only in messageArrived.
     */
    String json ;
    TextView tempview;
    TextView senseview;
    TextView lightview;
    TextView serverTextView;
    TextView boardTextView;
    /**
     * Created once in onCreate. The toggle listeners publish through it and onDestroy disconnects
     * it.
     */
    MqttAndroidClient client;
    AnimationDrawable animationDrawable;
    /**
     * These bars act as on/off indicators: each reading sets them to full or zero from its switch
     * values, and no change listener is set on them here.
     */
    SeekBar seekbar;
    SeekBar seekbar2;
    SeekBar seekbar3;
    ScrollView activity_main;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

//      Removing title from the screen:
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title



        setContentView(R.layout.activity_home);

        final String server_uri = getIntent().getStringExtra("string_key");
        final  String board_id = getIntent().getStringExtra("string_key2");

        serverTextView = findViewById(R.id.servertext);
        serverTextView.setText(server_uri);

        boardTextView = findViewById(R.id.boardtext);
        boardTextView.setText(board_id);





        // connect is asynchronous, so the client is returned before it is connected. The views
        // found below are read only from messageArrived, which is installed after connect and
        // subscribe have both succeeded.
        client = startMqtt(server_uri);

        seekbar = findViewById(R.id.seekBar1);
        seekbar2 = findViewById(R.id.seekBar2);
        seekbar3 = findViewById(R.id.seekBar3);
        tempview = findViewById(R.id.temp);
        senseview = findViewById(R.id.senseview);
        lightview = findViewById(R.id.lightview);


        ToggleButton btn = findViewById(R.id.led1);


        // Each toggle sends two codes on the board topic: LED n sends 2n−1 when checked and 2n
        // when unchecked, so led1 sends "1"/"2" and led4 sends "7"/"8". The listener also fires
        // when the checked state is changed from code.
        btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    publish(board_id, "1", client);
                    System.out.print("hello");
                } else {
                    publish(board_id, "2", client);
                }
            }
        });

        ToggleButton btn2 = findViewById(R.id.led2);
        btn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    publish(board_id, "3", client);
                } else {
                    publish(board_id, "4", client);
                }
            }
        });

        ToggleButton btn3 = findViewById(R.id.led3);
        btn3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    publish(board_id, "5", client);
                } else {
                    publish(board_id, "6", client);
                }
            }
        });

        ToggleButton btn4 = findViewById(R.id.led4);
        btn4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    publish(board_id, "7", client);
                } else {
                    publish(board_id, "8", client);
                }
            }
        });

    }//on CREATE

    @Override
    protected void onDestroy() {
        // A rotated or closed Home ends its connection and releases the service binding, so the
        // new Home's client is the only one left.
        try {
            // A failed disconnect is only printed, so unregisterResources still runs.
            client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        client.unregisterResources();
        super.onDestroy();
    }


    //    ---------------------------Method For Connecting To The Server------------------


    public MqttAndroidClient startMqtt(String server_uri){
        // A fresh id is generated on each call, so a recreated Home connects under a new id.
        String clientId = MqttClient.generateClientId();
        final MqttAndroidClient mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), server_uri, clientId);
        try {
            // Returns at once with a token, and the outcome arrives later in the listener attached
            // below.
            IMqttToken token = mqttAndroidClient.connect();
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w("Mqtt", "onSucess");
                    // The subscription starts only from here, so a failed connection leaves
                    // nothing subscribed and no message callback installed.
                    subscribe(mqttAndroidClient);
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    Log.w("Mqtt", "onFail");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            // Even on failure the unconnected client is returned, so onCreate and the toggles
            // still hold a non-null client.
            Log.w("ExceptioYAA", "While connecting");
        }

        return mqttAndroidClient;
    }
    //        ----------------------  For topic -----------------------
    public void subscribe(MqttAndroidClient client){
        try {
            // Readings come on the fixed topic "MacIotBoard" at QoS 1, which is separate from the
            // per-board topic that commands go to.
            IMqttToken token = client.subscribe("MacIotBoard", 1);
            token.setActionCallback(new MyIMqttActionListener(client));

            Log.w("Mqtt", "WWWW");

        } catch (MqttException e) {
            e.printStackTrace();
            Log.w("Mqtt", "LLLLLLLLL");
        }
    }
    /**
     * Carries the client from subscribe to messages, so the message callback is attached only once
     * the broker has acknowledged the subscription.
     */
    private class MyIMqttActionListener implements IMqttActionListener {

        private final MqttAndroidClient client;

        public MyIMqttActionListener(MqttAndroidClient client) {
            this.client = client;
        }

        @Override
        public void onSuccess(IMqttToken asyncActionToken){

            Log.w("Mqtt", "WWWWWWWWW");
            messages(client);
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable){
            Log.w("Mqtt", "LLLLLLLLL");
        }
    }
    //    ----------------------  Method for recieving messages -----------------------
    public void messages(MqttAndroidClient client){
        Log.w("Mqtt", "one step");
        // setCallback installs a single callback on this client, and each successful subscribe
        // installs it again.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable throwable) {

            }

            @Override
            public void messageArrived(final String topic, final MqttMessage mqttMessage) throws Exception {

                Log.w("Mqtt", mqttMessage.toString());
                json = mqttMessage.toString();

                // A payload that is not a JSON object, or that lacks any of the six keys, makes
                // the parse or getInt throw. MqttAndroidClient catches an exception leaving
                // messageArrived, so that reading is dropped and the next one still arrives.
                JSONObject jsonObject = new JSONObject(json);

                // Keys are case-sensitive: "Switch1" to "Switch3" are capitalised while "temp",
                // "light" and "touch" are not, as in
                // {"temp":24.03,"light":3761,"touch":256,"Switch1":1,"Switch2":0,"Switch3":0}.
                double temp = jsonObject.getDouble("temp");
                int light = jsonObject.getInt("light");
                int touch = jsonObject.getInt("touch");


                int switch1 = jsonObject.getInt("Switch1");
                int switch2 = jsonObject.getInt("Switch2");
                int switch3 = jsonObject.getInt("Switch3");


                // Only a value of exactly 1 fills the bar, and 0 or any other number empties it.
                // In the example payload, only the first bar is filled.
                if (switch1 == 1) {
                    seekbar.setProgress(seekbar.getMax());
                } else {
                    seekbar.setProgress(0);
                }

                if (switch2 == 1) {
                    seekbar2.setProgress(seekbar.getMax());
                } else {
                    seekbar2.setProgress(0);
                }

                if (switch3 == 1) {
                    seekbar3.setProgress(seekbar.getMax());
                } else {
                    seekbar3.setProgress(0);
                }



                // Double.toString on an int adds ".0", so a light of 3761 is shown as "3761.0".
                tempview.setText(Double.toString(temp));
                senseview.setText(Double.toString(light));
                lightview.setText(Double.toString(touch));

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

            }
        });
    }

    /**
     * Sends one command code as the payload on the board topic. Failures are printed and dropped,
     * so a toggle keeps its new state even if nothing was sent.
     */
    public void publish(String board_id,String message,MqttAndroidClient client) {
        try {
            // UTF-8 is always available in Java, so the encoding exception cannot occur here.
            // A new MqttMessage defaults to QoS 1 and is not retained. The topic is the board
            // topic, not the subscribed one.
            client.publish(board_id, new MqttMessage(message.getBytes("UTF-8")));
            // Logged once the message is handed to the client, and the actual delivery is not
            // confirmed here.
            Log.w("Mqtt", "PUBLISHEDD");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}//Class End
