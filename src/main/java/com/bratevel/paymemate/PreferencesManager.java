/*
 * Keeps the payment request values as strings in one private SharedPreferences file, reached
 * through a lazily created single instance. Each setter writes one key with apply, and each getter
 * returns the stored string, or an empty string when the key is absent. The activity writes every
 * value in saveValues and reads them back when signing requests and matching page URLs.
 */
package com.bratevel.paymemate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Preference manager with getters and setters for the payment request values
 * kept in the shared preferences of the application
 */

public class PreferencesManager {

    /**
     * Created by the first getInstance call and reused after that; there is no locking around the
     * creation.
     */
    private static PreferencesManager preferencesManager;
    /**
     * These hold key names, not values. api_id is stored under the key "app_id", which differs
     * from its field name.
     */
    private static String merchant_id = "merchant_id";
    private static String api_id = "app_id";
    private static String page_id = "page_id";
    private static String random_str = "random_str";
    private static String notification_url = "notification_url";
    private static String cancellation_url = "cancellation_url";
    private static String redirection_url = "redirection_url";
    private static String use_my_fee = "use_my_fee";
    private static String amount = "amount";
    private static String reference = "reference";

    public String getAmount() {
        // The empty default makes absent values safe to test with isEmpty, which onPageFinished
        // relies on for the redirection and cancellation URLs.
        return sharedPreferences.getString(amount, "");
    }

    public void setAmount(String amount1) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(amount, amount1);
        editor.apply();
    }

    public String getReference() {
        return sharedPreferences.getString(reference, "");
    }

    public void setReference(String reference1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(reference, reference1);
        editor.apply();
    }

    public String getRandom_str() {
        return sharedPreferences.getString(random_str, "");
    }

    public void setRandom_str(String random_str1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(random_str, random_str1);
        editor.apply();
    }

    public String getapi_id() {
        return sharedPreferences.getString(api_id, "");
    }

    public void setapi_id(String api_id1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(api_id, api_id1);
        editor.apply();
    }

    public String getMerchant_id() {
        return sharedPreferences.getString(merchant_id, "");
    }

    public void setMerchant_id(String merchant_id1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(merchant_id, merchant_id1);
        editor.apply();
    }

    public String getPage_id() {
        return sharedPreferences.getString(page_id, "");
    }

    public void setPage_id(String page_id1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(page_id, page_id1);
        editor.apply();
    }

    public String getNotification_url() {
        return sharedPreferences.getString(notification_url, "");
    }

    public void setNotification_url(String notification_url1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(notification_url, notification_url1);
        editor.apply();
    }

    public String getRedirection_url() {
        return sharedPreferences.getString(redirection_url, "");
    }

    public void setRedirection_url(String redirection_url1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(redirection_url, redirection_url1);
        editor.apply();
    }

    public String getCancellation_url() {
        return sharedPreferences.getString(cancellation_url, "");
    }

    public void setCancellation_url(String cancellation_url1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cancellation_url, cancellation_url1);
        editor.apply();
    }

    public String getUse_my_fee() {
        return sharedPreferences.getString(use_my_fee, "");
    }

    public void setUse_my_fee(String use_my_fee1) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(use_my_fee, use_my_fee1);
        editor.apply();
    }


    public static final String SHARED_PREFERENCES_NAME = "PayMeMatePref";

    /**
     * Static and assigned in the constructor, so it is set once on the first getInstance call and
     * shared from then on.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Opens the shared preferences used by this manager
     * @param context object of context where it is called for initialization
     */
    private PreferencesManager(Context context) {
        // The file is readable only by this application.
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the single instance, creating it on first use
     * @param context object for preferences
     * @return the shared PreferencesManager instance
     */
    public static PreferencesManager getInstance(Context context) {
        // Only the context of the first call is used to open the preferences; the contexts of
        // later calls are only logged.
        if (preferencesManager == null) {
            Log.v("Preference status", "new object of " + context);
            preferencesManager = new PreferencesManager(context);
        } else {
            Log.v("Preference status", "old object of " + context);
        }

        return preferencesManager;
    }


    /**
     * Clear all saved preferences
     */
    public void clearPreferences() {
        // An editor applies clear before any puts, whatever their order in the code, so the two
        // empty terminal entries remain stored after this call.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("terminalId", "");
        editor.putString("terminalIp", "");
        editor.clear();
        editor.apply();
    }
}
