/*
 * Lets the user change the color class of an existing queue or smart queue. onCreate reads the
 * entity's type, key, name and current class from intent extras, shows the name, and fills the
 * class spinner from Config.getQueueClasses() with the current class preselected. When Save is
 * chosen, saveSelection sends only the chosen "className" to the edit task that matches the type,
 * keyed by the entity key. Save and Cancel both finish the screen.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TextView;

import com.weltemex.android.app.adapters.ColorSpinnerAdapter;
import com.weltemex.android.app.tasks.EditQueueTask;
import com.weltemex.android.app.tasks.EditSmartQueueTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;

public class EditColorActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(EditColorActivity.class);

    /**
     * Intent extra keys that the caller must fill. Missing string extras come back null.
     */
    public static final String ENTITY_KEY = "entityKey";
    public static final String ENTITY_TYPE = "entityType";
    public static final String ENTITY_CLASS_NAME = "entityClassName";
    public static final String ENTITY_NAME = "entityName";

    /**
     * Allowed values of the ENTITY_TYPE extra. saveSelection switches on them, and any other value
     * sends nothing, though Save still closes the screen.
     */
    public static final int TYPE_QUEUE = 1;
    public static final int TYPE_SMART_QUEUE = 2;

    // element views
    public TextView       nameText;

    public Spinner classSpinner;
    /**
     * Holds the class names in spinner order, so a spinner position is also an index into this
     * list.
     */
    public ArrayList queueClasses;

    public int entityType;
    public String entityKey;
    public String entityName;
    public String entityClassName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_color);
        UIUtils.fixLGLayoutBug(this);

        Intent intent = getIntent();

        // A missing type extra gives 0, which matches neither TYPE_QUEUE nor TYPE_SMART_QUEUE.
        entityType = intent.getIntExtra(ENTITY_TYPE, 0);
        entityKey = intent.getStringExtra(ENTITY_KEY);
        entityName = intent.getStringExtra(ENTITY_NAME);
        entityClassName = intent.getStringExtra(ENTITY_CLASS_NAME);

        nameText = (TextView) findViewById(R.id.txt_name);
        nameText.setText(entityName);

        classSpinner = (Spinner) findViewById(R.id.spinner_class);
        // The adapter and saveSelection must use this same list, or a spinner position would map
        // to a different class name.
        queueClasses = Config.getQueueClasses();

        ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getApplicationContext(),
                                                       queueClasses);
        classSpinner.setAdapter(colorAdapter);
        // indexOf returns -1 when the passed class name, or null, is not in queueClasses.
        classSpinner.setSelection(queueClasses.indexOf(entityClassName));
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
                saveSelection();
                finish();
                break;
        }
        return false;
    }

    private void saveSelection() {
        // Turns the selected position back into a class name by reading the same list the adapter
        // was built from.
        String className = (String) queueClasses.get(classSpinner.getSelectedItemPosition());
        ContentValues cv = new ContentValues();

        // Both branches build the same Bundle shape ("key" plus "contentValues" holding only
        // "className"). The only difference is which task receives it.
        switch (entityType) {
            case TYPE_QUEUE: {
                cv.put("className", className);
                Bundle params = new Bundle();
                params.putString("key", entityKey);
                params.putParcelable("contentValues", cv);
                new EditQueueTask(this).execute(params);
                break;
            }

            case TYPE_SMART_QUEUE: {
                cv.put("className", className);
                Bundle params = new Bundle();
                params.putString("key", entityKey);
                params.putParcelable("contentValues", cv);
                new EditSmartQueueTask(this).execute(params);
                break;
            }
        }
    }

}
