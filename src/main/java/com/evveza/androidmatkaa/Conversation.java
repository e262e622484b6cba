/*
 * Read-only view of one chat_list entry. Every getter uses an opt method, so a missing key gives
 * "" or false, and an empty chat id marks a contact who has no chat yet.
 */
package com.evveza.androidmatkaa;

import org.json.JSONObject;

class Conversation {

    private final JSONObject json;

    public Conversation(JSONObject json) {
        this.json = json;
    }

    public String getChatId() {
        return json.optString("chat_id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getMobile() {
        return json.optString("mobile");
    }

    public String getLastMessage() {
        return json.optString("last_message");
    }

    public boolean getIsNewMessage() {
        return json.optBoolean("is_new_message");
    }
}
