/*
 * Runs the main screen, which starts on a category list and swaps in a queue list for the chosen
 * category, driven by the list fragments' callbacks or by extras on the launching intent. onCreate
 * registers a local "reloadPager" receiver and a sync receiver that notifies on an unauthorized
 * result, starts push-token registration when needed and may schedule an in-app review prompt;
 * onDestroy removes both receivers. Each onResume registers a second sync receiver, removed in
 * onPause, then calls handleIntent. selectedCategoryKey is the shared state that stops
 * handleIntent from reapplying the same category.
 */
package com.weltemex.android.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.weltemex.android.app.appwidget.ListWidgetReceiver;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.gcm.GQRegistrationJobIntentService;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.models.GQCategory;
import com.weltemex.android.app.models.GQItem;
import com.weltemex.android.app.util.GCMUtils;
import com.weltemex.android.app.util.LogUtils;
import com.weltemex.android.app.util.ModelUtils;
import com.weltemex.android.app.util.RatingUtils;

public class MyQueuesActivity extends PanelActivity implements
        QueueListFragment.OnQueueSelectedListener,
        CategoryListFragment.OnCategorySelectedListener,
        PanelActivity.PagerContainer {

    public static final String logTag = LogUtils.makeLogTag(MyQueuesActivity.class);

    /**
     * Keys of intent extras; handleIntent reads the category, queue, completed-flag, item and
     * notification-prompt keys from whatever intent getIntent() currently returns.
     */
    public static final String SELECTED_CATEGORY = "selectedCategory";
    public static final String SELECTED_QUEUE = "selectedQueue";
    public static final String SELECT_COMPLETED = "selectCompleted";
    public static final String LOCATE_ITEM = "locateItem";
    public static final String NAVIGATION = "navigation";
    public static final String SHOW_NOTIFICATION_PROMPT = "showNotificationPrompt";

    /**
     * Category key last applied by handleIntent, kept across recreation under "categoryKey" in the
     * saved state and cleared by onNewIntent, so it decides whether the intent's category still
     * needs selecting.
     */
    public String selectedCategoryKey;

    /**
     * Stored registration id read in registerGcmInBackground; an empty value makes it fetch a
     * fresh push token.
     */
    public String registrationId;

    /**
     * Created anew on every onResume and unregistered in onPause, so one instance is registered
     * while the activity is in the foreground.
     */
    public SyncResponseReceiver syncResponseReceiver;
    /**
     * Registered once in onCreate and unregistered in onDestroy, so unauthorized results are
     * noticed for the activity's whole life, paused or not.
     */
    public SyncUnauthorizedReceiver unauthorizedReceiver;

    /**
     * Both stay null unless the rating prompt is due; reviewInfo is filled only when
     * requestReviewFlow succeeds, and launchReviewFlow does nothing while it is null.
     */
    public ReviewManager reviewManager = null;
    public ReviewInfo reviewInfo = null;

    /**
     * Registered as a field initialiser because the Activity Result API requires registration
     * before the activity is started; the result goes to onNotificationPermissionResult, which
     * only logs it.
     */
    public final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    MyQueuesActivity::onNotificationPermissionResult
            );

    @Override
    public int getPanelIndex() {
        return 1;
    }

    public static void onNotificationPermissionResult(Boolean granted) {
        if (granted) {
            LogUtils.LOGV(logTag, "can now send notifications");
        } else {
            LogUtils.LOGV(logTag, "app will not show notifications");
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions request
     * nothing; the dialog is also skipped when the permission is already granted.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Asks for review info asynchronously; onCreate calls launchReviewFlow 1000 ms later, so if
     * this request has not completed by then reviewInfo is still null and no review is shown.
     */
    public final void initReviewManager() {
        this.reviewManager = ReviewManagerFactory.create(this);

        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            onReviewInfoReady(task);
        });
    }

    /**
     * A failed request leaves reviewInfo null, which quietly cancels the later launch.
     */
    public final void onReviewInfoReady(Task task) {
        if (task.isSuccessful()) {
            reviewInfo = (ReviewInfo) task.getResult();
        }
    }

    /**
     * Completion of the push-token fetch: a failed task is logged and a null token dropped;
     * otherwise the token is handed to the registration job service as the "extraToken" extra and
     * enqueued as background work.
     */
    public final void onFcmTokenResult(Task task) {
        if (!task.isSuccessful()) {
            Log.w(logTag, "Fetching FCM registration token failed", task.getException());
            return;
        }

        final String token = (String) task.getResult();
        if (token == null) return;

        Intent intent = new Intent(this, GQRegistrationJobIntentService.class);
        intent.putExtra("extraToken", token);
        GQRegistrationJobIntentService.enqueueWork(this, intent);
    }

    /**
     * Fetches a token when no registration id is stored or the current account is not flagged as
     * registered; when both are in place no token is requested.
     */
    public final void registerGcmInBackground() {
        registrationId = GCMUtils.getRegistrationId(getApplicationContext());
        GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());

        if (registrationId.isEmpty() || !currentAccount.gcmRegistered) {
            LogUtils.LOGV(logTag, "registering with GCM in background");

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                onFcmTokenResult(task);
            });
        }
    }

    /**
     * Reads its extras from getIntent(), which onNewIntent replaces through setIntent before
     * onResume calls this. The category block runs only when the extra differs from
     * selectedCategoryKey: an intent carrying "A" is applied on the first resume, and later
     * resumes with the same intent skip it. The notification-prompt check sits outside that block,
     * so it repeats on each resume while the extra stays true.
     */
    private void handleIntent(Intent intent) {
        String categoryKey = getIntent().getStringExtra(SELECTED_CATEGORY);

        // locate item
        String locateItemKey = getIntent().getStringExtra(LOCATE_ITEM);

        // select category
        if (categoryKey != null && !TextUtils.equals(categoryKey, selectedCategoryKey)) {
            // Recorded before the fragment swap so a later resume with the same intent leaves the
            // selection alone.
            selectedCategoryKey = categoryKey;

            // select queue
            String queueKey = getIntent().getStringExtra(SELECTED_QUEUE);
            boolean animateCompleted = getIntent().getBooleanExtra(SELECT_COMPLETED, false);

            // select category
            GQCategory category = new GQCategory();
            // A bare category carrying just the key suffices, since onCategorySelected reads only
            // category.key; the intent-driven selection uses no slide animation.
            category.key = categoryKey;
            onCategorySelected(category, false, queueKey);

            // select queue
            selectTaskContainer(queueKey, 1, true, true, true, false, null, null, animateCompleted, null);

            if (locateItemKey != null) {
                // open each parent of the item so the item itself becomes visible
                for (GQItem item : ModelUtils.getAllParents(getContentResolver(), locateItemKey)) {
                    // Each parent is opened with its completed state passed as 1 for completed and
                    // 0 otherwise.
                    onSubtaskSelected(item.key, item.completed ? 1 : 0, true);
                }
            }
        }

        boolean showNotificationPrompt = getIntent().getBooleanExtra(SHOW_NOTIFICATION_PROMPT, false);
        if (showNotificationPrompt) {
            requestNotificationPermission();
        }
    }

    /**
     * Replaces the container's fragment with a queue list for category.key, preselecting queueKey
     * when given, then hides the pager container. The transaction goes on the back stack, so Back
     * returns to the replaced fragment; the slide animations apply only when animate is true.
     */
    @Override
    public void onCategorySelected(GQCategory category, boolean animate, String queueKey) {
        QueueListFragment queueListFragment = new QueueListFragment();
        Bundle args = new Bundle();

        args.putString("categoryKey", category.key);

        if (queueKey != null) {
            args.putString("selectedQueueKey", queueKey);
        }

        queueListFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out,
                    R.anim.slide_right_in, R.anim.slide_right_out);
        }

        transaction.replace(containerId, queueListFragment, "QUEUE_FRAG");
        transaction.addToBackStack(null);
        transaction.commit();

        setPagerContainerVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts of "reloadPager" reach reloadPagerReceiver until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadPagerReceiver,
                new IntentFilter("reloadPager"));

        // Same action string as SyncResponseReceiver; this receiver reacts only to the
        // "unauthorized" result.
        IntentFilter filter = new IntentFilter(SyncUnauthorizedReceiver.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        unauthorizedReceiver = new SyncUnauthorizedReceiver();
        registerReceiver(unauthorizedReceiver, filter, 4);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On first creation the category list is added; after recreation the fragment manager
        // restores the existing fragments, so adding again would stack a second list, and only
        // selectedCategoryKey is restored instead.
        if (savedInstanceState == null) {
            CategoryListFragment categoryListFragment = new CategoryListFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(containerId, categoryListFragment, "CATEGORY_FRAG");
            transaction.commit();
        } else {
            selectedCategoryKey = savedInstanceState.getString("categoryKey");
        }

        registerGcmInBackground();

        // trigger the update widgets alarm
        ListWidgetReceiver.scheduleWidgetAlarm(this);

        // The review prompt is attempted only when RatingUtils reports it is due; the one-second
        // delay gives the asynchronous review-info request time to finish before launchReviewFlow
        // checks it.
        if (RatingUtils.promptUserRating(getApplicationContext())) {
            initReviewManager();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    launchReviewFlow();
                }
            }, 1000);
        }
    }

    /**
     * Unregisters the two receivers registered in onCreate, each with the same manager that
     * registered it.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadPagerReceiver);

        unregisterReceiver(unauthorizedReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes the new extras visible to handleIntent, which runs from onResume after this, even
        // for the category already selected.
        setIntent(intent);
        selectedCategoryKey = null;
    }

    /**
     * Pairs with the registration in onResume; each resume creates a new receiver, so skipping
     * this would leave earlier ones registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(syncResponseReceiver);
    }

    @Override
    public void onQueueSelected(String queueKey) {
        selectTaskContainer(queueKey, 1, true, true, false, false, null, null);
    }

    /**
     * Runs handleIntent on every resume, including the first after onCreate and each after
     * onNewIntent; the selectedCategoryKey check keeps plain resumes from reselecting.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(SyncResponseReceiver.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        syncResponseReceiver = new SyncResponseReceiver();
        registerReceiver(syncResponseReceiver, filter, 4);

        handleIntent(getIntent());
    }

    /**
     * Posts a notification for an account whose sync came back unauthorized; tapping it opens a
     * subscriptions web page with the email URI-encoded into the query. The fixed notification id
     * means a repeat broadcast replaces the shown notification instead of adding another, and the
     * immutable pending intent cannot have fields filled in when it fires.
     */
    public final void showUnauthorizedNotification(String email) {
        Context context = getApplicationContext();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tasks.example/subscriptions?email[]=" + Uri.encode(email)));
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        final String title = context.getText(R.string.notification_unauthorized_title).toString();
        final String message = context.getText(R.string.notification_unauthorized_msg).toString();

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "WELTEMEX_NOTIFICATION_CHANNEL")
                        .setSmallIcon(R.drawable.ic_notification2022)
                        .setTicker(context.getText(R.string.notification_unauthorized_title))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pending);

        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        manager.notify(100, builder.build());
    }

    /**
     * Written under "categoryKey" before the superclass saves, and read back in onCreate when the
     * activity is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("categoryKey", selectedCategoryKey);

        super.onSaveInstanceState(outState);
    }

    /**
     * Handles a "selectFirst" broadcast by selecting the queue named in its "queueKey" extra;
     * other actions are ignored.
     */
    public BroadcastReceiver selectFirstReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String queueKey = intent.getStringExtra("queueKey");

            if (TextUtils.equals(action, "selectFirst")) {
                selectTaskContainer(queueKey, 1, true, false, false, false, null, null);
            }
        }
    };

    /**
     * Only raises PanelActivity's reload-pager flag rather than reloading at once.
     */
    public BroadcastReceiver reloadPagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.equals(action, "reloadPager")) {
                setReloadPagerFlag(true);
            }
        }
    };

    /**
     * Listens for the same action as SyncUnauthorizedReceiver and reads the result, account email
     * and, on success, the result message from each broadcast.
     */
    public class SyncResponseReceiver extends BroadcastReceiver {
        public static final String ACTION_RESP =
                "com.weltemex.android.app.intent.action.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            String accountEmail = intent.getStringExtra("accountEmail");

            if (TextUtils.equals(result, "success")) {
                String resultMessage = intent.getStringExtra("resultMessage");
            } else if (TextUtils.equals(result, "failure")) {
            }
        }
    }

    /**
     * Acts only when the "result" extra is "unauthorized", notifying for the account in
     * "accountEmail"; other results of the shared action are ignored here.
     */
    public class SyncUnauthorizedReceiver extends BroadcastReceiver {
        public static final String ACTION_RESP =
                "com.weltemex.android.app.intent.action.MESSAGE_PROCESSED";

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            String email = intent.getStringExtra("accountEmail");

            if (TextUtils.equals(result, "unauthorized")) {
                showUnauthorizedNotification(email);
            }
        }
    }

    /**
     * Does nothing when review info never arrived; otherwise the review flow is launched on this
     * activity and its completion goes to onReviewLaunched.
     */
    public final void launchReviewFlow() {
        LogUtils.LOGV(logTag, " REVIEW INFO "+reviewInfo);
        if (reviewInfo != null) {
            LogUtils.LOGV(logTag, "Launching review flow");
            reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(task -> {
                onReviewLaunched(task);
            });
        }
    }

    public static void onReviewLaunched(Task task) {

    }
}
