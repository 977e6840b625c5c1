/*
 * Edits the alias of a friendship. The friendship arrives as JSON in the FRIENDSHIP_OBJECT extra,
 * and its alias fills the text field, which takes focus with the keyboard shown. When Save is
 * chosen, saveFriendship sends only the "alias" column to EditFriendshipTask under the
 * friendship's key, and then the screen finishes.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.weltemex.android.app.models.GQFriendship;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.tasks.EditFriendshipTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

public class EditFriendshipActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(EditFriendshipActivity.class);

    /**
     * Extra key for the friendship serialized as JSON, read through GQModel.fromJsonString.
     */
    public static final String FRIENDSHIP_OBJECT = "friendshipObj";

    // model object
    public GQFriendship friendship;

    // element views
    public EditText       aliasText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_friendship);
        UIUtils.fixLGLayoutBug(this);

        Intent intent = getIntent();
        String json = intent.getStringExtra(FRIENDSHIP_OBJECT);
        friendship = GQModel.fromJsonString(json, GQFriendship.class);

        // The alias is edited in the layout view whose id is txt_name.
        aliasText = (EditText) findViewById(R.id.txt_name);
        aliasText.setText(friendship.alias);

        aliasText.requestFocus();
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
                saveFriendship();
                finish();
                break;
        }
        return false;
    }

    private void saveFriendship() {
        String alias = aliasText.getText().toString();

        ContentValues cv = new ContentValues();
        // The alias is sent as typed, with no HTML escaping or link conversion, unlike comments
        // and queue notes.
        cv.put("alias", alias);

        Bundle params = new Bundle();
        // The key from the parsed JSON identifies which friendship the task updates.
        params.putString("key", friendship.key);
        params.putParcelable("contentValues", cv);
        new EditFriendshipTask(this).execute(params);
    }

}
