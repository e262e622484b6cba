/*
 * Read-only view of one chat_messages entry. Each getter uses an opt method, so a missing key
 * gives "" or false instead of throwing.
 */
package com.evveza.androidmatkaa;

import org.json.JSONObject;

class Message {

    private final JSONObject json;

    public Message(JSONObject json) {
        this.json = json;
    }

    public String getContent() {
        return json.optString("content");
    }

    public String getAttachmentType() {
        return json.optString("attachment_type");
    }

    public String getAttachmentUrl() {
        return json.optString("attachment_url");
    }

    public String getThumbnail() {
        return json.optString("thumbnail");
    }

    public String getDuration() {
        return json.optString("duration");
    }

    public String getFormatted_time() {
        return json.optString("formatted_time");
    }

    /**
     * ChatScreenTest shows this flag deciding which side a row sits on, mirrored between the
     * admin's screen and the user's.
     */
    public boolean isFromAdmin() {
        return json.optBoolean("from_admin");
    }
}
