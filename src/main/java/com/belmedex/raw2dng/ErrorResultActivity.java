/*
 * Shows an error report passed in through an intent extra, logs how many lines it has to analytics
 * and lets the user copy the text to the clipboard or close the screen. If the activity receives a
 * new intent while it is still open, onNewIntent swaps in the new text and stores that intent.
 */
package com.belmedex.raw2dng;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

public class ErrorResultActivity extends Activity {

    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_result);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        final Intent intent = getIntent();

        final TextView errormessages = findViewById(R.id.errormessages);
        errormessages.setText(intent.getStringExtra(ConverterService.EXTRA_ERROR_MESSAGES));
        Bundle eventBundle = new Bundle();
        // The line count is the number of parts from splitting on newlines, and trailing empty
        // parts are dropped: "a\nb\n" counts 2. A missing extra leaves the view empty, and ""
        // still counts as 1.
        eventBundle.putString("lines", String.valueOf(errormessages.getText().toString().split("\n").length));
        mFirebaseAnalytics.logEvent("errorResult", eventBundle);

        findViewById(R.id.copyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Reads the text from the view when the button is pressed, so it copies whatever
                // onNewIntent last put there.
                ClipData clip = ClipData.newPlainText("raw2dng error message", errormessages.getText());
                clipboard.setPrimaryClip(clip);
            }
        });

        findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        TextView errormessages = findViewById(R.id.errormessages);
        errormessages.setText(intent.getStringExtra(ConverterService.EXTRA_ERROR_MESSAGES));
        // Stores the new intent so later getIntent() calls see the latest error messages instead
        // of the first ones.
        setIntent(intent);
    }

}
