package com.bratevel.paymemate;

import android.content.Context;
import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a map as a form body and hands the answer to the listener on the main thread
 */
public class OkHttpHandler extends AsyncTask<String, Void, String> {

    OnTaskCompleted listener;
    HashMap<String, String> requestMap;
    String type;

    public OkHttpHandler(Context context, OnTaskCompleted listener, HashMap<String, String> requestMap, String type) {
        this.listener = listener;
        this.requestMap = requestMap;
        this.type = type;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Fields go out in HashMap order, which is unspecified.
        FormBody.Builder formBody = new FormBody.Builder();
        for (Map.Entry<String, String> entry : requestMap.entrySet()) {
            formBody.add(entry.getKey(), entry.getValue());
        }
        // Only the first URL is used.
        Request request = new Request.Builder().url(urls[0]).post(formBody.build()).build();
        // Any failure, a refused connection or an error status, is handed on as "".
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The body is read in full before try-with-resources closes the response.
            return response.isSuccessful() ? response.body().string() : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the main thread. Anything the listener throws is printed and dropped, so
        // the task never fails here.
        try {
            listener.onTaskCompleted(result, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
