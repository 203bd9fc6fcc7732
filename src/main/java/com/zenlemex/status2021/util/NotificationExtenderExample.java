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

import androidx.core.app.k.b_2;
import androidx.core.app.k.c_2;
import androidx.core.app.k.e_2;

import com.onesignal.a0;
import com.onesignal.e1;
import com.onesignal.f1;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.SplashScreen;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class NotificationExtenderExample extends a0

{

    private String appName, title, message, imageUrl, id, statusType, externalLink, type, pageTitle;


    public static Bitmap downloadBitmap(String url) {

        try {

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();

            urlConnection.setDoInput(true);

            urlConnection.connect();

            InputStream input = urlConnection.getInputStream();

            Bitmap myBitmap = BitmapFactory.decodeStream(input);

            return myBitmap;

        } catch (IOException e) {
            return null;
        }

    }

    // The icon color is only applied on Lollipop and newer
    private int applySmallIcon(e_2 notif) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            notif.i(getIconColor());

        return R.drawable.ic_stat_onesignal_default;
    }


    private int getIconColor() {

        return getResources().getColor(R.color.icon_nf);

    }


    @SuppressLint("WrongConstant")
    private void showNotification() {


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent;

        if(externalLink.equals("false") || externalLink.trim().isEmpty())
        {
            notificationIntent = new Intent(this, SplashScreen.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("type", type);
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = getResources().getString(R.string.app_name); // The user-visible name of the channel.
            NotificationChannel mChannel = new NotificationChannel(appName, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);
        }

        @SuppressLint("WrongConstant") PendingIntent intent = PendingIntent.getActivity(this, new Random().nextInt(8999) + 1000,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        e_2 builder = new e_2(this);


        builder.g(true);
        builder.C(uri);
        builder.g(true);
        builder.h(appName);
        builder.v(Color.RED, 800, 800);

        builder.B(applySmallIcon(builder));

        builder.m(message);
        builder.E(title);

        if (imageUrl != null) {


            b_2 bigPictureStyle = new b_2();
            Bitmap myBitmap = downloadBitmap(imageUrl);
            bigPictureStyle.h(myBitmap);
            bigPictureStyle.i(title);

            builder.D(bigPictureStyle);


        } else {

            c_2 bigTextStyle = new c_2();
            bigTextStyle.g(title);
            builder.D(bigTextStyle);
        }

        int _n_id = new Random().nextInt(8999) + 1000;

        builder.k(intent);

        notificationManager.notify(_n_id, builder.b());

    }

    @Override
    protected boolean l(f1 notification) {

        appName             =   getResources().getString(R.string.app_name);
        message             =   notification.a.d;
        title               =   notification.a.e;
        imageUrl            =   notification.a.g;
        e1 payload          =   notification.a;

        try {

            externalLink = payload.f.getString("external_link");
            type = notification.a.f.getString("type");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try
        {

            switch(type)
            {
                case "category":
                    id = notification.a.f.getString("id");
                    pageTitle = notification.a.f.getString("title");
                    break;
                case "single_status":
                    id = notification.a.f.getString("id");
                    statusType = notification.a.f.getString("status_type");
                    pageTitle = notification.a.f.getString("title");
                    break;
                case "account_status":
                    id = notification.a.f.getString("id");
                    break;
                default:
                    break;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        showNotification();

        return true;
    }


}
