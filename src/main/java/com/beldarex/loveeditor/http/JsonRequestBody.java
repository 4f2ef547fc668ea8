/*
 * Request body that keeps its JSON text readable through content() and writes it as UTF-8 bytes,
 * matching the charset in its media type.
 */
package com.beldarex.loveeditor.http;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A JSON request body that keeps its text, so it can be logged.
 */
public class JsonRequestBody extends RequestBody {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final String json;

    public JsonRequestBody(String json) {
        this.json = json;
    }

    public String content() {
        return json;
    }

    @Override
    public MediaType contentType() {
        return JSON;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Encoded anew on each write, so writing twice sends the same bytes.
        sink.write(json.getBytes(Charset.forName("UTF-8")));
    }
}
