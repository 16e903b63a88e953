package com.bratevel.paymemate;

/**
 * Receives the answer of a request made by OkHttpHandler
 */
public interface OnTaskCompleted {

    /**
     * @param result the answer's body, or "" when the request failed
     * @param type   the type the request was started with
     */
    void onTaskCompleted(String result, String type) throws Exception;
}
