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
    public static final String errorKey = ERROR_KEY, STATUS_KEY = ERROR_KEY, STATUS_TAG = ERROR_KEY, KEY_ERROR = ERROR_KEY, ERROR = ERROR_KEY;

    // A successful answer carries its result under this key
    public static final String DATA_KEY = "data";
    public static final String dataKey = DATA_KEY, DATA_TAG = DATA_KEY, KEY_DATA = DATA_KEY, ARRAY_NAME = DATA_KEY;

    private static final String root = Environment.getExternalStorageDirectory() + "/Status2021/";

    // WhatsApp's status folder, relative to the external storage
    public static final String statusFolder = "WhatsApp/Media/.Statuses";
    // Statuses saved from WhatsApp's folder
    public static final String downloadFolder = root + "Saved Status/";
    public static final String downloadStatusPath = downloadFolder;
    // Statuses downloaded from the server
    public static final String videoFolderPath = root + "Video/";
    public static final String videoDownloadPath = videoFolderPath;
    public static final String gifFolderPath = root + "Image/";
    public static final String imageDownloadPath = gifFolderPath;

    // The files the status grids list: WhatsApp's statuses, saved images, saved videos and gifs
    public static List<File> statusFiles = new ArrayList<>();
    public static List<File> downloadFiles = new ArrayList<>();
    public static List<File> downloadStatusFiles = new ArrayList<>();

    // An ad is due every adInterval gated actions; adCount counts them
    public static int adCount = 0;
    public static int adInterval = 3;
}
