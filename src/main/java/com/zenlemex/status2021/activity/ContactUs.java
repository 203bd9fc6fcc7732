package com.zenlemex.status2021.activity;

import androidx.appcompat.app.AppCompatActivity;

public class ContactUs extends AppCompatActivity {
}
