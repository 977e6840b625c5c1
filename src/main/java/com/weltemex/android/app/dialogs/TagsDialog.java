/*
 * Lets the user check and uncheck tags for an item and create new ones, scoped to a team or to
 * personal tags. onCreateDialog restores the arguments from newInstance, builds the views and
 * starts loader 1, whose cursor feeds the list adapter and TagViewBinder. Row clicks and createTag
 * both edit the shared selectedTags list, which the OK button hands to the host activity, so that
 * activity must implement OnTagsSetListener. New tags go to AddTagTask, and an "addedTag" local
 * broadcast, heard only between onResume and onPause, stores a name in pendingTag so the next
 * finished load scrolls to it.
 */
package com.weltemex.android.app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.Config;
import com.weltemex.android.app.R;
import com.weltemex.android.app.adapters.ColorSpinnerAdapter;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQTeam;
import com.weltemex.android.app.tasks.AddTagTask;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

/**
 * Dialog for managing tags
 */
public class TagsDialog extends DialogFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, TextView.OnEditorActionListener {

	public static final String logTag = LogUtils.makeLogTag(TagsDialog.class);

	public interface TagQuery {
		/**
		 * Column indices are 0 _id, 1 key, 2 name, 3 className; the click listener, createTag,
		 * scrollToTag and the binder all read index 2, so every value put into selectedTags or
		 * compared there comes from the name column.
		 */
		String[] PROJECTION = {
				"_id",
				"key",
				"name",
				"className"
		};
	}

	public View dialogView;
	public GQTeam team;
	public ArrayList<String> selectedTags;
	public EditText newTagField;
	public View newTagWrapper;
	public Button createTagButton;
	public ListView tagList;
	public ArrayList<String> queueClasses;
	public Spinner classSpinner;
	public SimpleCursorAdapter cursorAdapter;
	public AlertDialog dialog;

	/**
	 * Empty means nothing to scroll to; the receiver sets it and onLoadFinished consumes and
	 * clears it.
	 */
	public String pendingTag = "";

	public interface OnTagsSetListener {
		void onTagsSet(ArrayList<String> updatedTags);
	}

	/**
	 * Paired by position with viewIds: name to tag_name, className to tag_box, key to
	 * tag_checkbox, so TagViewBinder sees cursor columns 2, 3 and 1 for those views.
	 */
	public static final String[] columnNames = new String[] {
			"name", "className", "key"
	};
	public static final int[] viewIds = new int[] {
			R.id.tag_name, R.id.tag_box, R.id.tag_checkbox
	};

