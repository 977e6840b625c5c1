/*
 * Reads the app's manifest through Robolectric's package manager. It checks which activity answers
 * the launcher, send, auto-send and search intents, and that each activity, service, receiver and
 * provider the code names is declared with the permission it requires. It also checks that the
 * three widget providers point to their layouts and configure screens, that the DashClock
 * extension service carries its meta-data, and that the data provider answers a query through its
 * authority.
 */
package com.weltemex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;

import com.weltemex.android.app.appwidget.BookmarkConfigActivity;
import com.weltemex.android.app.appwidget.BookmarkWidgetProvider;
import com.weltemex.android.app.appwidget.ListConfigActivity;
import com.weltemex.android.app.appwidget.ListWidgetProvider;
import com.weltemex.android.app.appwidget.ListWidgetReceiver;
import com.weltemex.android.app.appwidget.ListWidgetRemoteViewsService;
import com.weltemex.android.app.appwidget.WelteMexAppWidgetProvider;
import com.weltemex.android.app.dashclock.WelteMexDashClockExtension;
import com.weltemex.android.app.data.QueueTable;
import com.weltemex.android.app.data.WelteMexProvider;
import com.weltemex.android.app.gcm.GQRegistrationJobIntentService;
import com.weltemex.android.app.service.ShortcutReceiver;
import com.weltemex.android.app.service.SyncJobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest declares what the code starts and what the system calls: each component resolves
 * through the package manager, the widget providers name their layouts and configure screens,
 * the DashClock extension carries its meta-data, and the provider answers through its authority.
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    @Test
    public void launcherSendAndSearchIntentsResolve() {
        assertEquals(MainActivity.class.getName(),
                pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // Text and image shares both resolve to MainActivity; setPackage keeps resolution inside
        // this app.
        for (String type : new String[] {"text/plain", "image/*"}) {
            Intent share = new Intent(Intent.ACTION_SEND).setType(type).setPackage(app.getPackageName());
            assertEquals(MainActivity.class.getName(), pm.resolveActivity(share, 0).activityInfo.name);
        }
        // The auto-send action with plain text is also handled by MainActivity.
        Intent autoSend = new Intent("com.google.android.gm.action.AUTO_SEND").setType("text/plain")
                .setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(autoSend, 0).activityInfo.name);
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        assertEquals(SearchActivity.class.getName(), pm.resolveActivity(search, 0).activityInfo.name);
    }

    @Test
    public void everyStartedComponentIsDeclared() throws Exception {
        // getActivityInfo throws NameNotFoundException for an undeclared component, so a missing
        // declaration fails the test before the assertion runs.
        Class<?>[] activities = {AddAccountActivity.class, LoginActivity.class, ResetAccountActivity.class,
                AccountActivity.class, AccountSettingsActivity.class, SettingsActivity.class,
                CalendarAuthActivity.class, WebActivity.class, NewFeaturesActivity.class, MyQueuesActivity.class,
                TeamQueuesActivity.class, SmartQueuesActivity.class, FriendQueuesActivity.class, TagsActivity.class,
                InboxActivity.class, AssignmentsActivity.class, TrashActivity.class, EditItemActivity.class,
                EditQueueActivity.class, EditCategoryActivity.class, EditSmartQueueActivity.class,
                EditTagActivity.class, EditTeamActivity.class, EditFriendshipActivity.class, AttachFileActivity.class,
                RecordAudioActivity.class, AudioDetailActivity.class, PhotoDetailActivity.class,
                DrivePickerWebActivity.class, com.weltemex.android.app.appwidget.CreateTaskActivity.class,
                com.weltemex.android.app.appwidget.ItemDialogActivity.class,
                com.weltemex.android.app.appwidget.DashClockConfigActivity.class};
        for (Class<?> activity : activities) {
            assertNotNull(activity.getSimpleName(), pm.getActivityInfo(new ComponentName(app, activity), 0));
        }
        // Each widget configure screen must answer the configure action when its class is set.
        for (Class<?> config : new Class<?>[] {BookmarkConfigActivity.class, ListConfigActivity.class}) {
            Intent configure = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE").setClass(app, config);
            assertNotNull(config.getSimpleName(), pm.resolveActivity(configure, 0));
        }
        // Job services must require the job-binding permission and the remote-views service the
        // remote-views permission, or the system will not bind them.
        ServiceInfo sync = pm.getServiceInfo(new ComponentName(app, SyncJobIntentService.class), 0);
        assertEquals("android.permission.BIND_JOB_SERVICE", sync.permission);
        assertEquals("android.permission.BIND_JOB_SERVICE",
                pm.getServiceInfo(new ComponentName(app, GQRegistrationJobIntentService.class), 0).permission);
        assertEquals("android.permission.BIND_REMOTEVIEWS",
                pm.getServiceInfo(new ComponentName(app, ListWidgetRemoteViewsService.class), 0).permission);
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, ShortcutReceiver.class), 0));
        // The content-update action that MainActivity broadcasts must reach ListWidgetReceiver as
        // the first receiver in this package.
        Intent contentUpdate = new Intent("com.weltemex.android.app.appwidget.contentupdate")
                .setPackage(app.getPackageName());
        assertEquals(ListWidgetReceiver.class.getName(),
                pm.queryBroadcastReceivers(contentUpdate, 0).get(0).activityInfo.name);
        assertNotNull(pm.resolveContentProvider("com.weltemex.android.app.fileprovider", 0));
    }

    @Test
    public void widgetProvidersNameTheirLayoutsAndConfigureScreens() throws Exception {
        // Each row gives the provider, its expected initial layout and its configure activity; the
        // configure activity is null for the plain widget, which declares none.
        Object[][] widgets = {
                {WelteMexAppWidgetProvider.class, R.layout.widget_layout, null},
                {BookmarkWidgetProvider.class, R.layout.widget_layout_bookmark, BookmarkConfigActivity.class},
                {ListWidgetProvider.class, R.layout.widget_layout_list, ListConfigActivity.class}};
        for (Object[] widget : widgets) {
            ActivityInfo receiver = pm.getReceiverInfo(new ComponentName(app, (Class<?>) widget[0]),
                    PackageManager.GET_META_DATA);
            // The provider's meta-data holds the resource id of its widget-info XML.
            int info = receiver.metaData.getInt("android.appwidget.provider");
            XmlResourceParser xml = app.getResources().getXml(info);
            // Steps the parser past the document start, where getName is null, to the
            // appwidget-provider tag whose attributes are read.
            while (xml.getName() == null || !xml.getName().equals("appwidget-provider")) {
                xml.next();
            }
            String android = "http://schemas.android.com/apk/res/android";
            // initialLayout is compared as a resource id, with 0 as the result when the attribute
            // is absent.
            assertEquals(((Class<?>) widget[0]).getSimpleName(), (int) widget[1],
                    xml.getAttributeResourceValue(android, "initialLayout", 0));
            // configure holds the activity's full class name, or null when the attribute is
            // missing.
            String configure = xml.getAttributeValue(android, "configure");
            assertEquals(widget[2] == null ? null : ((Class<?>) widget[2]).getName(), configure);
            // The provider must also receive the widget update broadcast aimed at its class.
            Intent update = new Intent("android.appwidget.action.APPWIDGET_UPDATE").setClass(app, (Class<?>) widget[0]);
            assertTrue(pm.queryBroadcastReceivers(update, 0).size() > 0);
        }
    }

    @Test
    public void dashClockExtensionCarriesItsMetaData() throws Exception {
        Intent extension = new Intent("com.google.android.apps.dashclock.Extension").setPackage(app.getPackageName());
        // First service in this package that answers the extension action; GET_META_DATA fills in
        // its meta-data.
        ServiceInfo service = pm.queryIntentServices(extension, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(WelteMexDashClockExtension.class.getName(), service.name);
        assertEquals("com.google.android.apps.dashclock.permission.READ_EXTENSION_DATA", service.permission);
        // The protocol version is read as an int and the settings activity as a full class name.
        assertEquals(2, service.metaData.getInt("protocolVersion"));
        assertEquals("com.weltemex.android.app.appwidget.DashClockConfigActivity",
                service.metaData.getString("settingsActivity"));
    }

    @Test
    public void providerAnswersThroughItsAuthority() {
        // The authority must resolve, and a queue query scoped by the email parameter must return
        // a cursor, which is closed at once.
        assertNotNull(pm.resolveContentProvider("com.weltemex.android.app.data.gqueuesprovider", 0));
        Cursor c = app.getContentResolver().query(QueueTable.CONTENT_URI.buildUpon()
                .appendQueryParameter(WelteMexProvider.PARAM_EMAIL, "manifest@example.com").build(), null, null, null, null);
        assertNotNull(c);
        c.close();
    }
}
