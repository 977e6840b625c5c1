/*
 * Edits the name of a category received as JSON in the CATEGORY_OBJECT extra. The save menu item
 * reads the typed name. It starts an AddCategoryTask when the category has no key, or an
 * EditCategoryTask with the key and values otherwise. The activity finishes right after starting
 * either task, without waiting for it.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.weltemex.android.app.models.GQCategory;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.AddCategoryTask;
import com.weltemex.android.app.tasks.EditCategoryTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

public class EditCategoryActivity extends BaseActivity
    {
    public static final String logTag = LogUtils.makeLogTag(EditCategoryActivity.class);
    public static final String CATEGORY_OBJECT = "categoryObj";

    public GQCategory category;
    public EditText nameEditText;

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_category);

        UIUtils.fixLGLayoutBug(this);

        //get category object, deserialize
        Intent myIntent = getIntent();
        String categoryStr = myIntent.getStringExtra(CATEGORY_OBJECT);
        // Turns the extra into a GQCategory. Its name fills the field, and its key decides between
        // insert and edit on save.
        category = GQModel.fromJsonString(categoryStr, GQCategory.class);

        //populate fields
        nameEditText = (EditText)findViewById(R.id.txt_name);

        nameEditText.setText(category.name);

        nameEditText.requestFocus();

        // Opens the keyboard on the focused name field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_edit, menu);
        return true;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        switch (item.getItemId()) {
            // Save and cancel both close the screen; only save starts a task first.
            case R.id.menu_cancel:
                finish();
                break;
            case R.id.menu_save:
                saveCategory();
                finish();
                break;
        }
        return false;
        }

    public final void saveCategory()
        {
        //get input fields
        final String name = nameEditText.getText().toString();

        //initialize content values
        ContentValues cVal = new ContentValues();
        cVal.put("name", name);


        if(category.key == null) {
            //on insert launch task
            new AddCategoryTask(this).execute(cVal);
        } else {
            //on existing category launch edit task
            Bundle contentValues = new Bundle();
            contentValues.putString("key", category.key);
            contentValues.putParcelable("contentValues", cVal);
            new EditCategoryTask(this).execute(contentValues);

        }
        }

    }
