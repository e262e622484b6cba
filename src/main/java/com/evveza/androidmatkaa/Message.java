package com.evveza.androidmatkaa;

import org.json.JSONObject;

class Message {

    private final String content, attachmentType, attachmentUrl, thumbnail, duration, formatted_time;
    private final boolean fromAdmin;

    public Message(JSONObject json) {
        content = json.optString("content");
        attachmentType = json.optString("attachment_type");
        attachmentUrl = json.optString("attachment_url");
        thumbnail = json.optString("thumbnail");
        duration = json.optString("duration");
        formatted_time = json.optString("formatted_time");
        fromAdmin = json.optBoolean("from_admin");
    }

    public String getContent() {
        return content;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDuration() {
        return duration;
    }

    public String getFormatted_time() {
        return formatted_time;
    }

    public boolean isFromAdmin() {
        return fromAdmin;
    }
}
