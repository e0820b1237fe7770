/*
 * Activity base that gives every subclass a BrineRio helper bound to itself, created in onCreate
 * and null before it.
 */
package com.brinerio.Activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import com.brinerio.BrineRio;

public class BaseActivity extends AppCompatActivity {
    public BrineRio wisdom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wisdom = new BrineRio(this);
    }
}
