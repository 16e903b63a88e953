package com.bratevel.paymemate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the hosted page does, each through a started activity. MockWebServer stands in for the
 * payment gateway (HTTPS on 127.0.0.1:443) and the QR image server (127.0.0.1:80); the hosts
 * file that surefire names maps their names to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class PayMeMateHostedActivityTest {

    /**
     * Static because it is built once in trustGateway and reused by setUp for every test's server.
     */
    static HeldCertificate gatewayCertificate;
    MockWebServer gateway = new MockWebServer();
    /**
     * Holds each AsyncTask's background work until runAll is called, so a test can inspect the
     * state while a request is still pending.
     */
    PausedExecutorService executor = new PausedExecutorService();
    /**
     * Kept so tests can drive lifecycle steps such as pause and resume on the running activity.
     */
    ActivityController<PayMeMateHostedActivity> controller;
    PayMeMateHostedActivity activity;

    @BeforeClass
    public static void trustGateway() throws Exception {
        // The subject alternative name must match the gateway host the activity posts to, or the
        // TLS hostname check would fail.
        gatewayCertificate = new HeldCertificate.Builder().addSubjectAlternativeName("www.payhost.example").build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("gateway", gatewayCertificate.certificate());
        File file = File.createTempFile("gateway", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        // These JVM-wide properties make the default SSL setup trust only this certificate; they
        // are set before any test opens a connection. The password must match the one the store
        // was written with.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void setUp() throws Exception {
        // Both static fields are cleared so getInstance builds a fresh instance on this test's
        // context instead of reusing values from the previous test.
        for (String name : new String[]{"preferencesManager", "sharedPreferences"}) {
            Field field = PreferencesManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        gateway.useHttps(new HandshakeCertificates.Builder().heldCertificate(gatewayCertificate).build().sslSocketFactory(), false);
        gateway.start(InetAddress.getByName("127.0.0.1"), 443);
        // Installed before start so any task the activity queues during setup also waits on the
        // paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = start("api-1");
    }

    @After
    public void tearDown() throws Exception {
        gateway.shutdown();
        executor.shutdown();
    }

    /**
     * Replaces controller, so later lifecycle calls act on the newest activity.
     */
    PayMeMateHostedActivity start(String apiId) {
        controller = Robolectric.buildActivity(PayMeMateHostedActivity.class, HostedPageExample.requestIntent(apiId)).setup();
        return controller.get();
    }

    WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Order matters: runAll performs doInBackground, then idling the main looper delivers
     * onPostExecute to the listener.
     */
    void finishTasks() {
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A result code of 200 plus a finishing activity is how the page hands an answer back to the
     * merchant app.
     */
    void assertReturned(String key, String value) {
        assertTrue(activity.isFinishing());
        assertEquals(200, shadowOf(activity).getResultCode());
        assertEquals(value, shadowOf(activity).getResultIntent().getStringExtra(key));
    }

    @Test
    public void postsSignedRequestForHostedPage() {
        PostRecordingWebView webView = Shadow.extract(activity.webView);
        assertEquals("https://www.payhost.example/api/v1/getHostedPage", webView.postedUrl);
        // Keys appear in sorted order, values are URL-encoded, api_id is not in the body, and
        // usemyfee is expected as false even though the request map holds "true".
        String fields = "cancelURL=https%3A%2F%2Fmerchant.example%2Fcancel&hostedPageId=page-1"
                + "&notificationURL=https%3A%2F%2Fmerchant.example%2Fnotify&paymemateMerchantID=merchant-1"
                + "&randomstr=r1&redirectionURL=https%3A%2F%2Fmerchant.example%2Freturn&totalamount=10.00"
                + "&uniqueReference=order-1&usemyfee=false&signature=";
        // The 32 lowercase hex characters are the MD5 signature appended last.
        assertTrue(webView.postedBody, webView.postedBody.matches(Pattern.quote(fields) + "[0-9a-f]{32}"));

        // The second key changes only the signature, since api_id is mixed into the signed string
        // but never posted.
        PostRecordingWebView otherKey = Shadow.extract(start("api-2").webView);
        assertTrue(otherKey.postedBody.startsWith(fields));
        assertNotEquals(webView.postedBody, otherKey.postedBody);
    }

    @Test
    public void redirectionReturnsTransactionDetails() throws Exception {
        gateway.enqueue(new MockResponse().setBody("{\"status\":\"paid\"}"));
        client().onPageFinished(activity.webView, "https://merchant.example/return?id=1");
        finishTasks();

        RecordedRequest request = gateway.takeRequest();
        assertEquals("/api/v1/getTransactionDetail", request.getPath());
        assertTrue(request.getBody().readUtf8().matches(
                "(?=.*paymemateMerchantID=merchant-1)(?=.*uniqueReference=order-1)(?=.*randomstr=\\d+)(?=.*signature=[0-9a-f]{32}).*"));
        assertReturned("TransactionDetails", "{\"status\":\"paid\"}");
    }

    @Test
    public void emptyOrMissingAnswerLeavesPageOpen() throws Exception {
        // An empty body counts as no answer, so the page must stay open.
        gateway.enqueue(new MockResponse().setBody(""));
        client().onPageFinished(activity.webView, "https://www.payhost.example/defaultRedirectNotify");
        finishTasks();
        assertEquals(1, gateway.getRequestCount());
        assertFalse(activity.isFinishing());

        // With the server down the request fails and the handler passes "" on, which must also
        // leave the page open.
        gateway.shutdown();
        client().onPageFinished(activity.webView, "https://www.payhost.example/defaultRedirectNotify");
        finishTasks();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelUrlReturnsCancelled() {
        client().onPageFinished(activity.webView, "https://merchant.example/cancel");
        assertReturned("Cancelled", "Transaction Cancelled");

        Intent intent = HostedPageExample.requestIntent("api-1");
        HashMap<String, String> request = (HashMap<String, String>) intent.getSerializableExtra("Request");
        // With both return URLs empty, reaching getHostedPage must trigger no request, so the
        // request count stays 0.
        request.put("cancelURL", "");
        request.put("redirectionURL", "");
        intent.putExtra("Request", request);
        activity = Robolectric.buildActivity(PayMeMateHostedActivity.class, intent).setup().get();
        gateway.enqueue(new MockResponse().setBody("{\"status\":\"pending\"}"));
        client().onPageFinished(activity.webView, "https://www.payhost.example/api/v1/getHostedPage");
        finishTasks();
        assertEquals(0, gateway.getRequestCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWaitsForTransactionDetails() {
        gateway.enqueue(new MockResponse().setBody("{\"status\":\"pending\"}"));
        activity.onBackPressed();
        // The progress dialog is shown at once, while the request is still parked on the executor.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(activity.isFinishing());

        finishTasks();
        assertFalse(progress.isShowing());
        assertReturned("TransactionDetails", "{\"status\":\"pending\"}");
    }

    @Test
    public void alipayLinksOpenTheAppAndDownloadPageReturnsToNotify() {
        String link = "alipays://platformapi/startapp?appId=1";
        shadowOf(activity).clearNextStartedActivities();
        // The link is consumed even when the app is not installed, but nothing is started.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, link));
        assertNull(shadowOf(activity).getNextStartedActivity());
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        shadowOf(activity.getPackageManager()).installPackage(alipay);
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, link));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(link), started.getData());

        // The download page loads normally; the next resume is expected to send the WebView to the
        // notify URL instead.
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, "https://mobilecodec.alipay.com/client_download.htm"));
        controller.pause().resume();
        ShadowWebView webView = shadowOf(activity.webView);
        assertEquals("https://www.payhost.example/defaultRedirectNotify", webView.getLastLoadedUrl());
        activity.webView.loadUrl("https://www.payhost.example/other");
        // A resume after another page has loaded must leave that page in place, so the notify
        // redirect happens once per download visit.
        controller.pause().resume();
        assertEquals("https://www.payhost.example/other", webView.getLastLoadedUrl());
    }

    /**
     * A 4x4 PNG is enough to give the saved file a non-zero length.
     */
    byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Long-presses an image in the page that shows url. */
    ContextMenuBuilder longPress(int type, String url) {
        // The hit-test result is what the context menu reads to decide whether a long-press is on
        // an image.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.webView.createContextMenu(menu);
        return menu;
    }

    /** Long-presses an image showing url and chooses "Save Image". */
    void saveImage(int type, String url) {
        ContextMenuBuilder menu = longPress(type, url);
        assertEquals("Download image", menu.getHeaderTitle());
        assertEquals("Save Image", menu.findItem(Menu.FIRST).getTitle());
        menu.performIdentifierAction(Menu.FIRST, 0);
    }

    /**
     * The file name is the fifth space-separated word: "Image saved successfully ( 123.png )"
     * splits into Image, saved, successfully, (, 123.png, ), so index 4 is 123.png. The last
     * MediaStore insert must point to that file.
     */
    void assertSaved() {
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.matches("Image saved successfully \\( \\d+\\.png \\)"));
        File saved = new File(Environment.getExternalStorageDirectory(), toast.split(" ")[4]);
        assertTrue(saved.length() > 0);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(saved.getAbsolutePath(), inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void savesInlineAndDownloadedQrImages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        String inline = "data:image/png;base64," + Base64.getEncoder().encodeToString(png());
        saveImage(WebView.HitTestResult.IMAGE_TYPE, inline);
        assertSaved();

        // A second plain-HTTP server on port 80 serves QR images; two responses are queued because
        // both the long-press save and the download link fetch once.
        MockWebServer qrServer = new MockWebServer();
        try {
            qrServer.start(InetAddress.getByName("127.0.0.1"), 80);
            for (int i = 0; i < 2; i++) {
                qrServer.enqueue(new MockResponse().setBody(new okio.Buffer().write(png())));
            }
            saveImage(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "http://api.qrsales.example/admin/sales/showQRCode?id=7");
            finishTasks();
            assertEquals("/admin/sales/showQRCode?id=7", qrServer.takeRequest().getPath());
            assertSaved();

            // The downloadQRCode link is handled through shouldOverrideUrlLoading rather than the
            // context menu, yet saves the same way.
            client().shouldOverrideUrlLoading(activity.webView, "http://api.qrsales.example/admin/sales/downloadQRCode?id=7");
            finishTasks();
            assertEquals("/admin/sales/downloadQRCode?id=7", qrServer.takeRequest().getPath());
            assertSaved();
        } finally {
            qrServer.shutdown();
        }
    }

    @Test
    public void withoutStoragePermissionNoSaveIsOffered() {
        // No permission was granted in this test, so the menu has zero items and a toast explains
        // why.
        assertEquals(0, longPress(WebView.HitTestResult.IMAGE_TYPE, "data:image/png;base64,AA==").size());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have not allowed the storage permission."));
    }

    @Test
    public void storagePermissionIsRequestedAndAskedAgainAfterDenial() {
        // The permission request is made during startup, READ first.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, asked);
        activity.onRequestPermissionsResult(200, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        // One denial with the rationale flag set shows a dialog; its positive button asks again,
        // this time WRITE first.
        activity.onRequestPermissionsResult(200, asked, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void clearPreferencesRemovesStoredValues() {
        PreferencesManager preferences = PreferencesManager.getInstance(activity);
        assertEquals("merchant-1", preferences.getMerchant_id());
        preferences.clearPreferences();
        // Every getter returns "" after clearing, not null.
        assertEquals("", preferences.getMerchant_id());
        assertEquals("", preferences.getapi_id());
        assertEquals("", preferences.getRedirection_url());
    }
}
