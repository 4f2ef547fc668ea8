/*
 * Logs each HTTP exchange to standard output once the reply has arrived: a banner, URL and method,
 * request headers, request parameters and, for text or JSON replies, the pretty-printed body.
 * Reading the body uses it up, so intercept rebuilds the response around the string it read, and
 * the caller still receives the data.
 */
package com.beldarex.loveeditor.http;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugInterceptor implements Interceptor {
    private static final String TAG = "DebugInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The request is sent before anything is logged; if proceed throws, nothing is printed.
        Response response = chain.proceed(request);
        StringBuilder sb = new StringBuilder();
        sb.append(prepareHead());
        sb.append(prepareUrlAndMethod(request));
        sb.append(prepareHeaders(request));
        sb.append(prepareParams(request));
        ResponseBody responseBody = response.body();
        String dataString;
        if (responseBody != null) {
            // 取出数据打印出来，然后再用取出的数据重新构造response。
            MediaType mediaType = responseBody.contentType();
            // A null media type becomes a label starting with "content", which fails both prefix
            // checks below, so such bodies are never read.
            String type = (mediaType == null) ? "content type is null " : mediaType.toString();
            sb.append("_DATA_=> ").append("content type ->").append(type).append("\n");
            if (type.startsWith("text") || type.startsWith("application/json")) {
                // string() drains the one-shot body, so a new ResponseBody with the same media
                // type is built from the string and put into a copied response; the original body
                // could not be read again.
                dataString = responseBody.string();
                responseBody.close();
                responseBody = ResponseBody.create(mediaType, dataString);
                response = response.newBuilder().body(responseBody).build();
                sb.append(formatJson(dataString));
            } else {
                sb.append("非文本类型的content-type不参与打印");
            }
        } else {
            sb.append("response body is null");
        }
        sb.append("\n");
        System.out.println(sb.toString());
        return response;
    }

    private String prepareHead() {
        return new StringBuilder().append("\t")
                .append("\n")
                .append("***************************************************************************")
                .append("\n")
                .append("*****************            HTTP REQUEST           ***********************")
                .append("\n").toString();

    }

    /**
     * Form fields print one per line, JsonRequestBody content is pretty-printed, multipart is
     * marked as files and other bodies as unhandled; for GET the query after '?' is listed, and
     * other methods add only the label.
     */
    private String prepareParams(Request request) {
        StringBuilder sb = new StringBuilder();
        sb.append("PARAMS=> ");
        if ("POST".equals(request.method())) {
            RequestBody body = request.body();
            if (body != null) {
                MediaType mediaType = body.contentType();
                if (mediaType != null) {
                    sb.append("content-type -> ").append(mediaType.toString()).append("\n");
                }
                if (body instanceof FormBody) {
                    for (int i = 0; i < ((FormBody) body).size(); i++) {
                        FormBody formBody = (FormBody) body;
                        sb.append(formBody.encodedName(i)).append("=").append(formBody.encodedValue(i)).append("\n");
                    }
                    // Drops the newline after the last field; with no fields it drops the one
                    // after the content-type line, and the final append adds a newline back.
                    sb.delete(sb.length() - 1, sb.length());
                } else if (body instanceof JsonRequestBody){
                    sb.append(formatJson(((JsonRequestBody) body).content()));
                } else if (body instanceof MultipartBody) {
                    sb.append("参数是文件");
                } else {
                    sb.append("未处理的requestBody");
                }
            } else {
                sb.append("request body is null");
            }

        } else if ("GET".equals(request.method())) {
            String url = request.url().toString();
            String param;
            if (url.contains("?")) {
                param = url.substring(url.indexOf("?") + 1);
                // For a URL ending "?a=1&b=2" this builds "a=1 , b=2 , " and the delete below
                // trims the last separator.
                for (int i = 0, len = param.split("&").length; i < len; i++) {
                    sb.append(param.split("&")[i]).append(" , ");
                }
                sb.delete(sb.length() - " , ".length(), sb.length());
            } else {
                sb.append("没有参数");
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    private String prepareHeaders(Request request) {
        StringBuilder sb = new StringBuilder();
        Headers headers = request.headers();
        for (int i = 0, len = headers.size(); i < len; i++) {
            final String name = headers.name(i);
            final String value = headers.value(i);
            sb.append("HEADER=> ").append(name)
                    .append(" => ")
                    .append(value).append("\n");
        }
        return sb.toString();
    }

    private String prepareUrlAndMethod(Request request) {
        return "__URL_=> " + request.url() + "\nMETHOD=> " + request.method() + "\n";
    }

    /**
     * Indents by 4 when the text starts with { or [; malformed JSON, text with leading whitespace
     * and any other text come back unchanged.
     */
    private String formatJson(String content) {
        try {
            if (content.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(content);
                return jsonObject.toString(4);
            } else if (content.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(content);
                return jsonArray.toString(4);
            }
        } catch (JSONException e) {
            // ignore
        }
        return content;
    }
}
