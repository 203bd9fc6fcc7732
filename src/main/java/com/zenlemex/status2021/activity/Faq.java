package com.zenlemex.status2021.activity;

import androidx.appcompat.app.AppCompatActivity;

public class Faq extends AppCompatActivity {
}
