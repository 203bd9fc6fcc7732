/*
 * Builds the salt, sign and package_name values that Gson writes under those names. Field
 * initializers run before either constructor body: salt is a random 0 to 899 as text, and sign is
 * the MD5 hex of the constant key followed by that salt. Each new instance draws a fresh salt, so
 * the sign usually differs per request.
 */
package com.zenlemex.status2021.util;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class RequestSigner {

    @SerializedName("salt")
    private String salt = "" + generateSalt();

    @SerializedName("sign")
    private String sign = md5Hex("YOUR_SIGN_KEY" + salt);

    @SerializedName("package_name")
    private String packageName;

    public RequestSigner(Activity activity)
    {
        packageName =  activity.getApplication().getPackageName();
    }

    public RequestSigner(Context context)
    {
        packageName =  context.getApplicationContext().getPackageName();

    }


    private int generateSalt() {

        Random r = new Random();

        return r.nextInt(900);

    }

    private String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte bytes[] = md.digest();

            StringBuilder sb = new StringBuilder();
            // "%02x" pads each byte to two digits and prints a negative byte such as -1 as ff. The
            // 16 digest bytes therefore give 32 characters.
            for (int i = 0; i < bytes.length; i++)
                sb.append(String.format("%02x", bytes[i]));

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // The result is null only when MD5 is unavailable.
        return null;

    }


    public static String base64Encode(String stringToEncode) {

        // Base64.DEFAULT adds line breaks, including a trailing newline.
        byte[] encode = Base64.encode(stringToEncode.getBytes(), Base64.DEFAULT);
        return new String(encode);

    }

}
