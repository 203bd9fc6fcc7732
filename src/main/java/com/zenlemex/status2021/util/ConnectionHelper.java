/*
 * Wraps a Context to give screens one place for the "status" SharedPreferences, connectivity and
 * display queries, toasts and the blocked-session dialog. saveStatus hands a download to a
 * background SaveTask, which writes the file, optionally stamps a watermark and records the item
 * in DownloadDatabase, while the static downloadEnabled flag stays false until the result is
 * shown. toggleFavourite posts an encoded request and reports through toasts and a
 * FavoriteCallback. The listeners given to the longer constructors receive the fullscreen flag and
 * the ad-gated action key.
 */
package com.zenlemex.status2021.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.Login;

import app.database.DownloadDatabase;
import app.listener.ActionListener;
import app.listener.FavoriteCallback;
import app.listener.ItemClickListener;
import app.listener.MessageListener;
import app.model.StatusItem;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screens' shared helper: network and login state, the user's preferences, messages, the
 * session alert, installed apps, downloads, favourites and the ad gate.
 */
public class ConnectionHelper {

    // false while a download runs
    public static boolean downloadEnabled = true;
    // set by a screen that sends a guest to Login; Login then returns there
    public static boolean loginRequested = false;

    /**
     * Preference keys shared with callers such as the splash screen, which reads themeKey directly
     * from sharedPreferences.
     */
    public final String themeKey = "theme", notificationKey = "notification", loginKey = "login",
            userIdKey = "user_id", userNameKey = "user_name", userImageKey = "user_image", languageKey = "lang_ids";

    public SharedPreferences sharedPreferences;
    /**
     * One editor serves every write below; each chain ends in commit, which writes synchronously
     * and returns only after the values are stored.
     */
    public SharedPreferences.Editor editor;

    private Context context;
    private ItemClickListener itemClickListener;
    private ActionListener actionListener;
    private MessageListener messageListener;

