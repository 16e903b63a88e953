package com.bratevel.paymemate;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;

/**
 * The merchant app's part, with Robolectric as the Android host: starts the hosted page with a
 * Request map and prints what the WebView was asked to post.
 * Run: mvn -B -q test -Dtest=HostedPageExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class HostedPageExample {

    /** The Intent a merchant app starts the hosted page with. */
    static Intent requestIntent(String apiId) {
        // A HashMap, since the Intent extra must be Serializable.
        HashMap<String, String> request = new HashMap<>();
        // This is kept out of the posted fields and only changes the signature.
        request.put("api_id", apiId);
        request.put("hostedPageId", "page-1");
        request.put("paymemateMerchantID", "merchant-1");
        request.put("notificationURL", "https://merchant.example/notify");
        request.put("cancelURL", "https://merchant.example/cancel");
        request.put("redirectionURL", "https://merchant.example/return");
        // It is posted as false whatever is set here.
        request.put("usemyfee", "true");
        request.put("randomstr", "r1");
        request.put("totalamount", "10.00");
        request.put("uniqueReference", "order-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayMeMateHostedActivity.class);
        intent.putExtra("Request", request);
        return intent;
    }

    @Test
    public void openHostedPage() {
        Intent intent = requestIntent("demo-api-id");
        // setup() runs create, start and resume, and the hosted page is posted during that.
        PayMeMateHostedActivity activity = Robolectric.buildActivity(PayMeMateHostedActivity.class, intent).setup().get();

        // This resolves to the recording shadow because of @Config. postedUrl stays null if
        // nothing was posted.
        PostRecordingWebView webView = Shadow.extract(activity.webView);
        System.out.println("POST " + webView.postedUrl);
        System.out.println(webView.postedBody);
    }
}
