/*
 * Volley request that builds a multipart/form-data body by hand. Each getParams entry becomes a
 * text part and each getByteData entry a file part with a file name and content type, and a
 * closing boundary ends the body. Subclasses supply both maps by overriding, and the response
 * comes back unparsed as a NetworkResponse.
 */
package com.evveza.androidmatkaa;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private final Response.Listener<NetworkResponse> listener;
    /**
     * One boundary per request, used both in the content-type header and in the body.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * Gives no file parts by default; override it to add some.
     */
    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        // This boundary has to match the one getBody writes, or the receiver cannot split the
        // parts.
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                writePart(body, "name=\"" + param.getKey() + "\"\r\n", param.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> file : data.entrySet()) {
                DataPart part = file.getValue();
                // The header's own trailing CRLF plus the one writePart adds make the blank line
                // before the content.
                writePart(body, "name=\"" + file.getKey() + "\"; filename=\"" + part.fileName + "\"\r\nContent-Type: " + part.type + "\r\n", part.content);
            }
        }
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private void writePart(ByteArrayOutputStream body, String header, byte[] content) {
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; " + header + "\r\n");
        // The content is written as raw bytes, with no encoding.
        body.write(content, 0, content.length);
        write(body, "\r\n");
    }

    private static void write(ByteArrayOutputStream body, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Passes the response on unparsed, with a cache entry taken from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * getBody reads these fields directly, and the content goes out unchanged.
     */
    public static class DataPart {

        final String fileName, type;
        final byte[] content;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
