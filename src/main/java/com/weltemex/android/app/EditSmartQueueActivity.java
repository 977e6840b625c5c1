/*
 * Edits the name and color class of an existing smart queue that arrives as JSON in
 * SMART_QUEUE_OBJECT. onCreate fills the name field, which gets focus and the keyboard, and
 * preselects the current class. Unlike the other edit screens here, Save does not close the screen
 * itself: saveSmartQueue sends the new name and class to EditSmartQueueTask and finishes only when
 * the smart queue has a key. With a null key, Save sends nothing and the screen stays open.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.weltemex.android.app.adapters.ColorSpinnerAdapter;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQSmartQueue;
import com.weltemex.android.app.tasks.EditSmartQueueTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;

public class EditSmartQueueActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(EditSmartQueueActivity.class);

    /**
     * Extra key for the smart queue serialized as JSON.
     */
    public static final String   SMART_QUEUE_OBJECT = "smartQueueObj";

    // smart queue model object
    public GQSmartQueue smartQueue;

    // element fields
    public EditText       nameText;
    public Spinner classSpinner;
    public ArrayList queueClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_smart_queue);
        UIUtils.fixLGLayoutBug(this);

        Intent intent = getIntent();
        String json = intent.getStringExtra(SMART_QUEUE_OBJECT);
        smartQueue = GQModel.fromJsonString(json, GQSmartQueue.class);

        nameText = (EditText) findViewById(R.id.txt_name);

        nameText.setText(smartQueue.name);
        nameText.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        classSpinner = (Spinner) findViewById(R.id.spinner_class);
        queueClasses = Config.getQueueClasses();

        ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getApplicationContext(),
                                                       queueClasses);
        classSpinner.setAdapter(colorAdapter);
        // indexOf returns -1 when the stored className is absent from queueClasses.
        classSpinner.setSelection(queueClasses.indexOf(smartQueue.className));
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
                saveSmartQueue();
                // No finish() here, because saveSmartQueue decides whether the screen closes.
                break;
        }
        return false;
    }

    private void saveSmartQueue() {
        String newName = nameText.getText().toString();
        // The selected spinner position indexes the same list the adapter was built from.
        String newClassName = (String)queueClasses.get(classSpinner.getSelectedItemPosition());

        Bundle params = new Bundle();
        ContentValues cv = new ContentValues();
        cv.put("className", newClassName);
        // Name and class are both always sent, even when unchanged.
        cv.put("name", newName);

        // Only existing smart queues can be saved here. With a null key, the Bundle and values are
        // built but never used.
        if (smartQueue.key != null) {
            params.putString("key", smartQueue.key);
            params.putParcelable("contentValues", cv);
            new EditSmartQueueTask(this).execute(params);

            finish();
        }
    }

}
