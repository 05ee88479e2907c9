/*
 * A generic one-field editor. The caller passes the title, the initial content, an optional
 * description and the input type as intent extras. On OK it returns the edited text under
 * EDIT_TEXT_VALUE_KEY with EDIT_TEXT_RESULT_CODE. Back and up leave without setting any result.
 */
package com.solnelix.runningman.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solnelix.runningman.R;

/**
 * 编辑一项文字：标题、原内容、说明由调用者传入，确定后把新内容返回
 */
public class RenameActivity extends BaseActivity {

    /**
     * type 2 limits the input to digits; any other value, or none, allows plain text.
     */
    private static final int TYPE_NUMBER = 2;

    private EditText contentEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rename);
        Intent intent = getIntent();
        actionBar.setTitle(intent.getStringExtra("title"));

        contentEditText = (EditText) findViewById(R.id.contentEditText);
        // Only type 2 switches the keyboard to digits. The default 0 keeps the layout's own input
        // type.
        if (intent.getIntExtra("type", 0) == TYPE_NUMBER) {
            contentEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        String content = intent.getStringExtra("content");
        if (content != null) {
            contentEditText.setText(content);
            // Putting the cursor after the existing text means typing extends it rather than
            // inserting at the start.
            contentEditText.setSelection(content.length());
        }

        // The description line shows only when the caller sent a non-empty one.
        String description = intent.getStringExtra("description");
        TextView descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        if (description != null && !description.isEmpty()) {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        // Returning true makes the OK item appear in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.okButton) {
            Intent data = new Intent();
            // The text is returned exactly as typed, with no trimming, and may be empty.
            data.putExtra(EDIT_TEXT_VALUE_KEY, contentEditText.getText().toString());
            // The result code is EDIT_TEXT_RESULT_CODE, not RESULT_OK.
            setResult(EDIT_TEXT_RESULT_CODE, data);
            back();
            // Returning true ends handling of the OK item here, so the superclass does not see it.
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            back();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving without OK returns no result, which the callers treat as a cancel.
     */
    @Override
    public void onBackPressed() {
        back();
    }
}
