/*
 * Runs a hosted payment flow in a WebView. The launching intent's "Request" map is copied into
 * PreferencesManager, read back into a sorted map, and turned into a signed body by MD5Class; that
 * body is then posted to the hosted-page endpoint. Each finished page is checked. The
 * default-redirect page or the merchant redirection URL starts a transaction-detail request
 * through OkHttpHandler, and a non-empty reply in onTaskCompleted ends the activity with result
 * code 200. The cancellation URL ends it at once with a "Cancelled" extra, and the back button
 * takes the transaction-detail path too. Long-pressing an image saves it to external storage,
 * either by decoding an inline PNG data URI or by downloading it on a background task.
 */
package com.bratevel.paymemate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Shows the hosted payment page in a WebView. The page is requested with a
 * signed POST body built from the payment details.
 */
public class PayMeMateHostedActivity extends AppCompatActivity implements OnTaskCompleted {

    /**
     * The signed request body built by callApi and posted by initUi; it stays null until callApi
     * has run.
     */
    String postData;
    WebView webView;
    /**
     * Scratch map shared by callApi and calltransactionDetailsAPI, each of which clears it before
     * filling it. Being a TreeMap, it hands its entries to MD5Class in ascending key order.
     */
    TreeMap<String, String> hashMapKeys;
    private static final int PERMISSION_REQUEST_CODE = 200;
    /**
     * progress belongs to the back-press transaction lookup and is dismissed in onTaskCompleted.
     * mProgressDialog belongs to image saving and is dismissed by saveImage or onPostExecute.
     */
    ProgressDialog progress, mProgressDialog;
    PreferencesManager preferencesManager;
    /**
     * Set when the WebView navigates to the Alipay client download page. onResume consumes it
     * once, resetting it and loading the default redirect page, which onPageFinished treats as a
     * finished payment.
     */
    boolean isAlipayAppDownloadPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        hashMapKeys = new TreeMap<>();
        preferencesManager = PreferencesManager.getInstance(PayMeMateHostedActivity.this);
        // The permission dialog is asynchronous: its answer arrives later in
        // onRequestPermissionsResult, and page loading continues here without waiting for it.
        requestPermission();
        // Must come before initUi: initUi posts postData, and without this call it would be null
        // and getBytes would throw.
        getRequest();
        initUi();
    }

    /**
     * Reads the request map from the intent, stores its values and builds the signed request
     */
    public void getRequest() {
        // The extra must be a HashMap of strings stored under "Request". If it is absent the
        // result is null, and the first get in saveValues throws a NullPointerException.
        HashMap<String, String> hashMapValues = (HashMap<String, String>) getIntent().getSerializableExtra("Request");
        saveValues(hashMapValues);
        callApi();
    }

    /**
     * Save provided data of transaction
     *
     * @param hashMapValues a given data by user to save preference
     */
    public void saveValues(HashMap<String, String> hashMapValues) {
        // A key absent from the map yields null. SharedPreferences treats putString with null as a
        // removal, so the matching getter later returns its empty-string default.
        preferencesManager.setapi_id(hashMapValues.get("api_id"));
        preferencesManager.setPage_id(hashMapValues.get("hostedPageId"));
        preferencesManager.setMerchant_id(hashMapValues.get("paymemateMerchantID"));
        preferencesManager.setNotification_url(hashMapValues.get("notificationURL"));
        preferencesManager.setCancellation_url(hashMapValues.get("cancelURL"));
        preferencesManager.setRedirection_url(hashMapValues.get("redirectionURL"));
        // The stored usemyfee value is not read back by callApi, which sends the literal "false"
        // instead.
        preferencesManager.setUse_my_fee(hashMapValues.get("usemyfee"));
        preferencesManager.setRandom_str(hashMapValues.get("randomstr"));
        preferencesManager.setAmount(hashMapValues.get("totalamount"));
        preferencesManager.setReference(hashMapValues.get("uniqueReference"));
    }

    /**
     * Checks whether both storage permissions are granted
     *
     * @return true or false concerning Storage permission
     */
    private boolean checkPermission() {
        // Both storage permissions must be granted; a single denial makes the context menu show
        // only the toast.
        int writePermission = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        return writePermission == PackageManager.PERMISSION_GRANTED &&
                readPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Builds the signed request body for the hosted page
     */
    public void callApi() {
        // Clearing drops any keys left by calltransactionDetailsAPI, such as signature, so exactly
        // the nine keys below are signed.
        hashMapKeys.clear();
        hashMapKeys.put("notificationURL", preferencesManager.getNotification_url());
        hashMapKeys.put("paymemateMerchantID", preferencesManager.getMerchant_id());
        hashMapKeys.put("hostedPageId", preferencesManager.getPage_id());
        hashMapKeys.put("randomstr", preferencesManager.getRandom_str());
        hashMapKeys.put("redirectionURL", preferencesManager.getRedirection_url());
        hashMapKeys.put("totalamount", preferencesManager.getAmount());
        hashMapKeys.put("uniqueReference", preferencesManager.getReference());
        hashMapKeys.put("usemyfee", "false");
        hashMapKeys.put("cancelURL", preferencesManager.getCancellation_url());
        // MD5Class builds the body from the sorted map and this context; the resulting string is
        // sent as raw bytes by initUi.
        postData = MD5Class.generateSignedBody(hashMapKeys, PayMeMateHostedActivity.this);
    }

    /**
     * Callback for permission given or denied.
     *
     * @param requestCode  an integer defines which permission is requested
     * @param grantResults of all requested Permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // Android delivers an empty array when the permission interaction is interrupted,
                // and then nothing is shown.
                if (grantResults.length > 0) {
                    // requestPermission asks for READ then WRITE, while the re-request below asks
                    // for WRITE then READ. Both entries must be granted, so the check does not
                    // depend on that order.
                    boolean firstGranted = grantResults[0] == PERMISSION_GRANTED;
                    boolean secondGranted = grantResults[1] == PERMISSION_GRANTED;
                    if (firstGranted && secondGranted) {
                        Toast.makeText(PayMeMateHostedActivity.this, "Permission granted", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PayMeMateHostedActivity.this, "Permission denied", Toast.LENGTH_SHORT).show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale flag is true only after an earlier denial without
                            // "don't ask again"; otherwise the user sees only the denial toast.
                            if (shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE)) {
                                showMessageOKCancel("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    // This re-request comes back into this method, so
                                                    // the cycle repeats until both permissions are
                                                    // granted, the user presses Cancel, or Android stops
                                                    // offering the rationale.
                                                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE},
                                                            PERMISSION_REQUEST_CODE);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows a dialog with OK and Cancel buttons
     *
     * @param message  the text shown in the dialog
     * @param listener called when OK is pressed
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener listener) {
        // Cancel has a null listener, so it only dismisses the dialog.
        new AlertDialog.Builder(PayMeMateHostedActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }


    /**
     * Used for lifecycle handling of activity on resume state
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on return from the external Alipay app or download page; the flag makes
        // that return count once.
        if (isAlipayAppDownloadPage) {
            isAlipayAppDownloadPage = false;
            // Loading this page makes onPageFinished match its first branch and request the
            // transaction details.
            webView.loadUrl("https://www.payhost.example/defaultRedirectNotify");
        }
    }


    /**
     * Used for lifecycle handling of activity on stop state
     */
    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Adds an option to save the touched image when storage permission is granted
     *
     * @param menu     an object of ContextMenu to provide highlight option
     * @param v        an object of View
     * @param menuInfo an object of ContextMenuInfo
     */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The permission is checked each time the menu is built. Without it no item is added and
        // only the toast appears.
        if (checkPermission()) {
            final WebView.HitTestResult result = webView.getHitTestResult();
            // Only image hits carry an image source in getExtra; other long presses add nothing to
            // the menu.
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE
                    || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // Set the title
                menu.setHeaderTitle("Download image");

                // Add the menu items (they are referenced by their ID)
                MenuItem downloadImage = menu.add(
                        Menu.NONE,
                        Menu.FIRST,
                        Menu.NONE,
                        "Save Image");

                // Set the onMenuItemClickListener
                downloadImage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String extra = result.getExtra();
                        // For an inline PNG, the whole "data:image/png;base64," prefix, comma
                        // included, is removed so that only the Base64 payload reaches the
                        // decoder.
                        if (extra.contains("data:image/png;base64")) {
                            extra = extra.replace("data:image/png;base64,", "");
                            byte[] decodedBytes = Base64.decode(extra, Base64.DEFAULT);
                            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                            // The save runs synchronously on the UI thread, and saveImage's
                            // finally block dismisses the dialog shown here.
                            progressDialog();
                            saveImage(decodedBitmap);
                        } else if (extra.contains("http://api.qrsales.example/admin/sales/showQRCode")) {
                            // A remote QR image is fetched on a background task, which shows and
                            // dismisses its own dialog.
                            new DownloadImage().execute(extra);
                        }
                        // Returning false leaves the click unconsumed, so Android may still pass
                        // it to other handlers.
                        return false;
                    }
                });
            }
        } else {
            Toast.makeText(this, "You have not allowed the storage permission.\n" +
                    "Please enable the permission from device settings", Toast.LENGTH_SHORT).show();
        }
    }

    public void progressDialog() {
        // Each call replaces the reference, so only the most recent dialog can be dismissed later.
        mProgressDialog = new ProgressDialog(PayMeMateHostedActivity.this);
        mProgressDialog.setMessage("downloading...");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.show();
    }

    public void saveImage(Bitmap finalBitmap) {
        // The name is the current time in milliseconds, so two saves within the same millisecond
        // write to the same file.
        String fileName = new Date().getTime() + ".png";
        File root = Environment.getExternalStorageDirectory();
        File imageFile = new File(root, fileName);
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value 90 for this format.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // Recording the absolute path in the DATA column and inserting the row makes the saved
            // file visible to gallery apps through MediaStore.
            image.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
            Toast.makeText(PayMeMateHostedActivity.this, "Image saved successfully ( " + fileName + " )", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // The stream is closed by now; the partial file is removed and the user told.
            ex.printStackTrace();
            imageFile.delete();
            Toast.makeText(PayMeMateHostedActivity.this, "Image could not be saved", Toast.LENGTH_SHORT).show();
        } finally {
            // This runs on both the success path and the failure path, but only dismisses a dialog
            // that is still showing.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

    }

    /**
     * Download an image showed by QR code for further use
     * on its execution progressDialog show and on its completion dismiss loading
     */
    private class DownloadImage extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; execute is always called with one.
            String imageURL = urls[0];
            Bitmap bitmap = null;
            // Download Image from URL
            try (InputStream input = new URL(imageURL).openStream()) {
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null when the download or decoding failed; saveImage then throws inside its try
            // block and tells the user that the save failed.
            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the dialog appears before the download starts
            // on the worker thread.
            progressDialog();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // onPreExecute has set mProgressDialog, so it is non-null here. Dismissing it first
            // means saveImage's finally block finds nothing showing.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            saveImage(bitmap);
        }
    }

    /**
     * Requests the read and write storage permissions
     */
    private void requestPermission() {
        // The answer for this request code is handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
    }

    /**
     * Check whether a package is installed on the device
     *
     * @param packageName the package name to look up
     * @return true or false
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            // GET_ACTIVITIES only widens the returned info; reaching the next line means the
            // package exists.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The lookup threw NameNotFoundException, so the package is not installed.
        return false;
    }

    /**
     * Initialize the WebView and post the signed request for the hosted page
     */
    public void initUi() {
        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the hosted page to run its scripts.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        // Registering the WebView for a context menu makes a long press call onCreateContextMenu.
        registerForContextMenu(webView);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
                                     // HTTP errors and load errors are ignored, so the WebView
                                     // keeps whatever it shows.
                                     @Override
                                     public void onReceivedHttpError(
                                             WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                     }

                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                                     }


                                     // Returning false lets the WebView load the URL itself;
                                     // returning true means it does not load it.
                                     @Override
                                     public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                         // remember when the Alipay client download page is opened
                                         if (url.contains("https://mobilecodec.alipay.com/client_download.htm")) {
                                             isAlipayAppDownloadPage = true;

                                         } else if (url.contains("http://api.qrsales.example/admin/sales/downloadQRCode")) {
                                             new DownloadImage().execute(url);
                                         }
                                         if (URLUtil.isNetworkUrl(url)) {
                                             return false;
                                         } else if (url.contains("alipays://platformapi/startapp")) {
                                             if (appInstalledOrNot("com.eg.android.AlipayGphone")) {
                                                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                 startActivity(intent);
                                             }
                                         } else {
                                             if (appInstalledOrNot(url)) {
                                                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                 startActivity(intent);
                                             }
                                         }
                                         return true;
                                     }

                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                         // Pages on the pay.qrsales host never trigger the result.
                                         // An empty redirection or cancel URL matches no page.
                                         if (url.contains("https://www.payhost.example/defaultRedirectNotify") && (!url.contains("http://pay.qrsales.example/"))) {
                                             calltransactionDetailsAPI();
                                         } else if (!preferencesManager.getRedirection_url().isEmpty() && url.contains(preferencesManager.getRedirection_url()) && (!url.contains("http://pay.qrsales.example/"))) {
                                             calltransactionDetailsAPI();
                                         } else if (!preferencesManager.getCancellation_url().isEmpty() && url.contains(preferencesManager.getCancellation_url()) && (!url.contains("http://pay.qrsales.example/"))) {
                                             // The cancellation result also uses code 200, so
                                             // callers tell the outcomes apart by the extra key,
                                             // "Cancelled" or "TransactionDetails".
                                             Intent returnIntent = new Intent();
                                             returnIntent.putExtra("Cancelled", "Transaction Cancelled");
                                             setResult(200, returnIntent);
                                             finish();
                                         }
                                     }

                                     @Override
                                     public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                         // Every SSL error cancels the load; no certificate error
                                         // is allowed to proceed.
                                         handler.cancel();
                                     }
                                 }

        );
        // postUrl sends postData as a POST body; getBytes uses the platform default charset, which
        // is UTF-8 on Android.
        webView.postUrl("https://www.payhost.example/api/v1/getHostedPage", postData.getBytes());
    }

    /**
     * Requests the transaction details; the response arrives in onTaskCompleted
     */
    public void calltransactionDetailsAPI() {
        // Clearing removes the nine hosted-page keys, so only the three keys below are signed.
        hashMapKeys.clear();
        hashMapKeys.put("paymemateMerchantID", preferencesManager.getMerchant_id());
        // A fresh millisecond timestamp is used as randomstr on every call.
        hashMapKeys.put("randomstr", "" + new Date().getTime());
        hashMapKeys.put("uniqueReference", preferencesManager.getReference());
        // The signature is computed over the three entries already present and then added, leaving
        // four entries in the map.
        hashMapKeys.put("signature", MD5Class.generateSignature(hashMapKeys, PayMeMateHostedActivity.this));
        // A separate copy, so later clears of hashMapKeys do not change this request map.
        HashMap<String, String> request = new HashMap<>(hashMapKeys);
        // The call is asynchronous; the reply reaches onTaskCompleted tagged
        // "getTransactionDetail".
        new OkHttpHandler(this, this, request, "getTransactionDetail").execute("https://www.payhost.example/api/v1/getTransactionDetail");
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the activity; it closes only when
        // onTaskCompleted receives a non-empty result.
        openProgressDialog();
        calltransactionDetailsAPI();
    }

    public void openProgressDialog() {
        progress = new ProgressDialog(this);
        progress.setMessage("Loading.......");
        // The dialog cannot be cancelled, so the user waits for the reply.
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();
    }

    @Override
    public void onTaskCompleted(String result, String type) throws Exception {
        // progress is null when the lookup came from onPageFinished rather than a back press.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // An empty reply only dismisses the dialog and leaves the user on the page.
        if (!result.equals("")) {
            if (type.equals("getTransactionDetail")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("TransactionDetails", result);
                // The raw response string is returned to the caller under "TransactionDetails".
                setResult(200, returnIntent);
                finish();
            }
        }
    }
}
