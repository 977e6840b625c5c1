package com.weltemex.android.app;

import static com.weltemex.android.app.util.LogUtils.LOGV;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltemex.android.app.adapters.MentionSuggestionAdapter;
import com.weltemex.android.app.cache.AccountsCache;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQMentionUser;
import com.weltemex.android.app.tasks.AccountsFetcherTask;
import com.weltemex.android.app.tasks.AddCommentTask;
import com.weltemex.android.app.tasks.EditCommentTask;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.MentionUtils;
import com.weltemex.android.app.util.RoundedBitmapDrawableCache;
import com.weltemex.android.app.util.SyncUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for writing a new comment or editing an existing one. A non-empty commentKey means edit
 * mode; otherwise the text is sent as a new comment. The account list for mentions arrives through
 * onAccountsWithAccessLoaded.
 */
public class ItemCommentFragment extends Fragment
        implements AccountsFetcherTask.AccountsWithAccessLoadedInterface {

    /** OnAddCommentListener: a listener that will be notified when a comment is added */
    public interface OnAddCommentListener {
        void onCommentAdded(Bundle bundle);
    }

    /** OnMentionsRefreshListener: a listener that will be notified when the mentions list is refreshed */
    public interface OnMentionsRefreshListener {
        public void onMentionsRefresh();
    }

    public static final String TAG = LogUtils.makeLogTag(ItemCommentFragment.class);
    public static final String COMMENT_EDIT_TEXT = "commentEditText";
    /** teamKey : the unique GQ  identifier for the team */
    public String teamKey;
    /** itemKey : the unique GQ  identifier for the item */
    public String itemKey;
    /** content : the content of the comment */
    public String content;
    /** commentKey : the unique GQ  identifier for the comment */
    public String commentKey;
    public View rootView;
    public GQEditText editField;
    public ConstraintLayout mentionCardView;
    public ImageButton sendButton;
    public ImageButton atButton;
    public OnAddCommentListener addCommentListener;
    public RoundedBitmapDrawableCache imageCache;
    public boolean accountsLoaded = false;
    public boolean pendingLoad = false;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView mentionList;
    public MentionSuggestionAdapter mentionAdapter;
    public List allUsers;
    public OnMentionsRefreshListener mentionsRefreshListener;
    public TextView errorMessage;
    public String mentionQuery;//query for mention suggestions
    public View.OnClickListener atClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            // The space keeps the "@" from joining the previous word. For "hi" with the cursor at
            // 2, the text becomes "hi @" and the cursor moves to 4.
            int cursorPosition = editField.getSelectionStart();
            Editable text = editField.getText();

            // Add a space before the @ sign if needed
            if (cursorPosition > 0) {
                char charBeforeAt = text.charAt(cursorPosition - 1);
                if (!Character.isWhitespace(charBeforeAt)) {
                    text.insert(cursorPosition, " ");
                    cursorPosition++;
                }
            }

            text.insert(cursorPosition, "@");
            editField.setSelection(cursorPosition+1);
        }
    };
    public View.OnClickListener sendClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // comment text without the mention spans
            String content = editField.getTextWithoutMentionSpans().trim();

            LOGV(TAG,"Comment content: "+content);
            //make sure it's not empty
            if (TextUtils.isEmpty(content))return;

            if(!TextUtils.isEmpty(commentKey)) {
                //existing comment
                //make sure value was changed
                if(!ItemCommentFragment.this.content.equals(content)) {
                    updateExistingComment(content, commentKey);
                }else{
                    LOGV(TAG,"Comment NOT changed, skipping");
                }
            }else{
                //new comment
                submitNewComment(content);
            }
            // Runs after every non-empty send, including an unchanged edit that saved nothing.
            hideFragment();
        }
    };
    public ItemCommentFragment() {
        // Required empty public constructor
    }
    /**
     * These keys must match the ones read in onCreate. Pass a null or empty commentKey to create a
     * new comment.
     */
    public static ItemCommentFragment newInstance(String teamKey, String itemKey, String commentKey, String content) {

        ItemCommentFragment fragment = new ItemCommentFragment();
        Bundle args = new Bundle();
        args.putString("teamKey", teamKey);
        args.putString("itemKey", itemKey);
        args.putString("commentKey", commentKey);
        args.putString("content", content);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The author fields come from the current account. The listener gets the same bundle before
     * the async save is started.
     */
    public final void submitNewComment(String content){
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());
        //got our content and items: build a bundle with our params
        Bundle bundle = new Bundle();

        ContentValues values = new ContentValues();
        values.put("content", content);
        values.put("teamKey", teamKey);
        values.put("itemKey", itemKey);
        values.put("authorEmail", account.email);
        values.put("authorFirstName", account.firstName);
        values.put("authorLastName", account.lastName);
        values.put("authorPicUrl", account.picUrl);

        bundle.putParcelable("contentValues", values);
        // ancestorKey is only added when a team is set.
        if(teamKey!=null)bundle.putString("ancestorKey", teamKey);

        // notify fragment listener
        if(addCommentListener!=null)
            addCommentListener.onCommentAdded(bundle);
        //schedule an Async task to save data
        AddCommentTask task = new AddCommentTask(getActivity());
        task.execute(bundle);
    }
    /**
     * An empty field is skipped, so the cursor is only moved when there is text.
     */
    public final void moveCursorToEnd(){
        int textLength = editField.getText().length();
        if(textLength>0)
            editField.setSelection(textLength);
    }
    public final void setupMentionListener(){
        editField.setOnMentionListener(new GQEditText.OnMentionListener() {
            @Override
            public void onMentionDetected(String query) {
                mentionQuery = query;
                LOGV(TAG, "Mention detected: " + query);
                updateMentionSuggestions();
            }

            @Override
            public void onMentionSelected(GQMentionUser user) {
                LOGV(TAG, "Mention selected: " + user.getName());
                hideMentionCard();
            }

            @Override
            public void onMentionDeleted(){
                LOGV(TAG, "Mention deleted" );
                hideMentionCard();
            }
        });
    }
    /**
     * Any span type counts, not only mention spans. An empty builder always returns false.
     */
    public final boolean hasSpans(SpannableStringBuilder builder){
        if(builder.length()==0)
            return false;

        Object[] spans = builder.getSpans(0,builder.length(), Object.class);
        return spans.length > 0;
    }
    /**
     * Displays an error message in a TextView.
     * @param errorMessageText The message to be displayed.
     */
    public final void showError(String errorMessageText){
        errorMessage.setText(errorMessageText);
        errorMessage.setVisibility(View.VISIBLE);
    }
    /**
     * Updates the mention suggestion list in the RecyclerView based on the
     * current mention query.
     */
    public final void updateMentionSuggestions() {
        // First, check for network connectivity
        if (!SyncUtils.isOnline(getActivity().getApplicationContext())) {
            // If offline, show the unavailable message
            showError(getString(R.string.mention_error_unavailable));
            // When offline, nothing is fetched and the mention card's visibility is left as it
            // was.
            return;
        }

        // If online, clear any previous error message from the last failed attempt
        hideError();

        // Step 1: Check if the user list has been loaded yet.
        if (!accountsLoaded) {
            // If not, trigger a one-time asynchronous task to load the data
            // from the network. Once it returns, onAccountsWithAccessLoaded
            // will be called.
            GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());
            // The first call only starts the fetch and shows nothing. The "showMenu" result calls
            // back into this method once accountsLoaded is true.
            new AccountsFetcherTask(this, account, itemKey, "showMenu").execute();

        } else {
            // Step 2: Data has already been loaded, so we just perform the
            // filtering and update the UI. This part of the code will only
            // run on subsequent calls.
            String query = mentionQuery;
            // A blank query lists every cached user, with "all" first.
            if (TextUtils.isEmpty(query)) {
                // If the query is empty, show the full list of all users in the cache.
                mentionAdapter.updateList(allUsers, "");
            } else {
                // Otherwise, perform the filtering logic using the cached data.
                List filteredList = filterUsers(query);
                mentionAdapter.updateList(filteredList,query);
            }

        // Update layout and visibility
        refreshLayout.getLayoutParams().height = mentionAdapter.getTotalHeight();
        // The card height follows the adapter's content height. Layout and visibility are only
        // updated once the accounts are loaded.
        refreshLayout.requestLayout();
        mentionCardView.requestLayout();
        mentionCardView.setVisibility(View.VISIBLE);
        }
    }
    public final void hideMentionCard(){
        mentionCardView.setVisibility(View.GONE);
    }

    /** Clears the accounts cache and reloads the accounts with access */
    public final void refreshMentions(){
        //updating data: invalidate the cache
        AccountsCache.getInstance().clearAll();
        //initiate a one-time load data operation
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());

        // The cache is cleared first so the fetch cannot return the old accounts. "showMenu" stops
        // the refresh spinner either way; with an empty result the card is also hidden.
        new AccountsFetcherTask(this, account, itemKey,"showMenu")
                .execute();
        // notify listener
        if(mentionsRefreshListener!=null)
            mentionsRefreshListener.onMentionsRefresh();
    }

    /**
     * Focus is cleared and the keyboard hidden before the pop, so the keyboard does not outlive
     * the fragment.
     */
    public void hideFragment(){
        editField.clearFocus();
        // hide the soft keyboard
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editField.getWindowToken(), 0);
        //pop this fragment off the back stack
        getActivity().getSupportFragmentManager().popBackStack();
    }
    /**
     * Only the new text is sent. The second argument is the comment key, stored under "key".
     */
    public final void updateExistingComment(String text,String field){
        Bundle bundle = new Bundle();

        ContentValues values = new ContentValues();
        values.put("content", text);
        bundle.putParcelable("contentValues", values);

        bundle.putString("key", field);//comment card key
        if(teamKey!=null)bundle.putString("ancestorKey", teamKey);

        // schedule an Async task to save data
        EditCommentTask task = new EditCommentTask(getActivity());
        task.execute(bundle);
    }

    /**
     * The flag is set even for a null or empty map, so later suggestion updates do not fetch
     * again. In that case allUsers keeps its previous list.
     */
    @Override
    public void onAccountsWithAccessLoaded(HashMap<String, HashMap<String, String>> accountsMap, String resultAction) {
        LOGV(TAG, "Accounts with access loaded: " + accountsMap);

        // Set the flag to true, indicating that the data is now available.
        accountsLoaded = true;

        List<GQMentionUser> userList = new ArrayList<>();
        GQMentionUser everyoneInTeam = null;

        if(accountsMap!=null && !accountsMap.isEmpty()) {
            // Loop through the map entries to convert them into a List<GQMentionUser>
            for (Map.Entry<String, HashMap<String, String>> entry : accountsMap.entrySet()) {
                String key = entry.getKey();
                HashMap<String, String> innerMap = entry.getValue();

                // Create a new GQMentionUser object for each entry
                GQMentionUser user = new GQMentionUser(
                        key,
                        innerMap.getOrDefault("name", "Unknown"),
                        innerMap.getOrDefault("picUrl", "")
                );
                // "all" is kept out of the sort and inserted at index 0 afterwards. For keys
                // b:Bea, all:Everyone, a:Al the list becomes Everyone, Al, Bea.
                if("all".equals(key)) {
                    everyoneInTeam = user;
                }else {
                    userList.add(user);
                }
            }

            // Sort the list alphabetically by the user's name
            userList.sort(Comparator.comparing(GQMentionUser::getName));

            // Ensure the "all" entry is always first in the list
            if (everyoneInTeam != null) {
                userList.add(0, everyoneInTeam);
            }

            // Cache the final sorted list for future calls
            allUsers = userList;
        }else {
            LOGV(TAG, "No accounts with access found."  );
        }

        // Now that the data is loaded, handle the action the task was started for.
        handleResultAction(resultAction, accountsMap);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments these become "". A missing key in the arguments yields null, which
        // TextUtils.isEmpty also treats as empty.
        teamKey = getArguments()!=null ? getArguments().getString("teamKey") : "";
        itemKey = getArguments()!=null ? getArguments().getString("itemKey") : "";
        content = getArguments()!=null ? getArguments().getString("content") : "";
        commentKey = getArguments()!=null ? getArguments().getString("commentKey") : "";
        imageCache = RoundedBitmapDrawableCache.getInstance(getActivity().getSupportFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the item comment layout
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_item_comment,container, false);
        editField = (GQEditText) rootView.findViewById(R.id.comment_editField);
        sendButton = (ImageButton) rootView.findViewById(R.id.comment_sendBtn);
        sendButton.setOnClickListener(sendClickListener);
        atButton = (ImageButton) rootView.findViewById(R.id.comment_at_button);//the "@" button
        atButton.setOnClickListener(atClickListener);
        errorMessage = rootView.findViewById(R.id.comment_error_message);
        editField.setSource(COMMENT_EDIT_TEXT);

        // Get the account
        GQAccount account = WelteMexSharedPrefs.getCurrentAccount(getActivity().getApplicationContext());

            // Initialize the cache with an empty list
            allUsers = new ArrayList<GQMentionUser>();
            // Text containing mentions is only set after the accounts arrive ("loadEditText"),
            // because the spans are built from the account map. Plain text is set at once, and the
            // accounts are still loaded for later mentions.
            if(!TextUtils.isEmpty(content)) {
                // Existing comment: its text has to be set
                if (MentionUtils.contentHasMentions(content)) {
                    // Start the async task to fetch the accounts with access.
                    // Once the task is done, onAccountsWithAccessLoaded() will be called.
                    new AccountsFetcherTask(ItemCommentFragment.this, account, itemKey, "loadEditText").execute();
                } else { // Content has no mentions, just plain text
                    // Load the accounts anyway and just set the text to the editField.
                    new AccountsFetcherTask(ItemCommentFragment.this, account, itemKey, "").execute();

                    editField.setTextSilently(content);
                }
            }else {// no content: only load the accounts
                // The empty action only caches the accounts and shows no card.
                new AccountsFetcherTask(ItemCommentFragment.this, account, itemKey, "").execute();

            }

        mentionCardView = rootView.findViewById(R.id.mention_card_view);

        mentionList = rootView.findViewById(R.id.mention_suggestions);
        mentionList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty and is filled on the first updateMentionSuggestions call after
        // loading.
        mentionAdapter = new MentionSuggestionAdapter(getActivity(), new ArrayList<>(), imageCache, new MentionSuggestionAdapter.OnUserClickListener() {
            @Override
            public void onUserClick(GQMentionUser user) {
                editField.insertMention(user);
                //close the card
                hideMentionCard();
            }
        });
        mentionList.setAdapter(mentionAdapter);
        mentionList.setHasFixedSize(true);
        //init swipe to refresh mentions
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.mention_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.material_blue_500);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            //pull down to refresh the mentions
            @Override
            public void onRefresh() {
                refreshMentions();
            }
        });
        setupMentionListener();
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        editField.requestFocus();
        // The cursor is placed after any existing text each time the fragment resumes.
        editField.setSelection(editField.getText().length());

        // force the keyboard to show after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LOGV(TAG, "Attempting to show the keyboard with a delay.");
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editField, InputMethodManager.SHOW_IMPLICIT);
                    LOGV(TAG, "Keyboard show request sent.");
                }
            }
        }, 100);
    }
    public void setOnAddCommentListener(OnAddCommentListener addCommentListener) {
        this.addCommentListener = addCommentListener;
    }

    public void setOnMentionsRefreshListener(OnMentionsRefreshListener mentionsRefreshListener) {
        this.mentionsRefreshListener = mentionsRefreshListener;
    }

    /**
     * Filters the list of all users based on a query.
     *
     * @param query The string to filter by.
     * @return A new list containing only the filtered users.
     */
    public final List filterUsers(String query) {
        // A null or blank query returns a copy of the whole list, not the cached list itself.
        if (query == null || query.trim().isEmpty()) {
            return new ArrayList<>(allUsers);
        }

        List<GQMentionUser> filteredList = new ArrayList<>();
        // Matching is a case-insensitive substring test on name or email. For example, "AN"
        // matches the name "Dana".
        String lowerCaseQuery = query.toLowerCase();

        for (GQMentionUser user : (List<GQMentionUser>) allUsers) {
            String name = user.getName().toLowerCase();
            String email = user.getEmail().toLowerCase();

            if (name.contains(lowerCaseQuery) || email.contains(lowerCaseQuery)) {
                filteredList.add(user);
            }
        }
        return filteredList;
    }
    public final void handleResultAction(String action, HashMap<String, HashMap<String, String>> accountsMap) {
        LOGV(TAG, "Result action: " + action);
        // A null action throws here. The empty action used for plain loads falls through to
        // default.
        switch (action) {
            case "showMenu":
                if(accountsMap!=null && !accountsMap.isEmpty()) {
                    updateMentionSuggestions();
                    refreshLayout.setRefreshing(false);
                }else {
                    hideMentionCard();
                    refreshLayout.setRefreshing(false);
                }
                break;
            case "loadEditText":
                // Mentions are rebuilt from the original content using the freshly loaded account
                // map.
                SpannableStringBuilder builder = MentionUtils.convertMentions(getActivity().getApplicationContext(), content, accountsMap);

                // We need to make sure the user has a space after the mention (if there are any mentions) so they can continue typing. If there are no spans just leave the cursor and text untouched
                if(hasSpans(builder)){
                    //append a single space at the end
                    builder.append(" ");
                }

                editField.setTextSilently(builder);
                editField.requestFocus();
                // For "Hi @Al" with one span, the appended space makes the length 7, and the
                // cursor lands at 7.
                moveCursorToEnd();
                // force the keyboard to show
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LOGV(TAG, "Attempting to show the keyboard with a delay.");
                        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(editField, InputMethodManager.SHOW_IMPLICIT);
                            LOGV(TAG, "Keyboard show request sent.");
                        }
                    }
                }, 100);
                break;
            default:
                // Handle the empty action or any other actions
                LOGV(TAG, "Unknown result action: " + action);
                break;
        }
    }

    /**
     * Hides the error message.
     */
    public final void hideError(){
        errorMessage.setVisibility(View.GONE);
    }
}
