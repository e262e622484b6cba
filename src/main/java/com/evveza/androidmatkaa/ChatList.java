/*
 * Lists the signed-in user's conversations and, after them, the contacts who have no chat yet, all
 * in one RecyclerView. Each onResume posts chat_list and sorts the entries by whether chat_id is
 * empty. A tap on a contact comes back through startingChat, which posts chat_start and opens
 * ChatScreen on the id it gets back. The static post helper is shared with ChatScreen and sends
 * every request with the stored session.
 */
package com.evveza.androidmatkaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatList extends Activity implements findChatId {

    /**
     * Lets reply lambdas parse JSON without a try block of their own; post catches the exception
     * and logs it.
     */
    interface Reply {
        void onResponse(String response) throws JSONException;
    }

    RequestQueue requestQueue;
    RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_list);
        list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a chat started from this screen shows up as a conversation when
        // the user comes back.
        post(requestQueue, this, "chat_list", new HashMap<>(), response -> {
            ArrayList<Conversation> conversations = new ArrayList<>(), contacts = new ArrayList<>();
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                // optString gives "" for a missing chat_id, so an entry without one also lands
                // among the contacts.
                Conversation conversation = new Conversation(array.getJSONObject(i));
                (conversation.getChatId().isEmpty() ? contacts : conversations).add(conversation);
            }
            // The whole adapter is replaced on each load, with conversations first; this activity
            // is passed as the findChatId that handles contact taps.
            list.setAdapter(new ConcatAdapter(new AdapterConversation(this, conversations), new AdapterStartConversation(this, contacts, this)));
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends its dispatcher threads, and the tests count those threads.
        requestQueue.stop();
    }

    @Override
    public void startingChat(String mobile) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        post(requestQueue, this, "chat_start", params, response ->
                startActivity(new Intent(this, ChatScreen.class).putExtra("chat_id", new JSONObject(response).getString("chat_id"))));
    }

    /**
     * Puts the session into params, so the caller's map must be mutable. Volley form-encodes
     * getParams as the POST body and runs the reply on the main thread.
     */
    static void post(RequestQueue requestQueue, Context context, String endpoint, Map<String, String> params, Reply reply) {
        params.put("session", context.getSharedPreferences(constant.prefs, MODE_PRIVATE).getString("session", ""));
        requestQueue.add(new StringRequest(Request.Method.POST, constant.prefix + endpoint, response -> {
            try {
                reply.onResponse(response);
            } catch (JSONException e) {
                Log.e("error", endpoint + ": " + e);
            }
        }, error -> Log.e("error", endpoint + ": " + error)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }
}
