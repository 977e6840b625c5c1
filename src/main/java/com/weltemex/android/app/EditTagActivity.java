/*
 * Creates or edits a tag's name and color class. The tag arrives as JSON in TAG_OBJECT, with an
 * optional "broadcastChange" flag. saveTag picks one of three paths. A new tag (null key) goes to
 * AddTagTask with "checkExisting" set. Renaming a tag without a team key goes through
 * EditTagDialog, and this screen stays open. A team tag rename, or a color-only change, goes to
 * EditTagTask with the team key as "ancestorKey". The screen closes only on the paths that start a
 * task directly.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.weltemex.android.app.adapters.ColorSpinnerAdapter;
import com.weltemex.android.app.dialogs.EditTagDialog;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQTag;
import com.weltemex.android.app.tasks.AddTagTask;
import com.weltemex.android.app.tasks.EditTagTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;

public class EditTagActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(EditTagActivity.class);

    public static final String   TAG_OBJECT = "tagObj";

    // tag model object
    public GQTag tag;

    // element fields
    public EditText       nameText;
    public Spinner classSpinner;
    public ArrayList queueClasses;
    /**
     * Read from the "broadcastChange" extra, false by default. It is forwarded only when an
     * existing tag is saved.
     */
    public boolean broadcastChange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tag);
        UIUtils.fixLGLayoutBug(this);

        Intent intent = getIntent();

        String json = intent.getStringExtra(TAG_OBJECT);
        broadcastChange = intent.getBooleanExtra("broadcastChange", false);
        tag = GQModel.fromJsonString(json, GQTag.class);

        nameText = (EditText) findViewById(R.id.txt_name);
        nameText.setText(tag.name);
        nameText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        classSpinner = (Spinner) findViewById(R.id.spinner_class);
        queueClasses = Config.getQueueClasses();

        ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getApplicationContext(),
                                                       queueClasses);
        classSpinner.setAdapter(colorAdapter);
        classSpinner.setSelection(queueClasses.indexOf(tag.className));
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
                saveTag();
                // No finish() here, because the rename path through EditTagDialog must keep this
                // activity open.
                break;
        }
        return false;
    }

    private void saveTag() {
        String newName = nameText.getText().toString();
        String newClassName = (String)queueClasses.get(classSpinner.getSelectedItemPosition());
        Bundle params = new Bundle();
        ContentValues cv = new ContentValues();
        // The class is sent on every path. The name is added only for new or renamed tags.
        cv.put("className", newClassName);

        if (tag.key == null) {
            cv.put("name", newName);

            if (tag.teamKey != null) {
                // A new tag is tied to a team only when the passed tag already carries a team key.
                cv.put("teamKey", tag.teamKey);
            }

            params.putBoolean("checkExisting", true);
            params.putParcelable("contentValues", cv);

            new AddTagTask(this).execute(params);

            finish();
        } else {
            if (broadcastChange) {
                params.putBoolean("broadcastChange", true);
            }

            // TextUtils.equals treats two nulls as equal, so an unchanged name, including null
            // against null, takes the color-only branch below.
            if (!TextUtils.equals(newName, tag.name)) {
                cv.put("name", newName);

                // The previous name travels as "oldTag" next to the new name in the values.
                params.putString("oldTag", tag.name);
                params.putString("key", tag.key);

                if (tag.teamKey == null) {
                    params.putParcelable("contentValues", cv);

                    // The prepared params, including contentValues, are handed to the dialog
                    // instead of to a task. This path does not call finish().
                    EditTagDialog dialog = EditTagDialog.newInstance(tag, params);
                    dialog.show(getSupportFragmentManager(), null);
                } else {
                    // Team tag renames also put teamKey into the values and pass it as
                    // "ancestorKey".
                    cv.put("teamKey", tag.teamKey);

                    params.putParcelable("contentValues", cv);
                    params.putString("ancestorKey", tag.teamKey);

                    new EditTagTask(this).execute(params);

                    finish();
                }
            } else {
                // Color-only update: the values hold just className, so the name is left
                // untouched.
                params.putString("key", tag.key);
                params.putParcelable("contentValues", cv);
                if (tag.teamKey != null) {
                    params.putString("ancestorKey", tag.teamKey);
                }

                new EditTagTask(this).execute(params);

                finish();
            }
        }

    }

}
