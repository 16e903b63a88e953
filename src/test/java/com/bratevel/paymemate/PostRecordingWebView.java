package com.bratevel.paymemate;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow, which also records what postUrl was asked to send.
 */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {

    String postedUrl;
    String postedBody;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        // This uses the default charset. The posted form body is URL-encoded ASCII, so any
        // ASCII-compatible default reads it the same.
        postedBody = new String(postData);
    }
}