    public ConnectionHelper(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("status", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public ConnectionHelper(Context context, ItemClickListener itemClickListener) {
        this(context);
        this.itemClickListener = itemClickListener;
    }

    public ConnectionHelper(Context context, ItemClickListener itemClickListener, ActionListener actionListener, MessageListener messageListener) {
        this(context, itemClickListener);
        this.actionListener = actionListener;
        this.messageListener = messageListener;
    }

    /**
     * getActiveNetworkInfo returns null when there is no network, which counts as offline, as does
     * a network that exists but is not yet connected.
     */
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isLoggedIn() {
        return sharedPreferences.getBoolean(loginKey, false);
    }

    public String getUserId() {
        // Returns "0" when no id is stored, as after logout.
        return sharedPreferences.getString(userIdKey, "0");
    }

    public void login(String userId, String name, String image) {
        // All four values go in one commit, so they change together.
        editor.putBoolean(loginKey, true).putString(userIdKey, userId).putString(userNameKey, name)
                .putString(userImageKey, image).commit();
    }

    public void logout() {
        editor.putBoolean(loginKey, false).remove(userIdKey).remove(userNameKey).remove(userImageKey).commit();
    }

    // The chosen languages' ids, "1,2"; empty means all
    public String getLanguageIds() {
        return sharedPreferences.getString(languageKey, "");
    }

    public void setLanguageIds(String ids) {
        editor.putString(languageKey, ids).commit();
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The server answers "-2" when the account is blocked or deleted: the alert's OK logs the
     * user out and opens Login.
     */
    public void showSessionMessage(String message) {
        // Not cancelable, so Back and outside taps cannot dismiss it and only OK closes it.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    logout();
                    // NEW_TASK with CLEAR_TASK empties the existing task, so Login becomes its
                    // only screen and Back cannot reach the screens of the blocked session.
                    context.startActivity(new Intent(context, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                })
                .show();
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public boolean isRtl() {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public boolean isDarkMode() {
        // Masks uiMode down to its night bits, so this reflects the mode in effect, whether the
        // app or the system set it.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // 999 -> "999", 1500 -> "1.5K", 2000000 -> "2M"
    public String formatCount(double count) {
        String[] units = {"", "K", "M", "B"};
        int unit = 0;
        // Divides by 1000 per step but stops at "B", so 2,000,000,000,000 ends as count 2000 and
        // prints "2000B".
        while (count >= 1000 && unit < units.length - 1) {
            count /= 1000;
            unit++;
        }
        // Truncates to one decimal rather than rounding: 1999 becomes 1.999, then floor(19.99)/10
        // = 1.9, giving "1.9K".
        double rounded = Math.floor(count * 10) / 10;
        // A whole result drops the ".0": 1000 gives 1.0, which prints as "1K", not "1.0K".
        String number = rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
        return number + units[unit];
    }

    private boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsappInstalled() { return isAppInstalled("com.whatsapp"); }

    public boolean isFacebookInstalled() { return isAppInstalled("com.facebook.katana"); }

    public boolean isMessengerInstalled() { return isAppInstalled("com.facebook.orca"); }

    public boolean isInstagramInstalled() { return isAppInstalled("com.instagram.android"); }

    public boolean isTwitterInstalled() { return isAppInstalled("com.twitter.android"); }

    /**
     * Downloads the status's media into the app's download folder in the background and records
     * it in DownloadDatabase. downloadEnabled stays false until it is done.
     */
    public void saveStatus(String id, String title, String categoryName, String watermarkImage, String imageUrl,
                           String videoUrl, String layout, String statusType, String watermarkOnOff, String isFavourite) {
        // Cleared before the task starts and set again only in onPostExecute, so callers can
        // refuse a second download in the meantime.
        downloadEnabled = false;
        // Example: id "42" with type "video" gives status_42.mp4 in the video folder; "gif" gives
        // status_42.gif and any other type status_42.jpg, both in the image folder.
        String fileName = "status_" + id + (statusType.equals("video") ? ".mp4" : statusType.equals("gif") ? ".gif" : ".jpg");
        File file = new File(statusType.equals("video") ? ApiConfig.videoDownloadPath : ApiConfig.imageDownloadPath, fileName);
        String source = statusType.equals("video") ? videoUrl : imageUrl;
        // Only a picture takes the watermark: GIFs and videos are saved as served, as re-encoding
        // them needs an encoder that the app's libraries don't have
        String watermark = statusType.equals("image") && "true".equals(watermarkOnOff) ? watermarkImage : "";
        new SaveTask(file, source, watermark, new StatusItem("", id, statusType, title, layout, imageUrl, imageUrl, "", "", "",
                categoryName, "", "", isFavourite, "", "")).execute();
    }

    /**
     * Downloads on a background thread in doInBackground, then reports on the main thread in
     * onPostExecute.
     */
    private class SaveTask extends AsyncTask<String, String, Boolean> {
        private final File file;
        private final String source, watermark;
        private final StatusItem item;

        SaveTask(File file, String source, String watermark, StatusItem item) {
            this.file = file;
            this.source = source;
            this.watermark = watermark;
            this.item = item;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Creates the target folder first, since FileOutputStream fails when the parent
            // directory is missing.
            file.getParentFile().mkdirs();
            try (InputStream input = new URL(source).openStream(); OutputStream output = new FileOutputStream(file)) {
                if (!watermark.isEmpty()) {
                    // The decoded picture is re-encoded as JPEG at quality 100, so the stored
                    // bytes differ from the served ones.
                    withWatermark(BitmapFactory.decodeStream(input)).compress(Bitmap.CompressFormat.JPEG, 100, output);
                } else {
                    byte[] data = new byte[8192];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                }
            } catch (Exception e) {
                // Any exception lands here, including the NullPointerException from a null bitmap
                // when a stream cannot be decoded; the partly written file, already closed by
                // try-with-resources, is deleted so nothing broken is kept or recorded.
                file.delete();
                return false;
            }
            // The database record is written only after the file closed without error, and it
            // stores the file's bare name rather than its path.
            item.setFileName(file.getName());
            new DownloadDatabase(context).addDownload(item);
            return true;
        }

        // The watermark image, a quarter of the picture's width, in the picture's bottom right corner
        private Bitmap withWatermark(Bitmap picture) throws IOException {
            // Decoded bitmaps are immutable by default, so a mutable ARGB_8888 copy is made for
            // the Canvas to draw on.
            Bitmap marked = picture.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap mark;
            try (InputStream input = new URL(watermark).openStream()) {
                mark = BitmapFactory.decodeStream(input);
            }
            int width = marked.getWidth() / 4;
            // Keeps the mark's aspect ratio with integer math: an 800x600 picture and a 200x100
            // mark give width 200, height 100 and a destination rect from (600, 500) to (800,
            // 600).
            int height = width * mark.getHeight() / mark.getWidth();
            new Canvas(marked).drawBitmap(mark, null, new Rect(marked.getWidth() - width,
                    marked.getHeight() - height, marked.getWidth(), marked.getHeight()), null);
            return marked;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            downloadEnabled = true;
            showMessage(context.getResources().getString(saved ? R.string.download_complete : R.string.failed_try_again));
        }
    }

    /**
     * Asks the server to add or remove the status from the user's favourites; the callback gets
     * the new flag ("true"/"false") and the server's message.
     */
    public void toggleFavourite(String postId, String userId, String type, FavoriteCallback callback) {
        // Gson serialises the RequestSigner's fields into the base JSON object, and the request
        // fields are added on top of it.
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(context));
        jsParams.addProperty("method_name", "favourite_post");
        jsParams.addProperty("user_id", userId);
        jsParams.addProperty("post_id", postId);
        jsParams.addProperty("type", type);
        RequestParams params = new RequestParams();
        // The whole JSON goes as one "data" form field after passing through
        // RequestSigner.base64Encode.
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        new AsyncHttpClient().post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        // Status "-2" shows the non-cancelable session dialog; any other status
                        // code only toasts the server's message.
                        if (mainJson.getString("status").equals("-2")) {
                            showSessionMessage(mainJson.getString("message"));
                        } else {
                            showMessage(mainJson.getString("message"));
                        }
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                        String message = data.getString("msg");
                        showMessage(message);
                        // The callback runs only on this path: with success "1" it receives
                        // is_favourite, otherwise an empty flag, always together with the message
                        // already toasted.
                        callback.onResult(data.getString("success").equals("1") ? data.getString("is_favourite") : "", message);
                    }
                } catch (JSONException e) {
                    // Also reached when a well-formed answer lacks a key, since getString and
                    // getJSONObject throw JSONException then; the callback is not called.
                    showMessage(context.getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showMessage(context.getResources().getString(R.string.failed_try_again));
            }
        });
    }

    // Hands the full screen flag on to the screen's listener
    public void setFullscreen(boolean fullscreen) {
        if (messageListener != null) {
            messageListener.onMessage(fullscreen);
        }
    }

    /**
     * An ad is due every adInterval gated actions. Ad networks are not part of this build, so
     * the count goes on and the action runs at once, as it would after the ad was closed.
     */
    public void showAd(String key, String extra) {
        ApiConfig.adCount++;
        // With adInterval 3 the count goes 1, 2, then 3, which resets it to 0, so every third call
        // is the point where an ad is due.
        if (ApiConfig.adCount >= ApiConfig.adInterval) {
            ApiConfig.adCount = 0;
        }
        if (actionListener != null) {
            // The action key is passed on whether or not an ad was due.
            actionListener.onAction(key);
        }
    }
}
