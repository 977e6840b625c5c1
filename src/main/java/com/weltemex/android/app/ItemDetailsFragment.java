/*
 * Shows one item read through a content provider, together with its assignments and a limited
 * window of its comments, and hands completion, editing, trashing, attachment and comment changes
 * to background tasks and dialogs. Loading is a chain of cursor loaders: the item result fills the
 * header views and starts the assignment query, and while the first load is still pending the
 * assignment result starts the comment query. Content observers restart these loaders when the
 * tables change, and a fetch of accounts with access restarts the comment query so mentions can be
 * drawn. A separate comment fragment is placed over the pager; back-stack changes then turn
 * paging, clicks and the add-comment button here off or on. The host activity must implement the
 * pager container and subtask listener interfaces, checked in onAttach.
 */
package com.weltemex.android.app;

import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltemex.android.app.adapters.CommentCursorAdapter;
import com.weltemex.android.app.data.AssignmentTable;
import com.weltemex.android.app.data.CategoryTable;
import com.weltemex.android.app.data.CommentTable;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemTable;
import com.weltemex.android.app.data.ItemView;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.TagTable;
import com.weltemex.android.app.dialogs.CreateTaskDialog;
import com.weltemex.android.app.dialogs.DeleteItemForeverDialog;
import com.weltemex.android.app.dialogs.ProfileInfoDialog;
import com.weltemex.android.app.dialogs.TrashItemDialog;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQAssignment;
import com.weltemex.android.app.models.GQAttachment;
import com.weltemex.android.app.models.GQComment;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.models.GQModel;
import com.weltemex.android.app.models.GQRecurRule;
import com.weltemex.android.app.tasks.AccountsFetcherTask;
import com.weltemex.android.app.tasks.AddAttachmentTask;
import com.weltemex.android.app.tasks.DeleteAssignmentTask;
import com.weltemex.android.app.tasks.DeleteCommentTask;
import com.weltemex.android.app.tasks.RestoreItemTask;
import com.weltemex.android.app.tasks.TrashItemTask;
import com.weltemex.android.app.tasks.UpdateAssignmentCompleteTask;
import com.weltemex.android.app.tasks.UpdateItemCompleteTask;
import com.weltemex.android.app.util.AttachmentHelper;
import com.weltemex.android.app.util.FlowLayout;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.MentionUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.RemoteImageUtil;
import com.weltemex.android.app.util.RoundedBitmapDrawableCache;
import com.weltemex.android.app.util.SyncUtils;
import com.weltemex.android.app.util.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Shows the full details of a single item, together with its assignments and comments.
 */
