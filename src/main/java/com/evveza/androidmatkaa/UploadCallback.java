/*
 * Receives the upload's response body and extra string values; ChatScreen reads "duration" from
 * them.
 */
package com.evveza.androidmatkaa;

import java.util.Map;

public interface UploadCallback {

    void onSuccess(String response, Map<String, String> datas);
}
