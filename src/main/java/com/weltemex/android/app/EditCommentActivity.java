/*
 * Edits the comment on an assignment. The assignment arrives as a JSON string in the
 * ASSIGNMENT_OBJ extra and is parsed with GQModel.fromJsonString. Its comment is shown in the text
 * field, and the keyboard opens at once. When Save is chosen, the text is HTML-escaped, links are
 * converted, and only the "comment" column is sent to EditAssignmentTask under the assignment's
 * key before the screen closes.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.weltemex.android.app.models.GQAssignment;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.EditAssignmentTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

public class EditCommentActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(EditCommentActivity.class);

    /**
     * The extra holds the whole assignment serialized as JSON, not just its key.
     */
    public static final String ASSIGNMENT_OBJ   = "assignmentObj";

    public GQAssignment assignment;
    public EditText commentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);
        UIUtils.fixLGLayoutBug(this);

        Intent intent = getIntent();
        String json = intent.getStringExtra(ASSIGNMENT_OBJ);
        assignment = GQModel.fromJsonString(json, GQAssignment.class);

        commentText = (EditText) findViewById(R.id.txt_comment);
        // saveComment stores escaped text with converted links, so the stored comment is loaded
        // through the HTML-aware setter rather than plain setText.
        UIUtils.setTextMaybeHtml(commentText, assignment.comment);

        commentText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_cancel:
                finish();
                break;

            case R.id.menu_save:
                saveComment();
                finish();
                break;
        }
        return false;
    }

    private void saveComment() {
        String commentValue = commentText.getText().toString();
        // Escaping runs first, so markup added by convertLinks is not escaped in turn. Reversing
        // the calls would turn the link markup into literal text.
        commentValue = UIUtils.convertLinks(UIUtils.htmlEscape(commentValue));

        ContentValues cv = new ContentValues();
        cv.put("comment", commentValue);

        Bundle params = new Bundle();
        // Only the comment column is in the values, so the task changes nothing else on the
        // assignment.
        params.putString("key", assignment.key);
        params.putParcelable("contentValues", cv);
        new EditAssignmentTask(this).execute(params);
    }

}
