/*
 * Shows and sends the messages of the one chat named by the chat_id extra. load posts
 * chat_messages, refills the messages list that AdapterMessage displays and scrolls to the end.
 * send adds chat_id and reloads once the server answers. A picked file is uploaded through
 * UploadFile, and the URL, type and thumbnail it returns are sent as a message together with the
 * duration. onDestroy stops the queue and then releases the adapter's player.
 */
package com.evveza.androidmatkaa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatScreen extends Activity {

    /**
     * Request code that matches the picker's result in onActivityResult.
     */
    static final int PICK_FILE = 1;
    RequestQueue requestQueue;
    String chatId;
    /**
     * The adapter keeps this same list, so load clears and refills it instead of replacing it.
     */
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
            // The text is trimmed, so a field holding only spaces sends nothing.
            String text = message.getText().toString().trim();
            if (text.isEmpty()) return;
            Map<String, String> params = new HashMap<>();
            params.put("message", text);
            send(params);
            // The field is cleared as soon as the request is queued, before the server answers.
            message.setText("");
        });
        findViewById(R.id.attach).setOnClickListener(view ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PICK_FILE));
        load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
        ((AdapterMessage) list.getAdapter()).releasePlayer();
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
            // The whole list has changed, so one full notify is made, then the view jumps to the
            // newest message.
            list.getAdapter().notifyDataSetChanged();
            list.scrollToPosition(messages.size() - 1);
        });
    }

    void send(Map<String, String> params) {
        params.put("chat_id", chatId);
        // Any successful response starts a full reload, so the new message appears only after that
        // round trip.
        ChatList.post(requestQueue, this, "send_message", params, response -> load());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a different request code or a missing result each return before any
        // upload.
        if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null) return;
        new UploadFile(this).uploadFile(data.getData(), (response, datas) -> {
            try {
                // If a key is missing, getString throws; the exception is logged and nothing is
                // sent.
                JSONObject file = new JSONObject(response);
                Map<String, String> params = new HashMap<>();
                params.put("message", "file");
                params.put("attachment_url", file.getString("attachment_url"));
                params.put("attachment_type", file.getString("attachment_type"));
                params.put("thumbnail", file.getString("thumbnail"));
                // The duration is "m:ss"; the tests see "1:05" for a 65000 ms file.
                params.put("duration", datas.get("duration"));
                send(params);
            } catch (JSONException e) {
                Log.e("error", "chat_upload: " + e);
            }
        });
    }
}
