// Stand-in for com.music.ringdroid.RingdroidEditActivity, the maker's ringtone editor, which is not in the sources.
package com.music.ringdroid;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the path of the file it was given in extra "file_name".
 */
public class RingdroidEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getIntent().getStringExtra("file_name"));
        setContentView(textView);
    }
}