public class ItemDetailsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AttachmentClickListener.OnImageAttachmentClickedListener,
        AttachmentClickListener.OnAudioAttachmentClickedListener,
        AttachmentClickListener.OnEmailAttachmentClickedListener,
        AccountsFetcherTask.AccountsWithAccessLoadedInterface,
        ItemCommentFragment.OnMentionsRefreshListener,
        ItemCommentFragment.OnAddCommentListener {

    /**
     * Argument key for the item's key, read in onCreate; that key is the selection argument of
     * every loader query here.
     */
    public static final String BUNDLE_ITEM_KEY = "itemKey";
    public static final String BUNDLE_ITEM_POSITION = "itemPosition";

    /**
     * Position of this fragment in its pager, read from arguments; it is also the context-menu
     * group id, so only this instance reacts to its own comment menu items.
     */
    public static final String BUNDLE_FRAG_POSITION = "fragPosition";
    /**
     * Container type from arguments; the values 9, 5, 3, 4 and 7 switch behavior in the methods
     * below.
     */
    public static final String BUNDLE_CONTAINER_TYPE = "containerType";
    public static final String BUNDLE_ITEM_COUNT = "itemCount";
    /**
     * Keys under which the comment window state is written in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String BUNDLE_SHOW_ALL_COMMENTS = "showAllComments";
    public static final String BUNDLE_NUM_COMMENTS_TO_DISPLAY = "numCommentsToDisplay";

    /**
     * Item ids for the comment context menu, added with group fragPosition in onCreateContextMenu
     * and handled in onContextItemSelected.
     */
    public static final int MENU_EDIT_COMMENT = 1;
    public static final int MENU_DELETE_COMMENT = 2;

    /**
     * Host activity cast in onAttach; it controls pager visibility, paging and the reload flag,
     * and reports whether the host is a home screen widget.
     */
    public PanelActivity.PagerContainer pagerContainer;
    /**
     * Host activity cast in onAttach; receives subtask clicks whenever the create-subtask dialog
     * is not opened directly.
     */
    public ItemListFragment.OnSubtaskSelectedListener subtaskListener;

    /**
     * Views looked up once in onCreateView and reused by every later load.
     */
    public ViewGroup rootView;
    public FrameLayout scrollContainer;
    public GQScrollView scrollView;
    public View container;

    /**
     * Starting size of the comment window: outside show-all mode only this many of the newest
     * comments are queried.
     */
    public static final int MAX_INITIAL_COMMENTS = 3;

    /**
     * Email of the current account, compared case-insensitively with a comment's author to decide
     * whether edit and delete options appear.
     */
    public String userEmail;
    /**
     * Starts as the argument value; populateItem overwrites it with the key column of the loaded
     * row, so later queries select by that value.
     */
    public String itemKey;
    public int containerType;
    public int fragPosition;
    public static final String LOG_TAG = LogUtils.makeLogTag(ItemDetailsFragment.class);
    /**
     * Set in onActivityCreated and cleared when itemObserver fires; while true, the assignment
     * result also starts the comment load.
     */
    public boolean itemLoadPending;
    /**
     * Model of the loaded row; null before the first load and whenever the item query returns no
     * row, a case onCreateOptionsMenu, updateAssignmentCheckbox and setAddCommentButtonVisibility
     * check for.
     */
    public GQItem item;
    /**
     * Latest cursor delivered by each loader; commentCursor is read again in onContextItemSelected
     * to find the chosen comment.
     */
    public Cursor itemCursor;
    public Cursor assignmentCursor;
    public Cursor commentCursor;

    // Header UI elements that are filled/affected by Loader query results
    public ViewGroup headerContainer;
    /**
     * Header views rewritten by populateItem on every item load.
     */
    public TextView sourceHeaderView;
    public TextView sourceParentView;
    public ImageView checkbox;
    public TextView dateCompletedView;
    public TextView descriptionView;
    public TextView dateView;
    public TextView recurView;
    public TextView reminderView;
    public View notesLabel;
    public View notesLine;
    public TextView notesView;
    public FlowLayout tagsLayout;
    public LinearLayout attachmentsContainer;
    public RelativeLayout assignmentsContainer;
    public RelativeLayout assignmentsWrapper;
    public TextView subtasksView;
    public TextView commentsLabel;

    /**
     * The comment list sits inside the scroll view; loadComments sets its height from its rows
     * after layout.
     */
    public RelativeLayout commentsContainer;
    public ListView commentsListView;
    /**
     * Built in onCreate with no cursor; onLoadFinished swaps in each comment cursor and
     * CommentViewBinder fills the rows.
     */
    public CommentCursorAdapter commentAdapter;

    /**
     * Patterns: dateFormat for item completion, shortDateFormat for assignment completion and
     * comment dates, timeFormat for comment times.
     */
    public final String dateFormat = "MMM d, yyyy";
    public final String shortDateFormat = "MMM d";
    public final String timeFormat = "h:mm a";

    /**
     * Buttons inside the comment list's footer and header, found in onCreateView.
     */
    public Button addCommentButton;
    public Button showPreviousButton;

    /**
     * Matches links of one custom URI scheme up to the next whitespace or end of text, ignoring
     * case; populateItem passes it to Linkify for the description and notes.
     */
    public static final Pattern mGQLinkPattern = Pattern.compile("(evernote:\\/\\/\\S+(?=\\s|$))",
            Pattern.CASE_INSENSITIVE);

    /**
     * Shared cache obtained in onCreate through the fragment manager and passed to RemoteImageUtil
     * for author pictures.
     */
    public RoundedBitmapDrawableCache imageCache;

    public boolean unusedFlag = false;
    /**
     * Set once loadComments finds a mention and starts the accounts fetch, so the re-entry after
     * that fetch does not start another; onMentionsRefresh clears it.
     */
    public boolean mentionsLoaded = false;
    /**
     * Assignment whose assignee account key matches the current account, set in showAssignments;
     * it drives the assignment checkbox, the assignment menu and assignment removal.
     */
    public GQAssignment myAssignment = null;
    /**
     * Filled by onAccountsWithAccessLoaded and passed to MentionUtils when comment content is
     * bound; empty until the first fetch returns.
     */
    public HashMap accountsWithAccess = new HashMap<String, HashMap<String, String>>();
    /**
     * When true the comment query has no window limit; set by showAllCommentsNow and kept across
     * recreation.
     */
    public boolean showAllComments = false;

    /**
     * Set when a long press opens the editor, so touchListener can consume the matching ACTION_UP.
     */
    public boolean longPressActive = false;
    public boolean scrollAfterCreation = false;
    /**
     * Size of the comment window: MAX_INITIAL_COMMENTS or the saved value after onCreate, raised
     * by one for each added comment.
     */
    public int numCommentsToDisplay = 0;

    /**
     * Column order here is what assignmentFromRow and showAssignments read by literal index, such
     * as 5 for assigneeAcctKey and 8 for completed; reordering breaks both.
     */
    public interface AssignmentQuery {
        final String[] PROJECTION = {
                "_id",
                "key",
                "email",
                "ownerAcctKey",
                "ownerEmail",
                "assigneeAcctKey",
                "itemKey",
                "comment",
                "completed",
                "dateCompleted",
        };

    }

    /**
     * Projection for the comment loader; the COLUMN_ constants below are positions in this array
     * and must move with it.
     */
    public interface CommentQuery {
        final String[] PROJECTION = {
                "_id",
                "key",
                "itemKey",
                "content",
                "dateCreated",
                "authorEmail",
                "authorFirstName",
                "authorLastName",
                "authorPicUrl",
                "teamKey",
        };

        /**
         * Positions in PROJECTION, also the column indices that SimpleCursorAdapter hands to
         * CommentViewBinder.
         */
        final static int COLUMN_ID = 0;
        final static int COLUMN_KEY = 1;
        final static int COLUMN_ITEM_KEY = 2;
        final static int COLUMN_CONTENT = 3;
        final static int COLUMN_DATE_CREATED = 4;
        final static int COLUMN_AUTHOR_EMAIL = 5;
        final static int COLUMN_AUTHOR_FIRST_NAME = 6;
        final static int COLUMN_AUTHOR_LAST_NAME = 7;
        final static int COLUMN_AUTHOR_PIC_URL = 8;
        final static int COLUMN_TEAM_KEY = 9;

        /**
         * Loader id for comments; the item loader uses 1 and the assignment loader the literal 2.
         */
        final static int _TOKEN = 0x3;
    }

    /**
     * Projection for the item view with 43 columns; itemFromRow reads each column through the
     * constants below.
     */
    public interface ItemQuery {
        String[] PROJECTION = {
                "_id",
                "item_key",
                "item_accountKey",
                "item_description",
                "item_queueKey",
                "item_notes",
                "item_position",
                "item_dueDate",
                "item_dueTime",
                "item_reminderAmount",
                "item_reminderType",
                "numOpen",
                "numCompleted",
                "item_dateCreated",
                "item_completed",
                "item_dateCompleted",
                "item_parentItemKey",
                "item_owner",
                "item_ownerAcctKey",
                "item_ownerEmail",
                "queue_name",
                "category_name",
                "category_key",
                "item_duration",
                "item_crossed",
                "item_tags",
                "queue_className",
                "parent_description",
                "editingAllowed",
                "assignmentOwnerKey",
                "assignmentOnly",
                "item_recurRule",
                "item_attachments",
                "item_numComments",
                "item_restoreQueueKey",
                "item_restoreParentItemKey",
                "item_trashed",
                "item_dateTrashed",
                "dateTrashedGrouping",
                "team_key",
                "team_name",
                "team_tagsLocked",
                "accountteam_access",
        };

        /**
         * Each constant is the index of the column with the matching name above, from 0 through
         * 42.
         */
        final static int COLUMN_ID = 0;
        final static int ITEM_COLUMN_KEY = 1;
        final static int ITEM_COLUMN_ACCOUNT_KEY = 2;
        final static int ITEM_COLUMN_DESCRIPTION = 3;
        final static int ITEM_COLUMN_QUEUE_KEY = 4;
        final static int ITEM_COLUMN_NOTES = 5;
        final static int ITEM_COLUMN_POSITION = 6;
        final static int ITEM_COLUMN_DUE_DATE = 7;
        final static int ITEM_COLUMN_DUE_TIME = 8;
        final static int ITEM_COLUMN_REMINDER_AMOUNT = 9;
        final static int ITEM_COLUMN_REMINDER_TYPE = 10;
        final static int COLUMN_NUM_OPEN = 11;
        final static int COLUMN_NUM_COMPLETED = 12;
        final static int ITEM_COLUMN_DATE_CREATED = 13;
        final static int ITEM_COLUMN_COMPLETED = 14;
        final static int ITEM_COLUMN_DATE_COMPLETED = 15;
        final static int ITEM_COLUMN_PARENT_ITEM_KEY = 16;
        final static int ITEM_COLUMN_OWNER = 17;
        final static int ITEM_COLUMN_OWNER_ACCT_KEY = 18;
        final static int ITEM_COLUMN_OWNER_EMAIL = 19;
        final static int QUEUE_COLUMN_NAME = 20;
        final static int CATEGORY_COLUMN_NAME = 21;
        final static int CATEGORY_COLUMN_KEY = 22;
        final static int ITEM_COLUMN_DURATION = 23;
        final static int ITEM_COLUMN_CROSSED = 24;
        final static int ITEM_COLUMN_TAGS = 25;
        final static int QUEUE_COLUMN_CLASS_NAME = 26;
        final static int PARENT_COLUMN_DESCRIPTION = 27;
        final static int COLUMN_EDITING_ALLOWED = 28;
        final static int COLUMN_ASSIGNMENT_OWNER_KEY = 29;
        final static int COLUMN_ASSIGNMENT_ONLY = 30;
        final static int ITEM_COLUMN_RECUR_RULE = 31;
        final static int ITEM_COLUMN_ATTACHMENTS = 32;
        final static int ITEM_COLUMN_NUM_COMMENTS = 33;
        final static int ITEM_COLUMN_RESTORE_QUEUE_KEY = 34;
        final static int ITEM_COLUMN_RESTORE_PARENT_ITEM_KEY = 35;
        final static int ITEM_COLUMN_TRASHED = 36;
        final static int ITEM_COLUMN_DATE_TRASHED = 37;
        final static int COLUMN_DATE_TRASHED_GROUPING = 38;
        final static int TEAM_COLUMN_KEY = 39;
        final static int TEAM_COLUMN_NAME = 40;
        final static int TEAM_COLUMN_TAGS_LOCKED = 41;
        final static int ACCOUNT_TEAM_COLUMN_ACCESS = 42;

        /**
         * Loader id for the item query, which starts the chain.
         */
        final static int _TOKEN = 0x1;
    }

    /**
     * Columns bound by the adapter, matched by position with commentToViewIds: dateCreated to the
     * date view, key to the time view, content to the text and authorPicUrl to the profile image.
     */
    public static final String[] commentFromColumns = {
            "dateCreated",
            "key",
            "content",
            "authorPicUrl"
    };

    /**
     * View ids in the same order as commentFromColumns; the key column lands on the time view
     * because CommentViewBinder shows the creation time there instead of the key.
     */
    public static final int[] commentToViewIds = {
            R.id.comment_date,
            R.id.comment_time,
            R.id.comment_content,
            R.id.comment_profile
    };

    /**
     * Added in onCreate and removed in onDetach; adding or popping the comment fragment changes
     * the back stack and re-runs the layout update.
     */
    public FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateLayoutForCommentFragment();
        }
    };

    /**
     * Set on the scroll view in onCreateView; a click on it while the comment fragment has
     * disabled it dismisses that fragment.
     */
    public GQScrollView.OnClickWhileDisabledListener clickWhileDisabledListener = new GQScrollView.OnClickWhileDisabledListener() {
        @Override
        public void onClickWhileDisabled() {
            hideCommentFragment();
        }
    };

    /**
     * Opens the editor on a long press of the containers, description or notes; returns true only
     * when it opened the editor, so every other case falls back to normal handling.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The comment fragment, trash and assignment checks run in this order before any
            // editing can start.
            if (commentFragmentVisible(getActivity())) {
                // Touches disabled
                return false;
            }
            // Trash container
            if (containerType == 9) {
                // Touches disabled
                return false;
            }
            // In an assignment context, container type 5 or an assignment-only item, a long press
            // never opens the editor.
            if ((containerType == 5 || item.assignmentOnly)) {
                if (myAssignment == null || myAssignment.completed) {
                    // Touches disabled
                    return false;
                }
                return false;
            }
            boolean handled = false;
            // Only collaborators may edit, and only while the item is open.
            if (item.collaboratingAuthorized()) {
                LOGV(LOG_TAG, "mItemObj.completed:" + item.completed);
                if (!item.completed) {
                    handled = true;
                    // Set flag for touch listener
                    longPressActive = true;

                    // The pressed view picks the field to focus in the editor; any other view
                    // opens it with an empty field name.
                    if (v == notesView) {
                        openEditor("notesField");
                    } else if (v == descriptionView) {
                        openEditor("descriptionField");
                    } else {
                        openEditor("");
                    }
                }
            }
            return handled;
        }
    };

    /**
     * Attached to the views that also carry the long-click listener. ACTION_DOWN clears the flag;
     * the ACTION_UP that ends a long press which opened the editor is consumed so the view does
     * not act on the release; all other events go to the view's own onTouchEvent.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
                // Reset flag for any long presses
                longPressActive = false;

                // Event was handled
                return true;

            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Mark flag for any touch events
                longPressActive = false;
            }

            // Default handling for events
            return v.onTouchEvent(event);
        }
    };

    /**
     * Opens the profile dialog for the author of the comment whose picture was tapped.
     */
    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Account for header when calculating position
            final int position = commentsListView.getPositionForView((View) v.getParent()) - 1;

            final Cursor cursor = commentAdapter.getCursor();
            cursor.moveToPosition(position);

            // Name, email and picture URL come from the tapped row of the adapter's cursor.
            ProfileInfoDialog dlg = ProfileInfoDialog.newInstance(
                    cursor.getString(CommentQuery.COLUMN_AUTHOR_FIRST_NAME),
                    cursor.getString(CommentQuery.COLUMN_AUTHOR_LAST_NAME),
                    cursor.getString(CommentQuery.COLUMN_AUTHOR_EMAIL),
                    cursor.getString(CommentQuery.COLUMN_AUTHOR_PIC_URL));
            dlg.show(getActivity().getSupportFragmentManager(), null);
        }
    };

    /**
     * Opens the tag search for the tapped tag view.
     */
    public View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag view's text is the tag name the search starts with.
            String tagName = ((TextView) v).getText().toString();

            // Launch tag search
            Intent tagsIntent = new Intent(getActivity().getApplicationContext(), TagsActivity.class);

            // Reorder-to-front brings a running tags screen forward instead of stacking another
            // one.
            tagsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            tagsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            tagsIntent.putExtra("selectedTag", tagName);
            // Team items also pass their team key so the search is limited to that team.
            if (item.teamKey != null) {
                tagsIntent.putExtra("selectedTeam", item.teamKey);
            }
            startActivity(tagsIntent);

            // Hide pager container for this container type
            if (containerType == 3) {
                pagerContainer.setPagerContainerVisibility(View.GONE);
            }
        }
    };

    /**
     * Toggles completion of either the user's own assignment or the item itself, then flags the
     * pager to reload.
     */
    public View.OnClickListener checkboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle arguments = new Bundle();

            // Team items carry their team key as ancestorKey for every task started below.
            if (item.teamKey != null) {
                arguments.putString("ancestorKey", item.teamKey);
            }

            // Set what type of change we are making based on container
            if (containerType == 5 || item.assignmentOnly) {
                // Just set the assignment as complete
                arguments.putString("itemObj", item.toJsonString());
                // Only the user's own assignment changes here; the checkbox image follows later
                // through updateAssignmentCheckbox when the assignment rows reload.
                new UpdateAssignmentCompleteTask(getActivity()).execute(arguments);

            } else if (item.completingAuthorized()) {
                // Image and strike-through flip before the task runs, based on the state the item
                // was loaded with: a completed or crossed item is shown open, otherwise checked.
                // The task receives that same loaded item as JSON.
                if (item.completed || item.crossed) {
                    checkbox.setImageState(new int[]{}, true);
                    UIUtils.unstrikeText(descriptionView);
                } else {
                    checkbox.setImageState(new int[]{android.R.attr.state_checked}, true);
                    UIUtils.strikeText(descriptionView);
                }
                // Update item complete status
                arguments.putString("itemObj", item.toJsonString());
                new UpdateItemCompleteTask(getActivity()).execute(arguments);
            }

            // Set flag so queue is reloaded upon return
            pagerContainer.setReloadPagerFlag(true);
        }
    };

    /**
     * Starts subtask creation or hands the choice to the item list.
     */
    public View.OnClickListener addSubtaskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Show Create subtask dialog if num open is less than 1,
            // if not make callback to ItemListFragment to figure out
            // what to do
            if (Integer.parseInt(item.numOpen) < 1
                    && item.collaboratingAuthorized()) {
                // With no open subtasks and collaborator access the create dialog opens directly
                // with this item as parent; otherwise the list fragment gets the item key, 1 or 0
                // for completed, and the access flag. numOpen must parse as an integer or parseInt
                // throws.
                CreateTaskDialog createDlg = CreateTaskDialog.newInstance(
                        item.teamKey,
                        item.queueKey,
                        item.queueName,
                        item.key,
                        item.description,
                        false,
                        WelteMexSharedPrefs.useVoiceInput(getActivity().getApplicationContext()));
                createDlg.show(getActivity().getSupportFragmentManager(), null);

            } else {
                // Callback to item list fragment handles rest
                subtaskListener.onSubtaskSelected(item.key, item.completed ? 1 : 0,
                        item.collaboratingAuthorized());
            }
        }
    };

    public View.OnClickListener addCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAddCommentFragment();
        }
    };

    public View.OnClickListener showPreviousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAllCommentsNow();
        }
    };

    /**
     * Registered in onAttach on the queue, category, item, tag and assignment tables, so a change
     * in any of them reloads the item.
     */
    public final ContentObserver itemObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Changes can arrive after the fragment has left its activity; nothing is restarted
            // then. Otherwise itemLoadPending is cleared before the restart, so this reload
            // refreshes the item and assignments but does not chain into the comment query;
            // comment changes come through commentObserver.
            if (getActivity() == null) {
                return;
            }

            // Item was either deleted or updated
            itemLoadPending = false;

            // Restart load so we can populate from the very latest data,
            // should trigger callback to onLoadFinished when data changes
            getLoaderManager().restartLoader(ItemQuery._TOKEN, null, ItemDetailsFragment.this);
        }
    };

    /**
     * Restarts only the assignment loader, id 2, when notified.
     */
    public final ContentObserver assignmentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }

            // All we can do is reload assignment list
            getLoaderManager().restartLoader(2, null, ItemDetailsFragment.this);
        }
    };

    /**
     * Registered on the comment table in onAttach; restarts the comment query with the current
     * window or show-all setting.
     */
    public final ContentObserver commentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }

            // All we can do is just reload and show comment list
            getLoaderManager().restartLoader(ItemDetailsFragment.CommentQuery._TOKEN, null,
                    ItemDetailsFragment.this);
        }
    };

    /**
     * Registered for the addedComment local broadcast in onResume and unregistered in onPause; the
     * scrollAfterCreation extra defaults to false when absent.
     */
    public BroadcastReceiver addedCommentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean scroll = intent.getBooleanExtra("scrollAfterCreation", false);
            if (TextUtils.equals(action, "addedComment")) {
                scrollAfterCreation = scroll;

                if (scrollAfterCreation) {
                    scrollAfterCreation = false;
                }
            }
        }
    };

    /**
     * No-argument constructor the framework calls when recreating the fragment; state arrives
     * through arguments and the saved bundle.
     */
    public ItemDetailsFragment() {
    }

    /**
     * Builds an assignment from the cursor's current row by literal index in AssignmentQuery
     * order; completed is true for any nonzero value. The cursor must already be positioned on a
     * row.
     */
    public GQAssignment assignmentFromRow(Cursor cursor) {
        GQAssignment assignment = new GQAssignment();
        assignment.id = cursor.getInt(0);
        assignment.key = cursor.getString(1);
        assignment.email = cursor.getString(2);
        assignment.ownerAcctKey = cursor.getString(3);
        assignment.ownerEmail = cursor.getString(4);
        assignment.assigneeAcctKey = cursor.getString(5);
        assignment.itemKey = cursor.getString(6);
        assignment.comment = cursor.getString(7);
        assignment.completed = (cursor.getInt(8) == 0) ? false : true;
        assignment.dateCompleted = cursor.getString(9);

        return assignment;
    }

    /**
     * Builds a comment from the cursor's current row using the CommentQuery positions; the cursor
     * must already be on a row.
     */
    public GQComment commentFromRow(Cursor cursor) {
        GQComment comment = new GQComment();
        comment.id = cursor.getInt(ItemDetailsFragment.CommentQuery.COLUMN_ID);
        comment.key = cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_KEY);
        comment.itemKey = cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_ITEM_KEY);
        comment.content = cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_CONTENT);
        comment.dateCreated = cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_DATE_CREATED);
        comment.authorEmail = cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_AUTHOR_EMAIL);
        comment.authorFirstName = cursor
                .getString(ItemDetailsFragment.CommentQuery.COLUMN_AUTHOR_FIRST_NAME);
        comment.authorLastName = cursor
                .getString(ItemDetailsFragment.CommentQuery.COLUMN_AUTHOR_LAST_NAME);
        comment.authorPicUrl = cursor
                .getString(ItemDetailsFragment.CommentQuery.COLUMN_AUTHOR_PIC_URL);
        comment.teamKey = cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_TEAM_KEY);

        return comment;
    }

    /**
     * Copies the current row into a new item. Integer flags become booleans where any nonzero
     * value is true, while numOpen, numCompleted and duration stay strings and are parsed where
     * they are used.
     */
    public GQItem itemFromRow(Cursor cursor) {
        GQItem item = new GQItem();
        item.id = cursor.getInt(ItemQuery.COLUMN_ID);
        item.key = cursor.getString(ItemQuery.ITEM_COLUMN_KEY);
        item.accountKey = cursor.getString(ItemQuery.ITEM_COLUMN_ACCOUNT_KEY);
        item.description = cursor.getString(ItemQuery.ITEM_COLUMN_DESCRIPTION);
        item.queueKey = cursor.getString(ItemQuery.ITEM_COLUMN_QUEUE_KEY);
        item.notes = cursor.getString(ItemQuery.ITEM_COLUMN_NOTES);
        item.position = cursor.getString(ItemQuery.ITEM_COLUMN_POSITION);
        item.dueDate = cursor.getString(ItemQuery.ITEM_COLUMN_DUE_DATE);
        item.dueTime = (cursor.getInt(ItemQuery.ITEM_COLUMN_DUE_TIME) == 0) ? false : true;
        item.reminderAmount = cursor.getString(ItemQuery.ITEM_COLUMN_REMINDER_AMOUNT);
        item.reminderType = cursor.getString(ItemQuery.ITEM_COLUMN_REMINDER_TYPE);
        item.numOpen = cursor.getString(ItemQuery.COLUMN_NUM_OPEN);
        item.numCompleted = cursor.getString(ItemQuery.COLUMN_NUM_COMPLETED);
        item.dateCreated = cursor.getString(ItemQuery.ITEM_COLUMN_DATE_CREATED);
        item.completed = (cursor.getInt(ItemQuery.ITEM_COLUMN_COMPLETED) == 0) ? false : true;
        item.dateCompleted = cursor.getString(ItemQuery.ITEM_COLUMN_DATE_COMPLETED);
        item.parentItemKey = cursor.getString(ItemQuery.ITEM_COLUMN_PARENT_ITEM_KEY);
        item.owner = (cursor.getInt(ItemQuery.ITEM_COLUMN_OWNER) == 0) ? false : true;
        item.ownerAcctKey = cursor.getString(ItemQuery.ITEM_COLUMN_OWNER_ACCT_KEY);
        item.ownerEmail = cursor.getString(ItemQuery.ITEM_COLUMN_OWNER_EMAIL);
        item.queueName = cursor.getString(ItemQuery.QUEUE_COLUMN_NAME);
        // Category columns go through ModelUtils.getStringIfNotNull; populateItem treats a null
        // categoryName as no category when it builds the header.
        item.categoryName = ModelUtils.getStringIfNotNull(cursor, ItemQuery.CATEGORY_COLUMN_NAME);
        item.categoryKey = ModelUtils.getStringIfNotNull(cursor, ItemQuery.CATEGORY_COLUMN_KEY);
        item.duration = cursor.getString(ItemQuery.ITEM_COLUMN_DURATION);
        item.crossed = (cursor.getInt(ItemQuery.ITEM_COLUMN_CROSSED) == 0) ? false : true;
        item.tags = cursor.getString(ItemQuery.ITEM_COLUMN_TAGS);
        item.parentItemDescription = cursor.getString(ItemQuery.PARENT_COLUMN_DESCRIPTION);
        item.editingAllowed = cursor.getInt(ItemQuery.COLUMN_EDITING_ALLOWED) != 0;
        item.queueClassName = cursor.getString(ItemQuery.QUEUE_COLUMN_CLASS_NAME);
        item.assignmentOwnerKey = cursor.getString(ItemQuery.COLUMN_ASSIGNMENT_OWNER_KEY);
        item.assignmentOnly = cursor.getInt(ItemQuery.COLUMN_ASSIGNMENT_ONLY) != 0;
        item.numComments = cursor.getInt(ItemQuery.ITEM_COLUMN_NUM_COMMENTS);
        item.restoreQueueKey = cursor.getString(ItemQuery.ITEM_COLUMN_RESTORE_QUEUE_KEY);
        item.restoreParentItemKey = cursor.getString(ItemQuery.ITEM_COLUMN_RESTORE_PARENT_ITEM_KEY);
        item.trashed = cursor.getInt(ItemQuery.ITEM_COLUMN_TRASHED) != 0;
        item.dateTrashed = cursor.getString(ItemQuery.ITEM_COLUMN_DATE_TRASHED);
        item.teamKey = cursor.getString(ItemQuery.TEAM_COLUMN_KEY);
        item.teamName = cursor.getString(ItemQuery.TEAM_COLUMN_NAME);
        item.tagsLocked = cursor.getInt(ItemQuery.TEAM_COLUMN_TAGS_LOCKED) != 0;
        item.teamAccess = cursor.getString(ItemQuery.ACCOUNT_TEAM_COLUMN_ACCESS);

        // The recurrence rule is stored as JSON; it stays null when the column gives null, which
        // populateItem and the trash option treat as not recurring.
        String jsonString = null;
        item.recurRule = null;
        jsonString = ModelUtils.getStringIfNotNull(cursor, ItemQuery.ITEM_COLUMN_RECUR_RULE);
        if (jsonString != null) {
            item.recurRule = (GQRecurRule) GQModel.fromJsonString(jsonString, GQRecurRule.class);
        }

        // Attachments start as an empty list and are replaced only when the column holds JSON, so
        // an item with no stored attachments still has a list to iterate and count.
        item.attachments = new ArrayList<GQAttachment>();
        jsonString = ModelUtils.getStringIfNotNull(cursor, ItemQuery.ITEM_COLUMN_ATTACHMENTS);
        if (jsonString != null) {
            item.attachments = GQAttachment.listFromJsonString(jsonString);
        }

        return item;

    }

    /**
     * Dispatches on loader id and stores each cursor in its field before showing it. The chain is
     * item, then assignments, then comments, the last step only while itemLoadPending is true.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results delivered after detach are dropped.
        if (getActivity() == null) {
            return;
        }
        // Moves to row 0 before dispatch; populateItem reads this row directly, while
        // showAssignments and loadComments reposition the cursor themselves.
        cursor.moveToFirst();
        switch (loader.getId()) {
        case ItemQuery._TOKEN:
            itemCursor = cursor;
            // populateItem runs before the assignment load starts, so updateAssignmentCheckbox,
            // called from showAssignments, sees the loaded item's assignmentOnly flag.
            populateItem(cursor);

            // As soon as this query returns then do the next
            getLoaderManager().restartLoader(2, null, this);
            break;

        case 2:
            // Assignments loaded
            assignmentCursor = cursor;
            showAssignments(cursor);

            // Comments are only chained here after the initial item load
            if (itemLoadPending) {
                getLoaderManager().restartLoader(CommentQuery._TOKEN, null, this);
            }
            break;

        case CommentQuery._TOKEN:
            commentCursor = cursor;
            // swapCursor hands the new cursor to the adapter without closing the previous one,
            // which the loader manager owns; loadComments then sizes the list.
            commentAdapter.swapCursor(cursor);
            loadComments(cursor);
            break;

        default:
            // Just return if we do not have a token that we know
        }

    }

    /**
     * True when the activity's fragment manager holds a fragment tagged COMMENT_FRAG, the tag
     * showCommentFragment adds it under. Static, so it needs only the activity.
     */
    public static boolean commentFragmentVisible(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        ItemCommentFragment commentFragment = (ItemCommentFragment) fragmentManager
                .findFragmentByTag("COMMENT_FRAG");
        return (commentFragment != null);
    }

    /**
     * Callback from AccountsFetcherTask, started by onMentionsRefresh and by loadComments. The map
     * is stored even after detach; while attached, the comment loader restarts so rows rebind with
     * the mention data.
     */
    @Override
    public void onAccountsWithAccessLoaded(HashMap<String, HashMap<String, String>> maps,
            String itemKey) {
        accountsWithAccess = maps;
        LOGV(LOG_TAG, "ACCOUNTS WITH ACCESS LOADED: " + accountsWithAccess);

        if (getActivity() == null) {
            return;
        }

        // As soon as this query returns then do the next
        getLoaderManager().restartLoader(CommentQuery._TOKEN, null, this);
    }

    /**
     * Starts the load chain; itemLoadPending marks this first load so the assignment result also
     * starts the comment query.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        itemLoadPending = true;
        getLoaderManager().restartLoader(ItemQuery._TOKEN, null, ItemDetailsFragment.this);

        // Widgets and the trash hide the add-comment button from the start.
        if (pagerContainer.isHomeScreenWidget() || containerType == 9) {
            addCommentButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a picked attachment for request code 20 with RESULT_OK. The attachment is rejected
     * when its id or its drive id equals one already on the item; otherwise the whole list with
     * the new entry appended is written back as JSON through AddAttachmentTask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOGV(LOG_TAG, "onActivityResult.requestCode " + requestCode);
        if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
            // Return file picked from previous intent fire
            String attachmentJsonString = data.getStringExtra("attachmentJson");
            GQAttachment attachment = (GQAttachment) GQModel.fromJsonString(attachmentJsonString,
                    GQAttachment.class);

            // Make sure duplicate attachment not already present
            for (GQAttachment currAtt : item.attachments) {
                // Both ids must be non-null to match, so attachments without ids never collide.
                // Example: an existing drive id A and a new drive id A, with both plain ids null,
                // show the toast and add nothing.
                if (currAtt.id != null && attachment.id != null
                        && currAtt.id.equals(attachment.id)) {
                    Toast.makeText(getActivity(), "Selected file already attached",
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (currAtt.driveId != null
                        && attachment.driveId != null
                        && currAtt.driveId.equals(attachment.driveId)) {
                    Toast.makeText(getActivity(), "Selected file already attached",
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Add attachment and attempt to add to db
            item.attachments.add(attachment);
            // The local list changes first, so picking the same file again before the item reloads
            // is caught as a duplicate.
            ContentValues itemValues = new ContentValues();
            itemValues.put("attachments",
                    GQAttachment.listToJsonString(item.attachments));
            Bundle arguments = new Bundle();
            arguments.putString("key", item.key);
            // The values hold only the attachments column; the key selects which item the task
            // updates.
            arguments.putParcelable("contentValues", itemValues);
            if (item.teamKey != null) {
                arguments.putString("ancestorKey", item.teamKey);
            }
            new AddAttachmentTask(getActivity()).execute(arguments);
        }

    }

    /**
     * Casts the host activity to both required interfaces, failing with a ClassCastException that
     * names the missing one, then registers the content observers that drive the reloads.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            pagerContainer = (PanelActivity.PagerContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement pagerContainer");
        }

        try {
            subtaskListener = (ItemListFragment.OnSubtaskSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSubtaskSelectedListener");
        }

        // Register content observers for items, assignments and comments
        ContentResolver resolver = activity.getContentResolver();
        // notifyForDescendants true makes changes to any row URI under these tables notify as
        // well.
        resolver.registerContentObserver(QueueTable.CONTENT_URI, true, itemObserver);
        resolver.registerContentObserver(CategoryTable.CONTENT_URI, true, itemObserver);
        resolver.registerContentObserver(ItemTable.CONTENT_URI, true, itemObserver);
        resolver.registerContentObserver(TagTable.CONTENT_URI, true, itemObserver);
        // Assignment changes go to itemObserver, which reloads the item and, through the chain,
        // the assignments.
        resolver.registerContentObserver(AssignmentTable.CONTENT_URI, true, itemObserver);
        resolver.registerContentObserver(CommentTable.CONTENT_URI, true, commentObserver);

    }

    /**
     * Opens the audio detail screen with the attachment as JSON and this item's key.
     */
    @Override
    public void onAudioAttachmentClicked(GQAttachment audioAttachment) {
        Intent audioDetailIntent = new Intent(getActivity().getApplicationContext(), AudioDetailActivity.class);
        audioDetailIntent.putExtra("audioAttachment", audioAttachment.toJsonString());
        audioDetailIntent.putExtra("audioItemKey", itemKey);

        startActivity(audioDetailIntent);
    }

    /**
     * Called by the comment fragment after it adds a comment; widening the window by one keeps the
     * comments already on screen when the new one becomes the newest. Example: a window of 3 over
     * 5 comments becomes 4, and the query returns the 4 newest.
     */
    @Override
    public void onCommentAdded(Bundle arguments) {
        // Update number of comments to display
        numCommentsToDisplay += 1;
    }

    /**
     * Context menu selections are offered to each fragment in turn; the group check lets only the
     * fragment whose fragPosition built the menu respond.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getGroupId() != fragPosition) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Position minus one skips the list header to reach the matching cursor row.
        commentCursor.moveToPosition(info.position - 1);

        Bundle arguments = new Bundle();

        switch (item.getItemId()) {
        case MENU_EDIT_COMMENT:
            showEditCommentFragment(
                    commentCursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_KEY),
                    commentCursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_CONTENT));
            return true;

        case MENU_DELETE_COMMENT:
            // Deletion passes the comment key, item key and team key to DeleteCommentTask;
            // commentObserver refreshes the list afterwards.
            arguments.putString("key",
                    commentCursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_KEY));
            arguments.putString("itemKey", this.item.key);
            if (this.item.teamKey != null) {
                arguments.putString("ancestorKey", this.item.teamKey);
            }
            new DeleteCommentTask(getActivity()).execute(arguments);
            return true;
        }

        // Ids not handled above fall through to the default handling.
        return super.onContextItemSelected(item);

    }

    /**
     * Restores the comment window, reads the arguments, builds the comment adapter and starts
     * watching the back stack. The adapter has no cursor until the comment loader delivers one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Reset show all flag
        showAllComments = false;
        numCommentsToDisplay = MAX_INITIAL_COMMENTS;
        // A saved state overrides the defaults just set, keeping show-all and the window size
        // across recreation.
        if (savedInstanceState != null) {
            showAllComments = savedInstanceState.getBoolean(BUNDLE_SHOW_ALL_COMMENTS, false);
            numCommentsToDisplay = savedInstanceState.getInt(BUNDLE_NUM_COMMENTS_TO_DISPLAY,
                    MAX_INITIAL_COMMENTS);
        }

        if (getArguments() != null) {
            itemKey = getArguments().getString(BUNDLE_ITEM_KEY);
            containerType = getArguments().getInt(BUNDLE_CONTAINER_TYPE);
            fragPosition = getArguments().getInt(BUNDLE_FRAG_POSITION);
        }

        // Determine current users email address
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity()
                .getApplicationContext());
        // A current account must exist; its email is used for authorship checks and handed to the
        // adapter.
        userEmail = account.email;

        // The adapter gets the row layout, the parallel column and view arrays, a flag value and
        // the user email; CommentViewBinder then binds the listed columns.
        commentAdapter = new CommentCursorAdapter(getActivity(), R.layout.list_item_comment, null,
                commentFromColumns, commentToViewIds, 0x2, account.email);
        commentAdapter.setViewBinder(new CommentViewBinder());

        // Shared cache for rounded profile images
        imageCache = RoundedBitmapDrawableCache
                .getInstance(getActivity().getSupportFragmentManager());

        // Watch for comment fragment back stack changes
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Adds edit and delete options for a long-pressed comment, only outside widgets, while the
     * item is open, and when the comment's author email matches the current user ignoring case.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (pagerContainer.isHomeScreenWidget() || item.completed) {
            return;
        }

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        Cursor cursor = commentAdapter.getCursor();
        // Position minus one for the header row.
        cursor.moveToPosition(info.position - 1);
        String commentAuthor = cursor
                .getString(ItemDetailsFragment.CommentQuery.COLUMN_AUTHOR_EMAIL);

        // Allow edits and deletions only from comment authors
        if (!commentAuthor.equalsIgnoreCase(userEmail)) {
            return;
        }

        menu.setHeaderTitle(cursor
                .getString(ItemDetailsFragment.CommentQuery.COLUMN_CONTENT));
        // Group fragPosition ties these items to this fragment; orders 100 and 101 put edit above
        // delete.
        menu.add(fragPosition, MENU_EDIT_COMMENT, 100, R.string.context_menu_comment_edit);
        menu.add(fragPosition, MENU_DELETE_COMMENT, 101, R.string.context_menu_comment_delete);

    }

    /**
     * Creates the cursor loader for each id; every query selects by itemKey, and unknown ids
     * return null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int token, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        String[] selectionArgs = new String[]{itemKey};

        switch (token) {
        case ItemQuery._TOKEN:
            String selection;
            // ModelUtils.isTempKey decides whether the key is matched against item_tempKey or
            // item_key.
            if (ModelUtils.isTempKey(itemKey)) {
                selection = "item_tempKey =?";
            } else {
                selection = "item_key =?";
            }
            cursorLoader = new CursorLoader(getActivity(),
                    ItemView.CONTENT_URI, ItemQuery.PROJECTION,
                    selection,
                    selectionArgs, null);
            break;

        // Assignments for this item ordered by email ascending, the order showAssignments stacks
        // them in.
        case 2:
            // Assignments of this item
            cursorLoader = new CursorLoader(getActivity(),
                    AssignmentTable.CONTENT_URI, AssignmentQuery.PROJECTION,
                    "itemKey =?",
                    selectionArgs, "email ASC");
            break;

        case CommentQuery._TOKEN:
            if (showAllComments) {
                // Show-all returns every comment for the item, oldest first.
                cursorLoader = new CursorLoader(getActivity(),
                        CommentTable.CONTENT_URI, CommentQuery.PROJECTION,
                        "itemKey =?",
                        selectionArgs,
                        "dateCreated ASC");

            } else {
                // The window size is also passed to the provider as a limit query parameter on the
                // URI.
                Uri uri = CommentTable.CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", Integer.toString(numCommentsToDisplay))
                        .build();
                // The subquery picks the ids of the newest numCommentsToDisplay comments and the
                // outer sort shows them oldest first. Example: comments created at times 1 to 5
                // with a window of 3 give 3, 4, 5 in that order. The item key is bound twice, once
                // per placeholder.
                String selectionString = "itemKey =? AND _id IN (SELECT _id FROM comment WHERE itemKey =? "
                        + "ORDER BY dateCreated DESC LIMIT " + numCommentsToDisplay + ")";

                cursorLoader = new CursorLoader(getActivity(),
                        uri,
                        CommentQuery.PROJECTION,
                        selectionString,
                        new String[]{itemKey, itemKey},
                        "dateCreated ASC");
            }
            break;

        default:
            // Unknown token, no loader
        }

        return cursorLoader;

    }

    /**
     * Adds the menu that fits the item's context and removes options the user may not use. Before
     * the item loads nothing is added; populateItem invalidates the menu so this runs again once
     * data exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
            MenuInflater inflater) {

        if (item == null) {
            return;
        }

        menu.removeItem(R.id.menu_show_archived);
        menu.removeItem(R.id.menu_show_active);

        // Trash context with a visible pager: the trash menu is used without its shortcut option.
        if (containerType == 9 &&
                pagerContainer.isPagerContainerVisible()) {
            inflater.inflate(R.menu.fragment_trash_item_details, menu);
            menu.removeItem(R.id.menu_create_shortcut);

        } else if (containerType == 5 || item.assignmentOnly) {
            // Assignment context: the menu appears only for the user's own open assignment with a
            // visible pager; showAssignments invalidates the menu once myAssignment is known.
            if (myAssignment != null && !myAssignment.completed &&
                    pagerContainer.isPagerContainerVisible()) {
                inflater.inflate(R.menu.fragment_assignment_details, menu);
            }

        } else if (item.commentingAuthorized()) {
            // Regular items need comment access; the item menu is inflated only with a visible
            // pager, while the removals below run on whatever items the menu holds.
            if (pagerContainer.isPagerContainerVisible()) {
                inflater.inflate(R.menu.fragment_item_details, menu);
            }

            // Only show the add attachment menu option for completer access
            if (!TextUtils.equals(item.teamAccess, "completer")) {
                // A null teamAccess also removes the option.
                menu.removeItem(R.id.menu_add_item_attachment);
            }

            // Completed items lose archive, subtask, edit and comment; non-collaborators lose
            // archive, subtask, edit and trash. Both checks can apply to the same item.
            if (item.completed) {
                menu.removeItem(R.id.menu_archive_item);
                menu.removeItem(R.id.menu_add_subtask);
                menu.removeItem(R.id.menu_edit_item);
                menu.removeItem(R.id.menu_add_item_comment);
            }

            if (!item.collaboratingAuthorized()) {
                menu.removeItem(R.id.menu_archive_item);
                menu.removeItem(R.id.menu_add_subtask);
                menu.removeItem(R.id.menu_edit_item);
                menu.removeItem(R.id.menu_trash_item);
            }
        }

    }

    /**
     * Inflates the layout, looks up each view once and wires the listeners. The comment list gets
     * a header with the show-previous button and a footer with the add-comment button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_item_details, container, false);
        scrollContainer = (FrameLayout) rootView.findViewById(R.id.itemDetails_scrollContainer);
        scrollView = (GQScrollView) rootView.findViewById(R.id.itemDetails_scrollView);
        this.container = rootView.findViewById(R.id.itemDetails_container);
        checkbox = (ImageView) rootView.findViewById(R.id.itemDetails_checkbox);
        dateCompletedView = (TextView) rootView.findViewById(R.id.itemDetails_dateCompleted);
        descriptionView = (TextView) rootView.findViewById(R.id.itemDetails_description);
        headerContainer = (ViewGroup) rootView.findViewById(R.id.itemDetails_headerContainer);
        sourceHeaderView = (TextView) rootView.findViewById(R.id.itemDetails_sourceHeader);
        sourceParentView = (TextView) rootView.findViewById(R.id.itemDetails_sourceParent);
        dateView = (TextView) rootView.findViewById(R.id.itemDetails_date);
        recurView = (TextView) rootView.findViewById(R.id.itemDetails_recur);
        reminderView = (TextView) rootView.findViewById(R.id.itemDetails_reminder);
        notesLabel = rootView.findViewById(R.id.itemDetails_notesLabel);
        notesLine = rootView.findViewById(R.id.itemDetails_notesLine);
        notesView = (TextView) rootView.findViewById(R.id.itemDetails_notes);
        tagsLayout = (FlowLayout) rootView.findViewById(R.id.itemDetails_tags);
        attachmentsContainer = (LinearLayout) rootView.findViewById(R.id.itemDetails_attachmentsContainer);
        assignmentsContainer = (RelativeLayout) rootView.findViewById(R.id.itemDetails_assignmentsContainer);
        assignmentsWrapper = (RelativeLayout) rootView.findViewById(R.id.itemDetails_assignmentsWrapper);
        subtasksView = (TextView) rootView.findViewById(R.id.itemDetails_subtasks);
        commentsLabel = (TextView) rootView.findViewById(R.id.itemDetails_commentsLabel);
        commentsContainer = (RelativeLayout) rootView.findViewById(R.id.itemDetails_commentsContainer);
        commentsListView = (ListView) rootView.findViewById(R.id.itemDetails_commentsListView);

        checkbox.setOnClickListener(checkboxClickListener);
        subtasksView.setOnClickListener(addSubtaskClickListener);
        scrollView.setOnClickWhileDisabledListener(clickWhileDisabledListener);
        // The scroll container, inner container, description, notes and notes label take long
        // presses; all but the scroll container also get touchListener.
        scrollContainer.setOnLongClickListener(longClickListener);
        this.container.setOnLongClickListener(longClickListener);
        descriptionView.setOnLongClickListener(longClickListener);
        notesView.setOnLongClickListener(longClickListener);
        notesLabel.setOnLongClickListener(longClickListener);

        // Prevent edits to fields after a long press
        this.container.setOnTouchListener(touchListener);
        descriptionView.setOnTouchListener(touchListener);
        notesView.setOnTouchListener(touchListener);
        notesLabel.setOnTouchListener(touchListener);

        // Add header to the comments listview
        LayoutInflater headerInflater = inflater;
        View headerView = headerInflater.inflate(R.layout.list_header_comments, null, true);
        // The header is added before setAdapter, which older ListView versions require; list
        // positions therefore run one ahead of cursor rows, which is why handlers subtract 1.
        commentsListView.addHeaderView(headerView);
        commentsListView.setAdapter(commentAdapter);

        // Long presses on comment rows open the menu built in onCreateContextMenu.
        registerForContextMenu(commentsListView);

        // Show previous button at top of list
        showPreviousButton = (Button) commentsListView.findViewById(R.id.comment_showPreviousBtn);
        showPreviousButton.setOnClickListener(showPreviousClickListener);

        // Add footer to the comments listview
        LayoutInflater footerInflater = inflater;
        View footerView = footerInflater.inflate(R.layout.list_footer_comments, null, false);
        commentsListView.addFooterView(footerView);

        // Add comment button at bottom of list
        addCommentButton = (Button) commentsListView.findViewById(R.id.comment_addNewBtn);
        addCommentButton.setOnClickListener(addCommentClickListener);

        return rootView;
    }

    /**
     * Unregisters itemObserver and commentObserver from the resolver and removes the back stack
     * listener added in onCreate.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Unregister content observers
        getActivity().getContentResolver().unregisterContentObserver(itemObserver);
        getActivity().getContentResolver().unregisterContentObserver(commentObserver);

        // Stop watching back stack changes
        getActivity().getSupportFragmentManager()
                .removeOnBackStackChangedListener(backStackListener);

    }

    /**
     * Opens the email attachment through an ACTION_VIEW intent whose URL carries the attachment
     * id, the current account's auth key and this item's key as query parameters.
     */
    @Override
    public void onEmailAttachmentClicked(GQAttachment emailAttachment) {
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity()
                .getApplicationContext());

        String url = "https://tasks.example/drive/tools?action=getHtml&fileId="
                + emailAttachment.id
                + "&authKey="
                + account.authKey + "&itemKey=" + itemKey;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);

    }

    /**
     * Collects only image attachments, recognised by their icon name, and records the tapped one's
     * index within that sublist for the viewer. Example: a document, image A and image B with B
     * tapped give the list A, B and a selected position of 1; with no match, position 0 is sent.
     */
    @Override
    public void onImageAttachmentClicked(GQAttachment attachment) {
        // Create array of attachment object for just the images, including
        // this one
        ArrayList<GQAttachment> images = new ArrayList<GQAttachment>();
        int chosenPosition = 0;
        int totalCount = 0;
        for (GQAttachment currAtt : item.attachments) {
            if (currAtt.icon != null && currAtt.icon.equals("icon_11_image_list.png")) {
                if ((currAtt.driveId != null && currAtt.driveId == attachment.driveId)
                        || (currAtt.id != null && currAtt.id == attachment.id)) {
                    chosenPosition = totalCount;
                }
                images.add(currAtt);
                totalCount += 1;
            }
        }

        Intent photoDetailIntent = new Intent(getActivity().getApplicationContext(),
                PhotoDetailActivity.class);
        photoDetailIntent.putExtra("imageAttachmentList",
                GQAttachment.listToJsonString(images));
        photoDetailIntent.putExtra("selectedAttachment", chosenPosition);
        photoDetailIntent.putExtra("itemKey", itemKey);
        startActivity(photoDetailIntent);
    }

    /**
     * Left empty; the cursor fields are only replaced by the next onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Called on resume and by the comment fragment. Clearing mentionsLoaded lets loadComments scan
     * again, and the fetch restarts the comment query through onAccountsWithAccessLoaded.
     */
    @Override
    public void onMentionsRefresh() {
        // Trigger reload of all mentions
        LOGV(LOG_TAG, "onMentionsRefresh called");
        mentionsLoaded = false;

        // Fetch accounts with access to this item again
        GQAccount account = WelteMexSharedPrefs
                .getCurrentAccount(getActivity().getApplicationContext());
        new AccountsFetcherTask(this, account, itemKey, "").execute();

    }

    /**
     * Dispatches menu actions to dialogs or background tasks, passing the item as JSON and the
     * team key as ancestorKey where present; ids not listed return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Bundle arguments = new Bundle();
        switch (menuItem.getItemId()) {
        case R.id.menu_add_item_comment:
            showAddCommentFragment();
            return true;

        case R.id.menu_add_item_attachment:
            showAttachmentDialog();
            return true;

        case R.id.menu_add_subtask:
            CreateTaskDialog createDlg = CreateTaskDialog.newInstance(
                    item.teamKey,
                    item.queueKey,
                    item.queueName,
                    item.key,
                    item.description,
                    false,
                    WelteMexSharedPrefs.useVoiceInput(getActivity().getApplicationContext()));
            createDlg.show(getActivity().getSupportFragmentManager(), null);
            return true;

        // Archiving reuses the completion task with an archive flag set.
        case R.id.menu_archive_item:
            arguments.putBoolean("archive", true);
            arguments.putString("itemObj", item.toJsonString());
            if (item.teamKey != null) {
                arguments.putString("ancestorKey", item.teamKey);
            }
            new UpdateItemCompleteTask(getActivity()).execute(arguments);

            // Set flag so queue is reloaded upon return
            pagerContainer.setReloadPagerFlag(true);
            return true;

        case R.id.menu_edit_item:
            openEditor("");
            return true;

        case R.id.menu_restore_item:
            // Set flag so queue is reloaded upon return
            pagerContainer.setReloadPagerFlag(true);

            arguments.putString("key", item.key);
            arguments.putString("itemObj", item.toJsonString());
            if (item.teamKey != null) {
                arguments.putString("ancestorKey", item.teamKey);
            }

            new RestoreItemTask(getActivity()).execute(arguments);
            return true;

        case R.id.menu_trash_item:
            // Set flag so queue is reloaded upon return
            pagerContainer.setReloadPagerFlag(true);

            arguments.putString("key", item.key);
            arguments.putString("itemObj", item.toJsonString());
            if (item.teamKey != null) {
                arguments.putString("ancestorKey", item.teamKey);
            }

            // If recurring item or has subtasks, prompt before trashing
            if (item.recurRule != null || Integer.parseInt(item.numOpen)
                    + Integer.parseInt(item.numCompleted) != 0) {
                // Recurring items and items with any subtasks, open or completed, go through a
                // confirmation dialog; others are trashed at once. Example: numOpen 0 and
                // numCompleted 2 sum to 2, so the dialog shows. Both counts must parse as
                // integers.
                TrashItemDialog dialog = TrashItemDialog.newInstance(item, arguments);
                dialog.show(getActivity().getSupportFragmentManager(), null);
            } else {
                new TrashItemTask(getActivity()).execute(arguments);
            }
            return true;

        case R.id.menu_delete_item_forever:
            // Set flag so queue is reloaded upon return
            pagerContainer.setReloadPagerFlag(true);

            // Prompt before deleting the item forever
            arguments.putString("key", item.key);
            arguments.putString("itemObj", item.toJsonString());

            // Permanent deletion always asks first; the dialog receives the prepared arguments.
            DeleteItemForeverDialog dialog = DeleteItemForeverDialog.newInstance(item, arguments);
            dialog.show(getActivity().getSupportFragmentManager(), null);
            return true;

        case R.id.menu_delete_assignment:
            // Add assignment key as the key and then set type as assignment remove
            arguments.putString("key", myAssignment.key);
            arguments.putString("changeType", "assignRemove");
            if (this.item.teamKey != null) {
                arguments.putString("ancestorKey", this.item.teamKey);
            }
            new DeleteAssignmentTask(getActivity()).execute(arguments);
            return true;

        default:
            // Do nothing
        }
        return false;
    }

    /**
     * Pairs with the receiver registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Unregister receiver for added comments
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(addedCommentReceiver);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each resume refetches accounts for mentions, re-applies the comment fragment layout in case
     * the fragment changed while paused, and listens for addedComment broadcasts.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Call to refresh mentions on resume
        onMentionsRefresh();

        // Use this as callback for updating layout when fragment activated
        updateLayoutForCommentFragment();

        // Register receiver for any new added comments
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                addedCommentReceiver, new IntentFilter("addedComment"));

        LOGV(LOG_TAG, "Resuming ItemDetails Fragment " + itemKey);
    }

    /**
     * Saves the comment window so onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_SHOW_ALL_COMMENTS, showAllComments);
        outState.putInt(BUNDLE_NUM_COMMENTS_TO_DISPLAY, numCommentsToDisplay);
        super.onSaveInstanceState(outState);

    }

    /**
     * Starts the edit screen with the item as JSON and the field to focus, empty for none; for
     * container types 7, 4 and 3 the pager is flagged to reload on return.
     */
    public final void openEditor(String fieldObj) {
        if (containerType == 7 ||
            containerType == 4 ||
            containerType == 3) {
            pagerContainer.setReloadPagerFlag(true);
        }
        Intent intent = new Intent(getActivity().getApplicationContext(), EditItemActivity.class);
        intent.putExtra("editField", fieldObj);
        intent.putExtra("itemObj", item.toJsonString());
        startActivity(intent);
    }

    /**
     * Fills the header views from the item cursor's current row. A null or empty cursor clears
     * item and leaves the views as they were. The options menu is invalidated first in both cases
     * so it follows the new item or its absence.
     */
    public final void populateItem(Cursor cursor) {
        // Check for null cursor
        getActivity().supportInvalidateOptionsMenu();
        if (cursor == null || cursor.getCount() == 0) {
            item = null;
            return;
        }

        item = itemFromRow(cursor);
        // Later loader queries select by this key.
        itemKey = item.key;

        // Update fields
        if (item.completed || item.crossed) {
            // Completed or crossed items show a checked box, the completion date and
            // struck-through text; otherwise all three are cleared.
            checkbox.setImageState(new int[]{android.R.attr.state_checked}, true);
            dateCompletedView.setText("Completed "
                + UIUtils.formatDateString(item.dateCompleted, dateFormat));
            dateCompletedView.setVisibility(View.VISIBLE);
            UIUtils.strikeText(descriptionView);
        } else {
            checkbox.setImageState(new int[]{}, true);
            dateCompletedView.setText("");
            dateCompletedView.setVisibility(View.GONE);
            UIUtils.unstrikeText(descriptionView);
        }

        // Hide checkbox in trash, lock it if user does not have
        // authorization to mark item complete
        if (containerType == 9) {
            // INVISIBLE keeps the checkbox's space while hiding it, and its padding is removed.
            checkbox.setVisibility(View.INVISIBLE);
            checkbox.setPadding(0, 0, 0, 0);

        } else {
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setPadding(0, 0, 12, 0);
            // Users who may not complete the item get a lock image and a non-clickable box, except
            // in assignment contexts, where the box toggles the user's own assignment.
            if (!item.completingAuthorized() && containerType != 5 && !item.assignmentOnly) {
                checkbox.setImageDrawable(getResources().getDrawable(R.drawable.lock_large));
                checkbox.setClickable(false);
            } else {
                checkbox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_large));
                checkbox.setClickable(true);
            }
        }

        // Set source header, or trash if item trashed
        if (containerType == 9) {
            sourceHeaderView.setText("Trash");
        } else {
            // Header text is category and queue, or owner email and queue for another user's item
            // without a category. Example: category Work and queue Inbox give Work :: Inbox; an
            // owned item without a category gives just Inbox.
            String sourceName = "";
            if (item.categoryName == null) {
                sourceName = (item.owner) ? "" : item.ownerEmail + " :: ";
            } else {
                sourceName = item.categoryName + " :: ";
            }

            sourceName += item.queueName;
            sourceHeaderView.setText(sourceName);
        }

        // Set round rectangle and set correct background color
        PaintDrawable paint = new PaintDrawable(Config.getColorForQueueClass(item.queueClassName));
        // Eight radii are four corners given as x and y pairs, so each corner is rounded by 5.
        paint.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
        headerContainer.setBackgroundDrawable(paint);

        // Set correct text color for the queue type
        int textColor = Config.getTextColorForQueueClass(item.queueClassName);
        sourceHeaderView.setTextColor(textColor);
        // The parent line appears only when a parent description exists, prefixed with an arrow
        // character and in the header's text color.
        if (!TextUtils.isEmpty(item.parentItemDescription)) {
            sourceParentView.setVisibility(View.VISIBLE);
            sourceParentView.setTextColor(textColor);
            UIUtils.setTextMaybeHtml(sourceParentView, "\u279A " + item.parentItemDescription);
        } else {
            sourceParentView.setVisibility(View.GONE);
        }

        // Set content areas and conditionally fill
        UIUtils.setTextMaybeHtml(descriptionView, item.description);

        // Make links in the description clickable
        Linkify.addLinks(descriptionView, Linkify.ALL);
        // The second pass links matches of the custom pattern; the empty scheme prefix makes the
        // matched text itself the link.
        Linkify.addLinks(descriptionView, mGQLinkPattern, "");

        Date dueDate = null;
        int dueTime = 0;
        // Due date and time apply only when a due date string exists; dueTime becomes 1 or 0 for
        // the formatter.
        if (!TextUtils.isEmpty(item.dueDate)) {
            dueTime = (item.dueTime) ? 1 : 0;
            dueDate = UIUtils.parseDate(item.dueDate);
        }

        // Format date and color depending if overdue
        reminderView.setVisibility(View.GONE);
        // Reminder and recurrence lines are hidden first and shown only next to a parsed due date,
        // so an item without a due date never shows them.
        recurView.setVisibility(View.GONE);
        if (dueDate == null) {
            dateView.setVisibility(View.GONE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            // Duration is parsed as an integer and appended after the formatted date, so it must
            // hold a number whenever a due date is present.
            UIUtils.setFormattedDueDate(dueDate, dateView, dueTime, false);

            // Add duration
            UIUtils.addDuration(Integer.parseInt(item.duration), dateView);

            if (!TextUtils.isEmpty(item.reminderType)) {
                reminderView.setVisibility(View.VISIBLE);
                String reminderText = UIUtils.getReminderText(item.reminderType, item.reminderAmount);
                reminderView.setText(" " + reminderText);
            }
            if (item.recurRule != null) {
                LOGV(LOG_TAG, "RECUR RULE " + item.recurRule.toJsonString());
                recurView.setVisibility(View.VISIBLE);
                recurView.setText(" " + item.recurRule.summary);
            }
        }

        // Populate tags
        String tagString = item.tags;
        // setTags reports whether it added any tag, which decides visibility; each tag gets
        // tagClickListener.
        if (UIUtils.setTags(getActivity(), tagsLayout, ModelUtils.tagStringToArrayList(tagString),
                item.teamKey, tagClickListener)) {
            tagsLayout.setVisibility(View.VISIBLE);
        } else {
            tagsLayout.setVisibility(View.GONE);
        }

        // Populate attachments
        if (UIUtils.setAttachments(getActivity(), attachmentsContainer,
                item.attachments, this, this, this)) {
            // This fragment is passed as the click listener for image, audio and email
            // attachments.
            attachmentsContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentsContainer.setVisibility(View.GONE);
        }

        // Hide notes views when there are no notes
        if (TextUtils.isEmpty(item.notes)) {
            notesView.setVisibility(View.GONE);
            notesLabel.setVisibility(View.GONE);
            notesLine.setVisibility(View.GONE);
            // The text is cleared as well, so hidden notes keep no old content.
            notesView.setText("");

        } else {
            notesView.setVisibility(View.VISIBLE);
            notesLabel.setVisibility(View.VISIBLE);
            notesLine.setVisibility(View.VISIBLE);
            UIUtils.setTextMaybeHtml(notesView, item.notes);

            Linkify.addLinks(notesView, Linkify.ALL);
            Linkify.addLinks(notesView, mGQLinkPattern, "");
        }

        // Hide subtasks view in the assignments container
        if (containerType == 5) {
            subtasksView.setVisibility(View.GONE);
        } else {
            // Set num open and comments
            int numOpen = Integer.parseInt(item.numOpen);
            // The subtask count is numOpen parsed as an integer; zero hides the view, otherwise a
            // plural string shows the count.
            if (numOpen == 0) {
                subtasksView.setVisibility(View.GONE);
            } else {
                Resources res = getResources();
                subtasksView.setText(res.getQuantityString(R.plurals.numSubtasks, numOpen, numOpen));
                subtasksView.setVisibility(View.VISIBLE);
            }
        }
        // Example: 1 gives 1 COMMENT and 3 gives 3 COMMENTS.
        if (item.numComments > 0) {
            String commentsString = item.numComments + " COMMENT";
            if (item.numComments > 1) {
                commentsString = commentsString + "S";
            }
            commentsLabel.setText(commentsString);
        }

        // Set layout for comment fragment
        updateLayoutForCommentFragment();

        // Set comment button visibility based on number of comments
        updateCommentsToDisplayBtn();

        // Disable clicks and long clicks on comment list if item completed
        if (item.completed) {
            // Completed items hide the add button and disable comment clicks; widgets disable
            // comment clicks too.
            addCommentButton.setVisibility(View.GONE);
            commentAdapter.setDisableAllClicks(true);
        }
        if (pagerContainer.isHomeScreenWidget()) {
            commentAdapter.setDisableAllClicks(true);
        }

    }

    /**
     * Only in an assignment context, sets the checkbox to match myAssignment's completed state;
     * without a matching assignment the box stays as populateItem left it.
     */
    public final void updateAssignmentCheckbox() {
        if (containerType != 5 && (item == null || !item.assignmentOnly)) {
            return;
        }
        // Update item based on assignment completion
        if (myAssignment != null) {
            if (myAssignment.completed) {
                checkbox.setImageState(new int[]{android.R.attr.state_checked}, true);
            } else {
                checkbox.setImageState(new int[]{}, true);
            }
        }

    }

    /**
     * Shows the show-previous button outside show-all mode when the item has more comments than
     * the window. Example: 5 comments with a window of 3 show it; 3 or fewer keep it hidden.
     */
    public void updateCommentsToDisplayBtn() {
        if (showAllComments) {
            showPreviousButton.setVisibility(View.GONE);
        } else if (item.numComments > numCommentsToDisplay) {
            showPreviousButton.setVisibility(View.VISIBLE);
        } else {
            showPreviousButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the comment fragment for a new comment, with empty comment key and content.
     */
    public final void showAddCommentFragment() {
        showCommentFragment(ItemCommentFragment.newInstance(item.teamKey, item.key, "", ""));
    }

    /**
     * Opens the comment fragment filled in to edit an existing comment.
     */
    public final void showEditCommentFragment(String commentKey, String commentContent) {
        showCommentFragment(ItemCommentFragment.newInstance(item.teamKey, item.key, commentKey,
                commentContent));
    }

    /**
     * Switches to show-all and restarts the comment query, which onCreateLoader now builds without
     * a limit.
     */
    public final void showAllCommentsNow() {
        // Hide previous button and trigger query
        showPreviousButton.setVisibility(View.GONE);
        showAllComments = true;
        getLoaderManager().restartLoader(ItemDetailsFragment.CommentQuery._TOKEN, null,
                ItemDetailsFragment.this);
    }

    /**
     * Refuses when the item already has 10 or more attachments or the device is offline, each with
     * its own dialog; otherwise opens the picker, whose result arrives in onActivityResult.
     */
    public final void showAttachmentDialog() {
        if (item.attachments.size() >= 10) {
            AttachmentHelper.showMaxAttachmentsDialog(getActivity());
            return;
        }
        // Check if we are online
        if (!SyncUtils.isOnline(getActivity().getApplicationContext())) {
            AttachmentHelper.showNotOnlineDialog(getActivity());
            return;
        }

        // Add attachment dialog fragment and show it
        AttachmentHelper.showAttachFromDialog(getActivity().getBaseContext(), getActivity(), this);
    }

    /**
     * Asks the comment fragment to hide itself and returns whether one was present.
     */
    public final boolean hideCommentFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        ItemCommentFragment commentFragment = (ItemCommentFragment) fragmentManager
                .findFragmentByTag("COMMENT_FRAG");

        if (commentFragment != null) {
            commentFragment.hideFragment();
            return true;

        } else {
            return false;
        }
    }

    /**
     * Adds the comment fragment over the pager container on the back stack, so Back removes it and
     * backStackListener updates this layout.
     */
    public final void showCommentFragment(ItemCommentFragment commentFragment) {
        // Add comment fragment over the pager container
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(R.id.item_pager_container,
                commentFragment, "COMMENT_FRAG");
        transaction.addToBackStack(null);
        transaction.commit();
        // Running pending transactions commits the add at once, so the lookup below finds the
        // added instance.
        fragmentManager.executePendingTransactions();

        commentFragment = (ItemCommentFragment) fragmentManager
                .findFragmentByTag("COMMENT_FRAG");
        // This fragment receives onCommentAdded and onMentionsRefresh from the comment fragment.
        commentFragment.setOnAddCommentListener(this);
        commentFragment.setOnMentionsRefreshListener(this);

    }

    /**
     * Switches this page between two states: with the comment fragment present, paging,
     * scroll-view clicks, comment row clicks and the add button are off; without it they are on
     * and an onSizeChanged broadcast with source commentEditText is sent. Runs on back stack
     * changes, on resume and after each item load.
     */
    public final void updateLayoutForCommentFragment() {
        LOGV(LOG_TAG, "updateLayoutForCommentFragment CALLED");

        // Disable scroll view if comment fragment showing
        if (commentFragmentVisible(getActivity())) {
            pagerContainer.setPagingEnabled(false);
            scrollView.setDisableClicks(true);
            setAddCommentButtonVisibility(false);
            scrollView.requestLayout();
            commentAdapter.setDisableAllClicks(true);

        } else {
            // Enable scroll view and show add comment button
            pagerContainer.setPagingEnabled(true);
            setAddCommentButtonVisibility(true);
            scrollView.requestLayout();
            scrollView.setDisableClicks(false);
            commentAdapter.setDisableAllClicks(false);

            // Notify listeners that the layout size changed
            Intent intent = new Intent("onSizeChanged");
            intent.putExtra("source", "commentEditText");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

    }

    /**
     * Hides the button in the trash and when the loaded item denies commenting. Showing also needs
     * a non-widget host and an open or not yet loaded item; when those fail the visibility is left
     * unchanged.
     */
    public final void setAddCommentButtonVisibility(boolean visible) {
        // No adding comments in the trash
        if (containerType == 9) {
            addCommentButton.setVisibility(View.GONE);
            return;
        }

        // Potentially remove if owned queue does not have comment authorization
        if (item != null && !item.commentingAuthorized()) {
            addCommentButton.setVisibility(View.GONE);
            return;
        }

        if (visible) {
            if (!pagerContainer.isHomeScreenWidget()) {
                if (item != null) {
                    if (!item.completed) {
                        addCommentButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Item has not yet loaded so show the button
                    addCommentButton.setVisibility(View.VISIBLE);
                }
            }

        } else {
            addCommentButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the assignment views on each load. Each row adds a bold email, then for completed
     * rows a check image and short completion date to its right, then italic instructions below
     * when present. RelativeLayout rules position these views, so each needs a unique id.
     */
    private void showAssignments(Cursor cursor) {

        // No assignments hides the section and refreshes the menu, which depends on assignment
        // state.
        if (cursor == null || cursor.getCount() == 0) {
            assignmentsContainer.setVisibility(View.GONE);
            getActivity().supportInvalidateOptionsMenu();
            return;
        }

        assignmentsContainer.setVisibility(View.VISIBLE);

        // Show each assignment as a separate view entity with some combination
        // of email addresses, instructions, and complete status
        assignmentsWrapper.removeAllViews();
        Context context = getActivity().getApplicationContext();
        // Moves before the first row, since onLoadFinished left the cursor on row 0.
        cursor.moveToPosition(-1);
        int textColor = Color.parseColor("#888888");
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity()
                .getApplicationContext());
        int i = 0;
        View previousView = null;

        while (cursor.moveToNext()) {

            // Check if this assignment is for current user
            if (TextUtils.equals(cursor.getString(5), account.key)) {
                // Column 5 is assigneeAcctKey; the row assigned to the current account becomes
                // myAssignment.
                myAssignment = assignmentFromRow(cursor);
            }

            // Create each entry as email, with instructions, and complete
            // if marked complete
            i += 1;
            // Here a row counts as completed only when the column equals exactly 1.
            boolean completed = (cursor.getInt(8) == 1);

            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 5, 15, 0);
            // Each row goes below the previous row's lowest view, its instructions if present,
            // else its email.
            if (previousView != null) {
                param.addRule(RelativeLayout.BELOW, previousView.getId());
            }

            TextView view = new TextView(context);
            // Ids are row number times 1000 plus 1 to 4, so rows never share ids. Example: the
            // second row uses 2001 for the email, 2002 for the check, 2003 for the date and 2004
            // for the instructions.
            view.setId(i * 1000 + 1);
            view.setText(cursor.getString(2));
            view.setTextSize(15);
            view.setTextColor(textColor);
            view.setTypeface(null, Typeface.BOLD);
            view.setLayoutParams(param);
            assignmentsWrapper.addView(view);

            // Make changes to view if assignment completed
            if (completed) {

                // Add completed checkmark after assignment
                RelativeLayout.LayoutParams checkParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                checkParam.setMargins(0, 5, 15, 0);
                checkParam.addRule(RelativeLayout.RIGHT_OF, view.getId());
                if (previousView != null) {
                    checkParam.addRule(RelativeLayout.BELOW, previousView.getId());
                }

                ImageView check = new ImageView(context);
                check.setId(i * 1000 + 2);
                check.setImageResource(R.drawable.checkbox_small);
                check.setLayoutParams(checkParam);
                check.setImageState(new int[]{android.R.attr.state_checked}, true);
                assignmentsWrapper.addView(check);

                // Add date completed after the checkmark for easier viewing
                RelativeLayout.LayoutParams completedParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                completedParam.setMargins(0, 5, 15, 0);
                completedParam.addRule(RelativeLayout.RIGHT_OF, check.getId());
                if (previousView != null) {
                    completedParam.addRule(RelativeLayout.BELOW, previousView.getId());
                }
                String completedDate = cursor.getString(9);
                TextView completedView = new TextView(context);
                completedView.setId(i * 1000 + 3);
                completedView.setText(UIUtils.formatDateString(completedDate,
                        shortDateFormat));
                completedView.setTextSize(15);
                completedView.setTextColor(textColor);
                completedView.setLayoutParams(completedParam);
                assignmentsWrapper.addView(completedView);

            }

            // If proper field retrieved display instructions associated
            // with assignment
            String instructions = cursor.getString(7);
            if (!TextUtils.isEmpty(instructions)) {
                RelativeLayout.LayoutParams instParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                instParam.setMargins(0, 0, 15, 15);
                instParam.addRule(RelativeLayout.BELOW, view.getId());

                view = new TextView(context);
                view.setId(i * 1000 + 4);
                UIUtils.setTextMaybeHtml(view, instructions);
                view.setTextSize(15);
                view.setTextColor(textColor);
                view.setTypeface(null, Typeface.ITALIC);
                view.setLayoutParams(instParam);
                assignmentsWrapper.addView(view);
            }
            // Since view was reassigned to the instructions view when one was added, previousView
            // points to this row's lowest view.
            previousView = view;
        }

        // Update assignment based on whether current user has set assignment complete
        updateAssignmentCheckbox();

        // Refresh menu options for assignments
        getActivity().supportInvalidateOptionsMenu();

    }

    /**
     * Shows or hides the comment section, starts a mention accounts fetch when needed and
     * schedules the list height update. An empty result hides the section and refreshes the menu.
     */
    public void loadComments(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            commentsContainer.setVisibility(View.GONE);
            getActivity().supportInvalidateOptionsMenu();
            return;
        }

        commentsContainer.setVisibility(View.VISIBLE);
        commentsContainer.requestLayout();

        /* If comment contains a mention start load of all accounts with access, when completed will
         * trigger refresh of list and re-entry into this method
         */
        boolean mentionsFound = false;
        // The scan stops at the first comment with a mention: mentionsLoaded is set and the
        // accounts fetch starts; its callback restarts the comment query and this method runs
        // again without scanning.
        if (!mentionsLoaded) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String content = cursor.getString(CommentQuery.COLUMN_CONTENT);
                mentionsFound = MentionUtils.contentHasMentions(content);
                if (mentionsFound) {
                    mentionsLoaded = true;
                    GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity()
                            .getApplicationContext());
                    new AccountsFetcherTask(this, account, itemKey, "").execute();
                    break;
                }
            }
            if (!mentionsFound) {
                LOGV(LOG_TAG, "NO MENTIONS FOUND IN COMMENTS");
            }
        } else {
            LOGV(LOG_TAG, "ACCOUNTS ALREADY LOADED");
        }

        // Start delayed comment listview height set
        commentsContainer.post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when the container has its real width; the list
                // height is then set from its rows so every comment shows inside the outer scroll
                // view.
                int width = commentsContainer.getWidth();
                UIUtils.setListViewHeightBasedOnItems(commentsListView, width);

                LOGV(LOG_TAG, "setting commentsListView height");

                if (scrollAfterCreation) {
                    scrollAfterCreation = false;
                }
            }
        });

    }

    /**
     * Binds the four columns named in commentFromColumns and returns false for any other, leaving
     * those to the adapter.
     */
    public class CommentViewBinder implements SimpleCursorAdapter.ViewBinder {
        /**
         * Read at construction, so the binder must be built while the fragment is attached, as
         * onCreate does.
         */
        public Context context = getActivity().getApplicationContext();

        public CommentViewBinder() {
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            final String date;
            final String contentString;
            switch (columnIndex) {
            // The date view shows the UTC creation date converted to local time in short format.
            case ItemDetailsFragment.CommentQuery.COLUMN_DATE_CREATED:
                date = cursor.getString(columnIndex);
                TextView dateView = (TextView) view;
                dateView.setText(UIUtils.formatUTCDateStringAsLocal(date,
                        shortDateFormat));
                return true;

            case ItemDetailsFragment.CommentQuery.COLUMN_CONTENT:
                contentString = cursor
                        .getString(ItemDetailsFragment.CommentQuery.COLUMN_CONTENT);
                // Mentions become spans using accountsWithAccess, then links are made clickable;
                // LinkMovementMethod lets those spans receive taps.
                SpannableStringBuilder spannable = MentionUtils
                        .convertMentions(context, contentString, accountsWithAccess);
                TextView contentView = (TextView) view;
                contentView.setText(spannable);
                contentView.setMovementMethod(LinkMovementMethod.getInstance());

                // Make any URLs clickable in the comment content
                Linkify.addLinks(contentView, Linkify.ALL);
                return true;

            // This view shows the creation time, read from the date column rather than the key.
            case ItemDetailsFragment.CommentQuery.COLUMN_KEY:
                // The key column is bound to the time view
                date = cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_DATE_CREATED);
                TextView timeView = (TextView) view;
                timeView.setText(UIUtils.formatUTCDateStringAsLocal(date,
                        timeFormat));
                return true;

            case ItemDetailsFragment.CommentQuery.COLUMN_AUTHOR_PIC_URL:
                final FragmentActivity activity = getActivity();
                final ImageView profileView = (ImageView) view;
                // Loads the author's picture through the shared rounded image cache and opens the
                // profile dialog on tap.
                RemoteImageUtil.getProfileImageForUrl(
                        activity, imageCache, profileView,
                        cursor.getString(ItemDetailsFragment.CommentQuery.COLUMN_AUTHOR_PIC_URL));
                profileView.setOnClickListener(profileClickListener);
                return true;

            default:
                break;
            }

            // False lets SimpleCursorAdapter apply its default binding.
            return false;
        }
    }

}
