/*
 * Creates or edits a queue's name, color class, notes and category. The queue comes as JSON in
 * QUEUE_OBJECT; an optional team and account team come in their own extras. With a team, the
 * category controls are hidden and the team name is shown. Without a team, loader 1 reads
 * categories into a cursor adapter, and onLoadFinished preselects the queue's category. saveQueue
 * uses a null queue key to mean a new queue and picks an add task; otherwise it sends changed
 * columns to EditQueueTask. An account team that lacks queue-name authorization locks the name and
 * color fields.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.weltemex.android.app.adapters.ColorSpinnerAdapter;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.models.GQAccountTeam;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQQueue;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.tasks.AddQueueTask;
import com.weltemex.android.app.tasks.AddTeamQueueTask;
import com.weltemex.android.app.tasks.EditQueueTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;

public class EditQueueActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = LogUtils.makeLogTag(EditQueueActivity.class);

    /**
     * Column order matters: index 1 is "key" and index 2 is "name". saveQueue, selectCategory and
     * CategoryViewBinder read those indexes, so reordering this array breaks them.
     */
    public interface CategoryProjection {
        String[] COLUMNS = new String[] {
            "_id",
            "key",
            "name",
            "rowOrder"
        };
    }

    public static final String   QUEUE_OBJECT   = "queueObj";
    public static final String   TEAM_OBJECT = "teamObj";
    public static final String   ACCOUNT_TEAM_OBJECT = "accountTeamObj";

    /**
     * Binds the category "name" column to the spinner row's text view in TO_IDS.
     */
    public static final String[] FROM_COLUMNS = {
        "name"
    };

    public static final int[] TO_IDS = {
        R.id.spinner_category_name
    };

    public GQQueue queue;
    public GQTeam team;
    public GQAccountTeam accountTeam;

    /**
     * Created only on the no-team path in onCreate. saveQueue reads it only when team is null.
     */
    public SimpleCursorAdapter categoryAdapter;

    // element fields
    public EditText       nameText;
    public EditText       notesText;

    public TextView       categoryLabel;
    public TextView       teamLabel;
    public ImageView      teamFolder;
    public TextView       teamName;
    public Spinner        categorySpinner;
    public Spinner classSpinner;
    public ArrayList queueClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_queue);
        UIUtils.fixLGLayoutBug(this);

        Intent intent = getIntent();
        String json = intent.getStringExtra(QUEUE_OBJECT);
        queue = GQModel.fromJsonString(json, GQQueue.class);
        String teamJson = intent.getStringExtra(TEAM_OBJECT);

        // A missing or empty team extra leaves team null, which sends the screen down the category
        // path.
        if (!TextUtils.isEmpty(teamJson)) {
            team = GQModel.fromJsonString(teamJson, GQTeam.class);
        }

        String accountTeamJson = intent.getStringExtra(ACCOUNT_TEAM_OBJECT);

        if (!TextUtils.isEmpty(accountTeamJson)) {
            accountTeam = GQModel.fromJsonString(accountTeamJson, GQAccountTeam.class);
        }

        nameText = (EditText) findViewById(R.id.txt_name);
        notesText = (EditText) findViewById(R.id.txt_notes);

        nameText.setText(queue.name);
        UIUtils.setTextMaybeHtml(notesText, queue.notes);

        // The name stays editable unless an account team is present and denies queue-name updates.
        // Only an editable name gets focus and the soft keyboard.
        if (accountTeam != null && !accountTeam.updatingQueueNameAuthorized()) {
            nameText.setEnabled(false);
        } else {
            nameText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        classSpinner = (Spinner) findViewById(R.id.spinner_class);
        queueClasses = Config.getQueueClasses();

        ColorSpinnerAdapter colorAdapter = new ColorSpinnerAdapter(getApplicationContext(),
                                                       queueClasses);
        classSpinner.setAdapter(colorAdapter);
        // indexOf yields -1 when the queue's className is not in the list.
        classSpinner.setSelection(queueClasses.indexOf(queue.className));

        // The same name-update permission check also locks the color spinner.
        if (accountTeam != null && !accountTeam.updatingQueueNameAuthorized()) {
            classSpinner.setEnabled(false);
        }

        categorySpinner  = (Spinner) findViewById(R.id.spinner_category);
        categoryLabel   = (TextView) findViewById(R.id.txt_category_label);
        teamLabel   = (TextView) findViewById(R.id.txt_team_label);

        teamFolder  = (ImageView) findViewById(R.id.team_folder);
        teamName    = (TextView) findViewById(R.id.team_name);


        // The category row is made INVISIBLE, which keeps its space in the layout. The unused team
        // views are made GONE, which removes them from the layout.
        if (team != null) {
            categoryLabel.setVisibility(View.INVISIBLE);
            categorySpinner.setVisibility(View.INVISIBLE);

            teamName.setText(team.name);
        } else {
            teamLabel.setVisibility(View.GONE);
            teamFolder.setVisibility(View.GONE);
            teamName.setVisibility(View.GONE);

            // Loader id 1 is the only id that onCreateLoader and the load callbacks handle.
            // onLoadFinished uses categoryAdapter, so the adapter must be assigned before the
            // first result arrives.
            getSupportLoaderManager().restartLoader(1, null, this);
            // Starts with no cursor. The cursor is supplied later through swapCursor in
            // onLoadFinished.
            categoryAdapter = new SimpleCursorAdapter(
                getApplicationContext(),
                R.layout.spinner_category_row,
                null,
                FROM_COLUMNS, TO_IDS,
                2);

            categoryAdapter.setViewBinder(new CategoryViewBinder());
            categorySpinner.setAdapter(categoryAdapter);
        }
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
                saveQueue();
                finish();
                break;
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        switch (i) {
            case 1:
                // Sorting by rowOrder makes spinner positions match cursor positions in that
                // order, which saveQueue relies on when it moves the cursor to the selected
                // position.
                return new CursorLoader(this, CategoryTable.CONTENT_URI, CategoryProjection.COLUMNS, null, null, "rowOrder ASC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case 1:
                // The cursor is swapped in before selectCategory walks it, so the spinner already
                // has rows to select.
                categoryAdapter.swapCursor(cursor);
                selectCategory(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        switch (cursorLoader.getId()) {
            case 1:
                // Drops the adapter's cursor when the loader resets, so it holds no reference to
                // data the loader is releasing.
                categoryAdapter.swapCursor(null);
                break;
        }
    }

    private void saveQueue() {
        String nameValue = nameText.getText().toString();
        String notesValue = notesText.getText().toString();
        // Notes get the same treatment as comments: they are escaped first, then their links are
        // converted.
        notesValue = UIUtils.convertLinks(UIUtils.htmlEscape(notesValue));

        // get color from selection
        String classNameValue = (String) queueClasses.get(classSpinner.getSelectedItemPosition());

        // Falls back to the queue's stored category, which can be null.
        String categoryKey = queue.categoryKey;

        // categoryAdapter exists only when there is no team, so the category cursor is read only
        // on that path. Before the categories have loaded, the queue keeps its own.
        if (team == null) {
            Cursor categoryCursor = categoryAdapter.getCursor();
            if (categoryCursor != null
                    && categoryCursor.moveToPosition(categorySpinner.getSelectedItemPosition())) {
                // Column 1 is "key" in CategoryProjection. For example, if the selection is at
                // spinner position 2, the key is read from cursor row 2.
                categoryKey = categoryCursor.getString(1);
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("name", nameValue);
        cv.put("className", classNameValue);
        cv.put("notes", notesValue);

        // A null key means the queue is new. Add tasks receive the ContentValues directly, while
        // the edit task receives a Bundle.
        if (queue.key == null) {
            if (team != null) {
                cv.put("teamKey", team.key);
                // For team queues, ownerEmail is filled with the team's name.
                cv.put("ownerEmail", team.name);

                new AddTeamQueueTask(this).execute(cv);
            } else {
                // Always set for a new personal queue, even when categoryKey is still null because
                // categories have not loaded.
                cv.put("categoryKey", categoryKey);
                new AddQueueTask(this).execute(cv);
            }
        } else {
            Bundle params = new Bundle();

            // A category is sent only when it is non-null and differs from the stored one. For
            // example, stored "a" and selected "a" sends nothing; stored "a" and selected "b"
            // sends "b".
            if (categoryKey != null && !TextUtils.equals(categoryKey, queue.categoryKey)) {
                cv.put("categoryKey", categoryKey);
            }

            if (team != null) {
                // Team queues also carry the team key as "ancestorKey".
                params.putString("ancestorKey", team.key);
            }

            params.putString("key", queue.key);
            params.putParcelable("contentValues", cv);

            new EditQueueTask(this).execute(params);
        }
    }

    /**
     * Walks forward from the cursor's current position. A fresh cursor starts before row 0, so the
     * first moveToNext visits row 0. On a match, it selects that position and rewinds to the first
     * row. For example, with keys A, B, C and a queue in category B, position 1 is selected. With
     * no match, the spinner keeps its default and the cursor ends past the last row.
     */
    public final void selectCategory(Cursor cursor) {
        while (cursor.moveToNext()) {
            if (TextUtils.equals(cursor.getString(1), queue.categoryKey)) {
                categorySpinner.setSelection(cursor.getPosition());
                cursor.moveToFirst();
                break;
            }
        }
    }

    /**
     * Takes over binding of column 2 (name) by setting the TextView text itself and returning
     * true. For any other column it returns false, which leaves binding to SimpleCursorAdapter.
     */
    public class CategoryViewBinder implements SimpleCursorAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean retval = false;

            switch (columnIndex) {
                case 2:
                    TextView categoryName = (TextView) view;
                    categoryName.setText(cursor.getString(2));
                    retval = true;
                    break;
            }

            return retval;
        }
    }
}
