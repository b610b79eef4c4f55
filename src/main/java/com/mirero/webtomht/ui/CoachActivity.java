/*
 * Shows a full-screen hint page. The caller passes a layout resource ID through newIntent,
 * onCreate inflates that layout into the activity_coach content holder, and a single button closes
 * the screen.
 */
package com.mirero.webtomht.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.mirero.webtomht.R;

public class CoachActivity extends AppCompatActivity {

    public static final String EXTRA_CONTENT_LAYOUT_ID = "content_layout_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coach);
        // When the extra is absent this returns -1, and inflating -1 throws
        // Resources.NotFoundException, so the intent must come from newIntent.
        int layoutId = getIntent().getIntExtra(EXTRA_CONTENT_LAYOUT_ID, -1);
        ViewGroup contentHolder = findViewById(R.id.activity_coach_content);
        final LayoutInflater inflater = LayoutInflater.from(CoachActivity.this);
        // Because the root is non-null, inflate attaches the layout as a child of contentHolder.
        inflater.inflate(layoutId, contentHolder);
        findViewById(R.id.activity_coach_button).setOnClickListener(v -> finish());
    }

    public static Intent newIntent(Activity activity, int layoutId) {
        Intent intent = new Intent(activity, CoachActivity.class);
        intent.putExtra(EXTRA_CONTENT_LAYOUT_ID, layoutId);
        return intent;
    }

    @Override
    protected void onDestroy() {
        finish();
        super.onDestroy();
    }
}
