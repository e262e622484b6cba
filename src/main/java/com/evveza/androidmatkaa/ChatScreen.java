package com.evveza.androidmatkaa;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatScreen extends Activity {

    RequestQueue requestQueue;
    String chatId;
    ArrayList<Message> messages = new ArrayList<>();
    RecyclerView list;
    EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_screen);
        chatId = getIntent().getStringExtra("chat_id");
        requestQueue = Volley.newRequestQueue(this);

        list = findViewById(R.id.messages);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new AdapterMessage(this, messages));
        message = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(view -> {
            String text = message.getText().toString().trim();
            if (text.isEmpty()) return;
            Map<String, String> params = new HashMap<>();
            params.put("message", text);
            send(params);
            message.setText("");
        });
        load();
    }

    void load() {
        Map<String, String> params = new HashMap<>();
        params.put("chat_id", chatId);
        ChatList.post(requestQueue, this, "chat_messages", params, response -> {
            JSONArray array = new JSONArray(response);
            messages.clear();
            for (int i = 0; i < array.length(); i++) {
                messages.add(new Message(array.getJSONObject(i)));
            }
            list.getAdapter().notifyDataSetChanged();
            list.scrollToPosition(messages.size() - 1);
        });
    }

    void send(Map<String, String> params) {
        params.put("chat_id", chatId);
        ChatList.post(requestQueue, this, "send_message", params, response -> load());
    }
}
