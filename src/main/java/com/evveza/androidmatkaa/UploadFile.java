/*
 * Uploads one file, given by Uri, to the server's chat_upload endpoint as a Volley multipart POST,
 * with a progress dialog shown until a response or error arrives. The file is read fully into
 * memory first, and its MIME type picks the part's file name. For audio and video, MediaUtils
 * supplies the duration, and for video other than 3gpp also a thumbnail. The duration is sent as a
 * form field and is handed with the response body to the callback on success. Fields are not reset
 * between calls, so a thumbnail or duration from one upload stays on the instance for the next.
 */
package com.evveza.androidmatkaa;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class UploadFile {


    /**
     * Per-attempt socket timeout for the retry policy: 300000 ms is 300 seconds.
     */
    int MY_SOCKET_TIMEOUT_MS = 300000;
    Context context;
    /**
     * Holds the whole file, filled before the request is queued; getByteData reads it later when
     * Volley builds the body.
     */
    byte[] fileData = null;
    /**
     * Only the duration is stored here, and the map is passed to the success callback.
     */
    Map<String, String> datas = new HashMap<>();
    Uri thumbnailPath;
    String duration="";

    public UploadFile(Context context) {
        this.context = context;
    }

    public void uploadFile(Uri fileUri, UploadCallback callback) {

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Uploading, Please wait...");
        progressDialog.show();


        // getMimeType falls back to a default type, so the startsWith checks below never see null.
        String mimeType = getMimeType(context, fileUri);
        try {
            fileData = getBytes(context.getContentResolver().openInputStream(fileUri));
        } catch (IOException e) {
            // On a read failure the dialog is closed and the callback is not called.
            progressDialog.dismiss();
            Log.e("error", "chat_upload: " + e);
            return;
        }
        if (mimeType.startsWith("audio/")||mimeType.startsWith("video/")) {
            Map<String, Object> metadata  = MediaUtils.extractMediaMetadata(context,fileUri,mimeType);
            duration = (String) metadata.get("duration");
            if (mimeType.startsWith("video/")) {
                // 3gpp video gets no thumbnail and is later named as audio.
                if (!mimeType.equals("video/3gpp")) {
                    thumbnailPath = (Uri) metadata.get("thumbnail");

                }
            }
        }

        Log.e("thumbnailPath","ext is - "+thumbnailPath);
        datas.put("duration",duration);
        // Create a Volley Request Queue
        RequestQueue requestQueue = Volley.newRequestQueue(context);

        // Define the VolleyMultipartRequest
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,constant.prefix + "chat_upload",
                response -> {
                    progressDialog.dismiss();
                    // The response body is decoded with the platform default charset.
                    callback.onSuccess(new String(response.data),datas);
                },
                error -> {
                    // Errors only close the dialog and log; the callback is not told.
                    progressDialog.dismiss();
                    error.printStackTrace();
                    if (error.networkResponse != null) {
                        Log.e("error", new String(error.networkResponse.data));
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The session comes from the app's private preferences, or null if none is stored.
                params.put("session", context.getSharedPreferences(constant.prefs, Context.MODE_PRIVATE).getString("session", null));
                params.put("duration", duration);
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // Add the file data
                Log.e("mimeType","ext is - "+mimeType);
                String attachedFileName;
                String attachedFileType;

                if (mimeType.startsWith("image/")) {
                    // "image/" is 6 characters, so "image/png" gives "image.png".
                    attachedFileName = "image." + mimeType.substring(6); // Extract extension after "image/"
                    attachedFileType = mimeType;
                }
                else if (mimeType.startsWith("audio/")||mimeType.equals("video/3gpp")) {
                    // The cut also works for "video/3gpp" because "video/" is also 6 characters,
                    // giving "audio.3gpp".
                    attachedFileName = "audio." + mimeType.substring(6); // Extract extension after "audio/"
                    attachedFileType = mimeType;
                }
                else if (mimeType.startsWith("video/")) {
                    attachedFileName = "video." + mimeType.substring(6); // Extract extension after "video/"
                    attachedFileType = mimeType;
                }
                else {
                    // Everything after the slash is kept, so "application/pdf" gives "file.pdf"
                    // and the fallback type gives "file.octet-stream".
                    attachedFileName = "file." + mimeType.substring(mimeType.indexOf('/') + 1);
                    attachedFileType = mimeType;
                }

                if ((thumbnailPath != null) && (!thumbnailPath.equals(""))) {

                    byte[] fileDataThumb = null;
                    try {
                        fileDataThumb = getBytes(context.getContentResolver().openInputStream(thumbnailPath));
                        String randomFileName = "thumb_" + System.currentTimeMillis() + ".jpg";
                        // Each thumbnail is sent as JPEG under a name built from the current time
                        // in milliseconds.
                        params.put("thumbnail", new DataPart(randomFileName, fileDataThumb, "image/jpeg"));
                    } catch (IOException e) {
                        // A read failure here is rethrown unchecked while the request body is
                        // being built.
                        throw new RuntimeException(e);
                    }
                }

                params.put("file", new DataPart(attachedFileName, fileData, attachedFileType));

                return params;
            }
        };

        // Set a retry policy in case of timeouts
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the RequestQueue
        requestQueue.add(volleyMultipartRequest);
    }

    private String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        // Content Uris ask the ContentResolver; other schemes guess the type from the Uri's file
        // extension.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    // Method to convert InputStream to byte array
    private byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        byte[] buffer = new byte[bufferSize];

        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        // The stream is closed here, so callers pass a freshly opened one and must not reuse it.
        inputStream.close();
        return byteBuffer.toByteArray();
    }

}
