/*
 * Turns each incoming OneSignal push into a local Android notification. onNotificationProcessing
 * copies the payload's body, title and big-picture URL and the extras external_link, type, id,
 * status_type and title into fields, then calls showNotification, which reads those fields. A
 * non-empty link other than "false" becomes an ACTION_VIEW intent; otherwise the tap opens
 * SplashScreen with type and, depending on type, id, status_type and page title. The two methods
 * share state only through these fields, so showNotification must run after the fields are filled.
 * Returning true stops OneSignal from showing its own copy.
 */
package com.zenlemex.status2021.util;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.SplashScreen;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class NotificationExtenderExample extends NotificationExtenderService

{

    /**
     * id, statusType and pageTitle are assigned only for matching types, so for any other type
     * they keep an earlier call's values or null. appName also serves as the channel id.
     */
    private String appName, title, message, imageUrl, id, statusType, externalLink, type, pageTitle;


    /**
     * Fetches and decodes the image on the calling thread and blocks until done. It returns null
     * on any IOException, including the MalformedURLException that an empty string raises, and
     * also when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap downloadBitmap(String url) {

        try {

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

            urlConnection.setDoInput(true);

            urlConnection.connect();

            InputStream input = urlConnection.getInputStream();

            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            urlConnection.disconnect();

            return bitmap;

        } catch (IOException e) {
            return null;
        }

    }

    // The icon color is only applied on Lollipop and newer
    private int applySmallIcon(NotificationCompat.Builder builder) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setColor(getIconColor());

        return R.drawable.ic_stat_onesignal_default;
    }


    private int getIconColor() {

        return getResources().getColor(R.color.icon_nf);

    }


    @SuppressLint("WrongConstant")
    private void showNotification() {


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;

        // Any link other than "false" or blank opens directly. An absent key reaches here as "",
        // because optString returns "" for missing keys, and goes the in-app way.
        if(externalLink.equals("false") || externalLink.trim().isEmpty())
        {
            notificationIntent = new Intent(this, SplashScreen.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("type", type);
            // Extras depend on type: id for the three known types, status_type and title for
            // single_status, and title for category. An unknown or empty type sends only "type".
            if(type.equals("account_status") || type.equals("single_status") || type.equals("category"))
            notificationIntent.putExtra("id", id);
            if(type.equals("single_status"))
            {
                notificationIntent.putExtra("status_type", statusType);
                notificationIntent.putExtra("title", pageTitle);
            }
            if(type.equals("category"))
            {
                   notificationIntent.putExtra("title", pageTitle);
            }
        }
        else
        {
            notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(externalLink));
        }

        // From Android O a notification needs a channel. The id is appName, which matches
        // setChannelId below. Creating the channel again on each push reuses the existing channel
        // of the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = getResources().getString(R.string.app_name); // The user-visible name of the channel.
            NotificationChannel channel = new NotificationChannel(appName, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // The request code is nextInt(8999)+1000, so it falls in 1000 to 9998. Different codes
        // keep each notification's PendingIntent, and its extras, apart under FLAG_UPDATE_CURRENT.
        // FLAG_IMMUTABLE declares mutability, which apps targeting Android 12 must do.
        @SuppressLint("WrongConstant") PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(8999) + 1000,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);


        builder.setAutoCancel(true);
        builder.setSound(soundUri);
        builder.setChannelId(appName);
        builder.setLights(Color.RED, 800, 800);

        builder.setSmallIcon(applySmallIcon(builder));

        builder.setContentText(message);
        builder.setContentTitle(title);

        // Any non-null URL takes the picture style, even an empty one. A failed download then
        // leaves the picture unset, with the title still shown.
        if (imageUrl != null) {


            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(downloadBitmap(imageUrl));
            bigPictureStyle.setBigContentTitle(title);

            builder.setStyle(bigPictureStyle);


        } else {

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            builder.setStyle(bigTextStyle);
        }

        // A random id in the same 1000 to 9998 range, so each push normally gets its own slot
        // instead of replacing the last one.
        int notificationId = new Random().nextInt(8999) + 1000;

        builder.setContentIntent(pendingIntent);

        notificationManager.notify(notificationId, builder.build());

    }

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {

        appName             =   getResources().getString(R.string.app_name);
        message             =   notification.payload.body;
        title               =   notification.payload.title;
        imageUrl            =   notification.payload.bigPicture;

        try {

            // If additionalData is null the call throws. Both fields then fall back to "", which
            // gives the in-app branch with an empty type.
            externalLink = notification.payload.additionalData.optString("external_link");
            type = notification.payload.additionalData.optString("type");

        } catch (Exception e) {
            e.printStackTrace();
            externalLink = type = "";
        }

        try
        {

            // getString throws when a key is missing, which ends that case early. A category push
            // with id but no title sets id and leaves pageTitle as it was.
            switch(type)
            {
                case "category":
                    id = notification.payload.additionalData.getString("id");
                    pageTitle = notification.payload.additionalData.getString("title");
                    break;
                case "single_status":
                    id = notification.payload.additionalData.getString("id");
                    statusType = notification.payload.additionalData.getString("status_type");
                    pageTitle = notification.payload.additionalData.getString("title");
                    break;
                case "account_status":
                    id = notification.payload.additionalData.getString("id");
                    break;
                default:
                    break;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The notification is shown even when the extras failed to parse.
        showNotification();

        return true;
    }


}
