package com.evveza.androidmatkaa;

import org.json.JSONObject;

class Conversation {

    private final String chatId, name, mobile, lastMessage;
    private final boolean isNewMessage;

    public Conversation(JSONObject json) {
        chatId = json.optString("chat_id");
        name = json.optString("name");
        mobile = json.optString("mobile");
        lastMessage = json.optString("last_message");
        isNewMessage = json.optBoolean("is_new_message");
    }

    public String getChatId() {
        return chatId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public boolean getIsNewMessage() {
        return isNewMessage;
    }
}
