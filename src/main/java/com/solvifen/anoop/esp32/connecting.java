/*
 * Collects the broker address, port and board id. Each tap on Connect starts Home with a tcp URI
 * and a board topic built from those fields.
 */
package com.solvifen.anoop.esp32;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class connecting extends AppCompatActivity {
    EditText server_ip;
    EditText board_id;
    EditText server_port;
    Button connect_button;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);

        server_ip = findViewById(R.id.serverip);
        board_id = findViewById(R.id.boardid);
        server_port = findViewById(R.id.server_port);
        connect_button = findViewById(R.id.connect_button);


        connect_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(connecting.this, Home.class);

                String server_uri = "tcp://"+server_ip.getText().toString()+":"+server_port.getText().toString();
                // A board id of 7 becomes "esp/7/led", the topic that Home publishes LED codes to.
                String board_id_full = "esp/"+board_id.getText().toString()+"/led";

                // These keys must match the ones Home reads with getStringExtra.
                intent1.putExtra("string_key", server_uri);
                intent1.putExtra("string_key2", board_id_full);

                // Each tap starts a new Home, and each Home opens its own MQTT client.
                startActivity(intent1);

            }
        });




    }


    private void showToast(String s){
        Toast.makeText(this,s,Toast.LENGTH_SHORT).show();
    }
}
