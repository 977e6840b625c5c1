/*
 * Renames a team. The team arrives as JSON in the TEAM_OBJECT extra, and its name fills the text
 * field, which takes focus with the soft keyboard shown. When Save is chosen, saveTeam sends only
 * the "name" column to EditTeamTask under the team's key, and then the screen finishes. Cancel
 * closes the screen without sending anything.
 */
package com.weltemex.android.app;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.tasks.EditTeamTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.UIUtils;

public class EditTeamActivity extends BaseActivity {
    public static final String TAG = LogUtils.makeLogTag(EditTeamActivity.class);

    /**
     * Extra key for the team serialized as JSON, parsed with GQModel.fromJsonString in onCreate.
     */
    public static final String   TEAM_OBJECT = "teamObj";

    // model object
    public GQTeam team;

    // element fields
    public EditText       nameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_team);
        UIUtils.fixLGLayoutBug(this);

        Intent intent = getIntent();
        String teamJson = intent.getStringExtra(TEAM_OBJECT);
        team = GQModel.fromJsonString(teamJson, GQTeam.class);

        nameText = (EditText) findViewById(R.id.txt_name);

        nameText.setText(team.name);
        nameText.requestFocus();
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
                saveTeam();
                finish();
                break;
        }
        return false;
    }

    private void saveTeam() {
        String nameValue = nameText.getText().toString();

        ContentValues cv = new ContentValues();
        // The name is sent as typed, with no escaping or trimming, and even when it has not
        // changed.
        cv.put("name", nameValue);

        Bundle params = new Bundle();
        // The team key from the parsed JSON selects which team the task updates.
        params.putString("key", team.key);
        params.putParcelable("contentValues", cv);
        new EditTeamTask(this).execute(params);
    }

}
