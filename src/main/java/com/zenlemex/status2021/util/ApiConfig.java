package com.zenlemex.status2021.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApiConfig {

    // The app's server; a test or the start example points it at the stand-in in stubs/api.
    public static String API_URL = "http://127.0.0.1:8080/";

    // An answer that holds this key is an error: {"status": code, "message": text}
    public static final String ERROR_KEY = "status";

    // A successful answer carries its result under this key
    public static final String DATA_KEY = "data";

    private static final String root = Environment.getExternalStorageDirectory() + "/Status2021/";

    // WhatsApp's status folder, relative to the external storage
    public static final String statusFolder = "WhatsApp/Media/.Statuses";
    // Statuses saved from WhatsApp's folder
    public static final String downloadFolder = root + "Saved Status/";
    // Statuses downloaded from the server
    public static final String videoDownloadPath = root + "Video/";
    public static final String imageDownloadPath = root + "Image/";

    // The files the status grids list: WhatsApp's statuses, saved images, saved videos and gifs
    public static List<File> statusFiles = new ArrayList<>();
    public static List<File> downloadFiles = new ArrayList<>();
    public static List<File> downloadStatusFiles = new ArrayList<>();

    // An ad is due every adInterval gated actions; adCount counts them
    public static int adCount = 0;
    public static int adInterval = 3;
}
