package com.evveza.androidmatkaa;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VolleyMultipartRequestTest {

    @Test
    public void bodyHoldsEachParamAndEachFilePartWithItsNameTypeAndBytes() throws Exception {
        VolleyMultipartRequest request = new VolleyMultipartRequest(Request.Method.POST, constant.prefix + "chat_upload", response -> {}, error -> {}) {
            @Override
            protected Map<String, String> getParams() {
                return Map.of("session", "s1");
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                return Map.of("file", new DataPart("image.png", new byte[]{0, (byte) 0xFF, 10}, "image/png"));
            }
        };

        String boundary = "--" + request.getBodyContentType().split("multipart/form-data;boundary=")[1];
        assertEquals(boundary + "\r\nContent-Disposition: form-data; name=\"session\"\r\n\r\ns1\r\n"
                        + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"image.png\"\r\nContent-Type: image/png\r\n\r\n\0\u00FF\n\r\n"
                        + boundary + "--\r\n",
                new String(request.getBody(), StandardCharsets.ISO_8859_1));
    }
}