	/**
	 * The team is stored as JSON only when present, and onCreateDialog treats a missing or empty
	 * string as no team.
	 */
	public static TagsDialog newInstance(ArrayList<String> itemTags, GQTeam team) {
		TagsDialog dialog = new TagsDialog();
		Bundle args = new Bundle();
		args.putSerializable("itemTags", itemTags);
		if (team != null) args.putString("teamObj", team.toJsonString());
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Unchecked cast; this list is edited in place for the dialog's lifetime and is what OK
		// reports.
		selectedTags = (ArrayList<String>) getArguments().getSerializable("itemTags");
		String teamObjString = getArguments().getString("teamObj");
		// A null team means personal tags: the title reads "My Tags", the loader selects rows with
		// a null teamKey, and created tags get no teamKey.
		if (teamObjString != null && !TextUtils.isEmpty(teamObjString)) {
			team = GQModel.fromJsonString(teamObjString, GQTeam.class);
		}
		dialogView = getActivity()
				.getLayoutInflater().inflate(R.layout.dialog_tags, null, false);

		newTagWrapper = dialogView.findViewById(R.id.new_tag_wrapper);
		newTagField = (EditText) dialogView.findViewById(R.id.txt_new_tag);
		createTagButton = (Button)dialogView.findViewById(R.id.btn_create_tag);
		// Creation is offered only without a team or when the team's tags are unlocked; otherwise
		// the input row is hidden and a spacer is shown in its place.
		if (team == null || !team.tagsLocked) {
			newTagField.setOnEditorActionListener(this);
			createTagButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					createTag();
				}
			});
		} else {
			newTagWrapper.setVisibility(View.GONE);
			dialogView.findViewById(R.id.top_line_space).setVisibility(View.VISIBLE);
		}

		classSpinner = (Spinner)dialogView.findViewById(R.id.spinner_class);
		queueClasses = Config.getQueueClasses();
		ColorSpinnerAdapter spinnerAdapter = new ColorSpinnerAdapter(
				getActivity().getApplicationContext(), queueClasses);
		classSpinner.setAdapter(spinnerAdapter);

		classSpinner.setSelection(queueClasses.indexOf("gq-queue-bkgnd-31"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (team != null) {
			builder.setTitle("Tags :: " + team.name);
		} else {
			builder.setTitle("My Tags");
		}
		builder.setView(dialogView);

		builder.setNegativeButton(getResources().getText(R.string.dialog_cancel), null);
		// The cast throws ClassCastException if the host activity does not implement
		// OnTagsSetListener; Cancel reports nothing.
		builder.setPositiveButton(getResources().getText(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						((OnTagsSetListener)getActivity()).onTagsSet(selectedTags);
					}
				});

		classSpinner.requestFocus();

		dialog = builder.create();

		// Id 1 is the only id the loader callbacks handle.
		getLoaderManager().restartLoader(1, null, this);

		// Starts with no cursor; onLoadFinished supplies it through swapCursor.
		cursorAdapter = new SimpleCursorAdapter(getActivity().getApplicationContext(), R.layout.list_item_tag_dialog, null,
				columnNames, viewIds, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		cursorAdapter.setViewBinder(new TagViewBinder());

		tagList = (ListView)dialogView.findViewById(R.id.tag_list);

		tagList.setAdapter(cursorAdapter);

		tagList.setOnItemClickListener(itemClickListener);

		// Hides the keyboard once shown, using the field's window token even when the field is
		// hidden.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(newTagField.getWindowToken(), 0);
			}
		});

		return dialog;
	}

	/**
	 * Toggles the clicked row's checkbox and list membership together. Example: clicking an
	 * unchecked "urgent" row checks it and adds "urgent" once; clicking again unchecks it and
	 * removes it.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView adapterView,
								View view,
								int i,
								long selectedTagId) {

			Cursor cursor = cursorAdapter.getCursor();
			cursor.moveToPosition(i);
			String selectedTagKey = cursor.getString(2);

			CheckBox checkBox = (CheckBox)view.findViewById(R.id.tag_checkbox);

			if (checkBox.isChecked()) {
				checkBox.setChecked(false);
				selectedTags.remove(selectedTagKey);
			} else {
				checkBox.setChecked(true);
				if (!selectedTags.contains(selectedTagKey))
					selectedTags.add(selectedTagKey);
			}
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		String where = "";
		String[] params = null;

		switch (i) {
			case 1:
				// Team tags match teamKey against team.key through a bound parameter; rows come
				// back sorted by lower-cased name.
				if (team != null) {
					where = "teamKey =?";
					params = new String[] { team.key };
				} else {
					where = "teamKey IS NULL";
				}
				return new CursorLoader(getActivity(), TagTable.CONTENT_URI,
						TagQuery.PROJECTION, where, params, "LOWER(name) ASC");
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		switch (cursorLoader.getId()) {
			case 1:
				// update cursor
				cursorAdapter.swapCursor(cursor);
				// Scrolls only once per broadcast name, because pendingTag is cleared right after.
				if (!TextUtils.isEmpty(pendingTag)) {
					scrollToTag(pendingTag);
					pendingTag = "";
				}
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		switch (cursorLoader.getId()) {
			case 1:
				// Drops the adapter's reference to the cursor the loader is about to release.
				cursorAdapter.swapCursor(null);
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Returning false leaves the editor action unhandled, so the keyboard action does not
		// create a tag; only the button calls createTag.
		return false;
	}

	/**
	 * Empty input returns with nothing changed. Otherwise the field is cleared, the loaded rows
	 * are scanned for an exact, case-sensitive name match, the name is added to selectedTags, and
	 * either the list is reloaded and scrolled or AddTagTask is started with name, colour class
	 * and teamKey. Example: typing "Home" while the list holds "home" counts as a new tag.
	 */
	public final void createTag() {
		String tagName = newTagField.getText().toString();
		if (TextUtils.isEmpty(tagName)) return;
		// The spinner shows queueClasses in order, so its position indexes that list directly.
		String classColor = queueClasses.get(classSpinner.getSelectedItemPosition());

		newTagField.setText("");

		// determine if tag already exists in list
		// don't create duplicate tag in this case
		boolean tagExistsLocal = false;
		Cursor cursor = cursorAdapter.getCursor();
		// The cursor is shared with the adapter, so it is rewound before scanning to make
		// moveToNext start at row 0.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			String tagToCheck = cursor.getString(2);
			if (tagName.equals(tagToCheck)) {
				tagExistsLocal = true;
				break;
			}
		}

		// The new name is selected even before the task finishes, so OK reports it.
		if (!selectedTags.contains(tagName)) {
			selectedTags.add(tagName);
		}

		if (tagExistsLocal) {
			// Reloading rebinds every row, so the existing tag's checkbox reflects its new
			// selection.
			restartLoader();
			scrollToTag(tagName);
		} else {
			Bundle args = new Bundle();
			ContentValues cv = new ContentValues();
			cv.put("name", tagName);
			cv.put("className", classColor);
			if (team != null) {
				cv.put("teamKey", team.key);
			}
			args.putBoolean("checkExisting", false);
			args.putParcelable("contentValues", cv);
			new AddTagTask(getActivity()).execute(args);
		}
	}

	/**
	 * If no row matches, the loop leaves the cursor past the last row and the position used equals
	 * the row count.
	 */
	public final void scrollToTag(String tagName) {
		Cursor cursor = cursorAdapter.getCursor();
		cursor.moveToPosition(-1);
		int position;
		while (cursor.moveToNext()) {
			String name = cursor.getString(2);
			if (TextUtils.equals(name, tagName)) {
				break;
			}
		}
		position = cursor.getPosition();
		tagList.smoothScrollToPosition(position);
		// Places the matched row at the top without waiting for the smooth scroll.
		tagList.setSelectionFromTop(position, 0);
	}

	public void restartLoader() {
		LogUtils.LOGV(logTag, "Restarting tag loader");
		// Reusing id 1 makes onCreateLoader rebuild the query with the current team.
		getLoaderManager().restartLoader(1, null, this);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(tagAddedReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, so broadcasts sent while paused are missed and nothing
		// scrolls for them.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(tagAddedReceiver,
						new IntentFilter("addedTag"));
	}

	/**
	 * Receiver for tag added broadcast
	 */
	public BroadcastReceiver tagAddedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives null, which onLoadFinished treats like empty.
			pendingTag = intent.getStringExtra("taskName");
		}
	};

	/**
	 * View binder for tags
	 */
	public class TagViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Returning true tells the adapter the view is bound; false leaves default binding to the
		 * adapter.
		 */
		@Override
		public boolean setViewValue(View view, Cursor cursor, int i) {
			switch (i) {
				// Key column bound to the checkbox; its checked state comes from whether this
				// row's name is in selectedTags.
				case 1:
					String selectedTagKey = cursor.getString(2);
					if (selectedTags.contains(selectedTagKey)) {
						((CheckBox) view).setChecked(true);
					} else {
						((CheckBox) view).setChecked(false);
					}
					// Looks up the platform's holo check drawable by name at bind time.
					int checkBoxDrawable = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
					((CheckBox)view).setButtonDrawable(checkBoxDrawable);
					return true;
				case 2:
					((TextView) view).setText(cursor.getString(2));
					return true;
				case 3:
					// set icon color to correct value
					((ImageView) view).setColorFilter(
							Config.getColorForQueueClass(cursor.getString(i)));
					return true;
			}
			return false;
		}
	}
}
