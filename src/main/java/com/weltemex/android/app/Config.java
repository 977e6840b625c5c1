/*
 * Central static settings: server URLs assembled from one host string, limits, identifier strings,
 * and lookup tables that turn queue class names into colors and file type names into icon
 * drawables. The static block fills the tables once, when the class is first initialized, before
 * any getter reads them. The three color getters look up a queue class and fall back to a fixed
 * color for unknown names. The icon tables form a chain: mimeIcons turns a short type word into an
 * icon file name, and fileIcons or fileColorIcons turn that name, or a MIME subtype string, into a
 * drawable id. getQueueClasses returns the 32 queue class names in a fixed order, which iterating
 * the HashMaps would not give.
 */
package com.weltemex.android.app;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static, so values are read as Config.NAME without creating an instance.
 */
public class Config {

	// Server host and port that all server paths below are built from
	public static final String HOST = "www.taskapp.example";
	public static final String PORT = "";
	
	public static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID";
	/**
	 * Formed by prefixing SERVER_CLIENT_ID, so changing the id also changes this scope string.
	 */
	public static final String AUTH_SCOPE = "audience:server:client_id:" + SERVER_CLIENT_ID;
	/**
	 * WWW_PATH and BASE_PATH hold the same value, but each endpoint below is built from WWW_PATH,
	 * so changing BASE_PATH alone moves none of them.
	 */
	public static final String WWW_PATH = "https://" + HOST + PORT;
	public static final String BASE_PATH = "https://" + HOST + PORT;
	public static final String AUTH_PATH = WWW_PATH + "/native/token/auth";
	public static final String CALENDAR_PATH = WWW_PATH + "/native/calendar";
	public static final String CALENDAR_ACTIVATE_PATH = WWW_PATH + "/native/calendar/activate";
	public static final String SUPPORT_PATH = WWW_PATH + "/support";
	/**
	 * Already carries a query string, so any extra parameter has to be joined with '&' rather than
	 * '?'; the same holds for PRIVACY_PATH.
	 */
	public static final String TERMS_PATH = WWW_PATH + "/terms?content-only=true";
	public static final String PRIVACY_PATH = WWW_PATH + "/privacy?content-only=true";
	public static final String HELP_PATH = WWW_PATH + "/native/help";
	public static final String SYNC_UP_PATH = WWW_PATH + "/native/sync/upload";
	public static final String SAVED_SEARCH_PATH = WWW_PATH + "/native/savedSearch";
	public static final String SYNC_DOWN_PATH = WWW_PATH + "/native/sync/download";
	public static final String DRIVE_ACTIVATE_PATH = WWW_PATH + "/native/drive/activate";
	public static final String GCM_SERVER_URL = WWW_PATH + "/native/gcm";
	public static final String DELETE_ACCOUNT_PATH = WWW_PATH + "/delete-account";
	public static final String SUBSCRIPTION_URL = WWW_PATH + "/subscriptions";
	/**
	 * A fixed literal that is not built from HOST or PORT, so changing those leaves this address
	 * as it is.
	 */
	public static final String APP_PATH = "https://app.taskapp.example";
	public static final String GUEST_MODE_PATH = WWW_PATH + "/native/guest-mode";
	public static final String API = "android";
	public static final String API_VERSION = "4"; // server-side API version
	public static final int MAX_SYNC_FAILURES = 20;
	public static final long SYNC_BUFFER = 0;
	public static final int MAX_ATTACHMENTS = 10;
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String NOTIFICATION_CHANNEL_ID = "WELTEMEX_NOTIFICATION_CHANNEL";

	public static final String FEEDBACK_EMAIL = "android-testers@taskapp.example";

	public static final String INTERCOM_ANDROID_API_KEY = "YOUR_INTERCOM_ANDROID_API_KEY";
	public static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";

	/**
	 * Kept as a "#RRGGBB" string rather than a color int, so it has to go through Color.parseColor
	 * before it can be used as a color.
	 */
	public static final String CATEGORY_DRAG_COLOR = "#F8F9C7";

	/**
	 * Lookups compare these values, not the constant names, and the two do not always match:
	 * SHARED_QUEUE_LIST_FRAG holds "SHARED_QUEUE_FRAG". All eleven values are distinct, so no two
	 * tags collide.
	 */
	public static final String SHARED_QUEUE_LIST_FRAG    = "SHARED_QUEUE_FRAG";
	public static final String ITEM_LIST_FRAG            = "ITEM_FRAG";
	public static final String TAG_LIST_FRAG             = "TAG_FRAG";
	public static final String TAG_GROUP_LIST_FRAG       = "TAG_GROUP_FRAG";
	public static final String FRIENDSHIP_LIST_FRAG      = "FRIENDSHIP_FRAG";
	public static final String TEAM_LIST_FRAG            = "TEAM_FRAG";
	public static final String QUEUE_LIST_FRAG           = "QUEUE_FRAG";
	public static final String CATEGORY_LIST_FRAG        = "CATEGORY_FRAG";
	public static final String SEARCH_HISTORY_LIST_FRAG  = "SEARCH_HISTORY_LIST_FRAG";
	public static final String COMMENT_FRAG              = "COMMENT_FRAG";
	public static final String SMART_QUEUE_LIST_FRAG     = "SMART_QUEUE_LIST_FRAG";

    /**
     * Raw HashMap types, so get returns Object and the color getters below cast it to String. All
     * three queue maps hold the same 32 keys, the names returned by getQueueClasses, and each
     * value is a "#RRGGBB" string, so Color.parseColor accepts every stored value.
     */
    public static HashMap queueColors = new HashMap<String,String>();
    public static HashMap queueTextColors = new HashMap<String,String>();
    public static HashMap queueBkgndColors = new HashMap<String,String>();
    /**
     * Keyed both by icon file names (the values of mimeIcons) and by MIME subtype strings such as
     * "vnd.ms-excel"; values are drawable resource ids.
     */
    public  static HashMap<String,Integer> fileIcons = new HashMap<>();
    /**
     * Holds the same keys as fileIcons plus two extra ones, and maps them to the larger colored
     * drawables instead of the grey ones.
     */
    public  static HashMap<String,Integer> fileColorIcons = new HashMap<>();
    /**
     * Maps a short type word to an icon file name, which is then looked up in fileIcons or
     * fileColorIcons. Every value here is a key in both icon maps, e.g. "pdf" ->
     * "icon_10_pdf_list.png" -> R.drawable.ic_type_pdf_grey.
     */
    public  static HashMap<String,String> mimeIcons = new HashMap<>();

	/**
	 * Also put as a key into both icon maps, so a lookup with this fallback name yields
	 * DEFAULT_FILE_ICON or DEFAULT_FILE_COLOR_ICON rather than null.
	 */
	public static final String DEFAULT_MIME_ICON = "icon_10_generic_list.png";
	/**
	 * Java runs static initializers in textual order; declaring these above the static block means
	 * they are already set when the block puts them into the icon maps.
	 */
	public static final int DEFAULT_FILE_ICON = R.drawable.ic_type_file_grey;
	public static final int DEFAULT_FILE_COLOR_ICON = R.drawable.ic_type_file_big;
    
    //init maps
    static{
    	// Base color for each queue class, read by getColorForQueueClass; the same 32 keys must
    	// also be added to queueTextColors, queueBkgndColors and getQueueClasses, or the other
    	// getters fall back to white for a new class.
    	queueColors.put("gq-queue-bkgnd-15",   "#d6c9e6");
        queueColors.put("gq-queue-bkgnd-16",   "#b398ca");
        queueColors.put("gq-queue-bkgnd-2",    "#b373b3");
        queueColors.put("gq-queue-bkgnd-17",   "#947aab");
        queueColors.put("gq-queue-bkgnd-18",   "#8857a8");
        queueColors.put("gq-queue-bkgnd-19",   "#d2dff8");
        queueColors.put("gq-queue-bkgnd-20",   "#aac4f7");
        queueColors.put("gq-queue-bkgnd-8",    "#668CD9");
        queueColors.put("gq-queue-bkgnd-1",    "#668cb3");
        queueColors.put("gq-queue-bkgnd-21",   "#5879bc");
        queueColors.put("gq-queue-bkgnd-22",   "#C0E5E1");
        queueColors.put("gq-queue-bkgnd-23",   "#4ace8c");
        queueColors.put("gq-queue-bkgnd-4",    "#329262");
        queueColors.put("gq-queue-bkgnd-25",   "#008976");
        queueColors.put("gq-queue-bkgnd-26",   "#015e51");
        queueColors.put("gq-queue-bkgnd-28",   "#D9EDBB");
        queueColors.put("gq-queue-bkgnd-27",   "#9dd649");
        queueColors.put("gq-queue-bkgnd-10",   "#8CbF40");
        queueColors.put("gq-queue-bkgnd-29",   "#549003");
        queueColors.put("gq-queue-bkgnd-24",   "#385f03");
        queueColors.put("gq-queue-bkgnd-30",   "#F2E6B5");
        queueColors.put("gq-queue-bkgnd-7",    "#E0C240");
        queueColors.put("gq-queue-bkgnd-3",    "#F2A640");
        queueColors.put("gq-queue-bkgnd-6",    "#C4A883");
        queueColors.put("gq-queue-bkgnd-9",    "#A7A77D");
        queueColors.put("gq-queue-bkgnd-11",   "#f9d3b1");
        queueColors.put("gq-queue-bkgnd-12",   "#f59393");
        queueColors.put("gq-queue-bkgnd-5",    "#D96666");
        queueColors.put("gq-queue-bkgnd-13",   "#ac4444");
        queueColors.put("gq-queue-bkgnd-14",   "#651111");
        queueColors.put("gq-queue-bkgnd-31",   "#9F9F9F");
        queueColors.put("gq-queue-bkgnd-32",   "#5F5F5F");
       
        // Text color for each class, paired with its base color; for example gq-queue-bkgnd-14
        // pairs "#FFFFFF" text with "#651111" from queueColors.
        queueTextColors.put("gq-queue-bkgnd-15", "#776193");
        queueTextColors.put("gq-queue-bkgnd-16", "#562F77");
        queueTextColors.put("gq-queue-bkgnd-2", "#EFE8EF");
        queueTextColors.put("gq-queue-bkgnd-17", "#F6F2F9");
        queueTextColors.put("gq-queue-bkgnd-18", "#F6F2F9");
        queueTextColors.put("gq-queue-bkgnd-19", "#4B6491");
        queueTextColors.put("gq-queue-bkgnd-20", "#1F4791");
        queueTextColors.put("gq-queue-bkgnd-8", "#F2F5FC");
        queueTextColors.put("gq-queue-bkgnd-1", "#EDF3F9");
        queueTextColors.put("gq-queue-bkgnd-21", "#EFF3F9");
        queueTextColors.put("gq-queue-bkgnd-22", "#3C847C");
        queueTextColors.put("gq-queue-bkgnd-23", "#286044");
        queueTextColors.put("gq-queue-bkgnd-4", "#EAF9F2");
        queueTextColors.put("gq-queue-bkgnd-25", "#EAF9F7");
        queueTextColors.put("gq-queue-bkgnd-26", "#F2F9F8");
        queueTextColors.put("gq-queue-bkgnd-28", "#58821B");
        queueTextColors.put("gq-queue-bkgnd-27", "#3F6605");
        queueTextColors.put("gq-queue-bkgnd-10", "#F0FCDE");
        queueTextColors.put("gq-queue-bkgnd-29", "#E5F7CD");
        queueTextColors.put("gq-queue-bkgnd-24", "#F6FCED");
        queueTextColors.put("gq-queue-bkgnd-30", "#917A1F");
        queueTextColors.put("gq-queue-bkgnd-7", "#705C0F");
        queueTextColors.put("gq-queue-bkgnd-3", "#F9F4ED");
        queueTextColors.put("gq-queue-bkgnd-6", "#F9F5EF");
        queueTextColors.put("gq-queue-bkgnd-9", "#FCFCF7");
        queueTextColors.put("gq-queue-bkgnd-11", "#a26b3a");
        queueTextColors.put("gq-queue-bkgnd-12", "#9f3030");
        queueTextColors.put("gq-queue-bkgnd-5", "#F9E5E5");
        queueTextColors.put("gq-queue-bkgnd-13", "#FCF2F2");
        queueTextColors.put("gq-queue-bkgnd-14", "#FFFFFF");
        queueTextColors.put("gq-queue-bkgnd-31", "#FFFFFF");
        queueTextColors.put("gq-queue-bkgnd-32", "#FFFFFF");
        
        // Third palette over the same keys, read through getBkgndColorForQueueClass.
        queueBkgndColors.put("gq-queue-bkgnd-15", "#BCA1E0");
        queueBkgndColors.put("gq-queue-bkgnd-16", "#CDBADD");
        queueBkgndColors.put("gq-queue-bkgnd-2", "#D1A3D1");
        queueBkgndColors.put("gq-queue-bkgnd-17", "#D3C5E0");
        queueBkgndColors.put("gq-queue-bkgnd-18", "#C39BDD");
        queueBkgndColors.put("gq-queue-bkgnd-19", "#A6B9DB");
        queueBkgndColors.put("gq-queue-bkgnd-20", "#CDDCF7");
        queueBkgndColors.put("gq-queue-bkgnd-8", "#97B6F4");
        queueBkgndColors.put("gq-queue-bkgnd-1", "#A7C5E2");
        queueBkgndColors.put("gq-queue-bkgnd-21", "#93B0EA");
        queueBkgndColors.put("gq-queue-bkgnd-22", "#93C6C0");
        queueBkgndColors.put("gq-queue-bkgnd-23", "#75EFB2");
        queueBkgndColors.put("gq-queue-bkgnd-4", "#81DBAE");
        queueBkgndColors.put("gq-queue-bkgnd-25", "#3BD3BC");
        queueBkgndColors.put("gq-queue-bkgnd-26", "#45C1AF");
        queueBkgndColors.put("gq-queue-bkgnd-28", "#AEC984");
        queueBkgndColors.put("gq-queue-bkgnd-27", "#B7ED65");
        queueBkgndColors.put("gq-queue-bkgnd-10", "#B6E570");
        queueBkgndColors.put("gq-queue-bkgnd-29", "#96D63E");
        queueBkgndColors.put("gq-queue-bkgnd-24", "#9ED651");
        queueBkgndColors.put("gq-queue-bkgnd-30", "#D6C584");
        queueBkgndColors.put("gq-queue-bkgnd-7", "#EFD053");
        queueBkgndColors.put("gq-queue-bkgnd-3", "#F9CD93");
        queueBkgndColors.put("gq-queue-bkgnd-6", "#DDC7AA");
        queueBkgndColors.put("gq-queue-bkgnd-9", "#D3D3B1");
        queueBkgndColors.put("gq-queue-bkgnd-11", "#DBAC83");
        queueBkgndColors.put("gq-queue-bkgnd-12", "#F7AAAA");
        queueBkgndColors.put("gq-queue-bkgnd-5", "#ED8282");
        queueBkgndColors.put("gq-queue-bkgnd-13", "#E08484");
        queueBkgndColors.put("gq-queue-bkgnd-14", "#E29898");
        queueBkgndColors.put("gq-queue-bkgnd-31", "#C1C1C1");
        queueBkgndColors.put("gq-queue-bkgnd-32", "#BCBABA");
        
        // Grey drawables keyed by the file names that mimeIcons produces, so the chain mimeIcons
        // -> fileIcons always ends at a drawable for any value in mimeIcons.
        fileIcons.put("icon_10_audio_list.png", R.drawable.ic_type_audio_grey);
        fileIcons.put("icon_11_collection_list.png", R.drawable.ic_type_folder_grey);
        fileIcons.put("icon_11_shared_collection_list.png", R.drawable.ic_type_folder_grey);
        fileIcons.put("icon_11_document_list.png", R.drawable.ic_type_doc_grey);
        fileIcons.put("icon_11_drawing_list.png", R.drawable.ic_type_drawing_grey);
        fileIcons.put("icon_10_excel_list.png", R.drawable.ic_type_excel_grey);
        fileIcons.put(DEFAULT_MIME_ICON, DEFAULT_FILE_ICON);
        fileIcons.put("icon_11_form_list.png", R.drawable.ic_type_form_grey);
        fileIcons.put("icon_11_fusion_list.png", R.drawable.ic_type_fusion_grey);
        fileIcons.put("icon_11_image_list.png", R.drawable.ic_type_image_grey);
        fileIcons.put("icon_10_pdf_list.png", R.drawable.ic_type_pdf_grey);
        fileIcons.put("icon_10_powerpoint_list.png", R.drawable.ic_type_powerpoint_grey);
        fileIcons.put("icon_11_presentation_list.png", R.drawable.ic_type_presentation_grey);
        fileIcons.put("icon_11_spreadsheet_list.png", R.drawable.ic_type_sheet_grey);
        fileIcons.put("icon_11_video_list.png", R.drawable.ic_type_video_grey);
        fileIcons.put("icon_10_word_list.png", R.drawable.ic_type_word_grey);
        fileIcons.put("icon_9_archive_list.png", R.drawable.ic_type_zip_grey);
        fileIcons.put("icon_10_email_list.png", R.drawable.ic_type_gmail_grey);

        //additional mappings for Google Docs iconography
        fileIcons.put("csv", R.drawable.ic_type_sheet_grey);
        fileIcons.put("msword", R.drawable.ic_type_word_grey);
        fileIcons.put("pdf", R.drawable.ic_type_pdf_grey);
        fileIcons.put("vnd.google-apps.document", R.drawable.ic_type_doc_grey);
        fileIcons.put("vnd.google-apps.drawing", R.drawable.ic_type_drawing_grey);
        fileIcons.put("vnd.google-apps.folder", R.drawable.ic_type_folder_grey);
        fileIcons.put("vnd.google-apps.folder+48", R.drawable.ic_type_folder_grey);
        fileIcons.put("vnd.google-apps.folder+48+shared", R.drawable.ic_type_folder_grey);
        fileIcons.put("vnd.google-apps.folder+shared", R.drawable.ic_type_folder_grey);
        fileIcons.put("vnd.google-apps.form", R.drawable.ic_type_form_grey);
        fileIcons.put("vnd.google-apps.fusiontable", R.drawable.ic_type_fusion_grey);
        fileIcons.put("vnd.google-apps.photo", R.drawable.ic_type_image_grey);
        fileIcons.put("vnd.google-apps.presentation", R.drawable.ic_type_presentation_grey);
        // The script type has no drawable of its own and maps to the generic file icon.
        fileIcons.put("vnd.google-apps.script", DEFAULT_FILE_ICON);
        fileIcons.put("vnd.google-apps.spreadsheet", R.drawable.ic_type_sheet_grey);
        fileIcons.put("vnd.google-apps.video", R.drawable.ic_type_video_grey);

        //additional mappings for Microsoft Office Docs iconography
        fileIcons.put("vnd.ms-excel", R.drawable.ic_type_excel_grey);
        fileIcons.put("vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.ic_type_powerpoint_grey);
        fileIcons.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.ic_type_excel_grey);
        fileIcons.put("vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.ic_type_word_grey);
        // "zip" is also a key in mimeIcons, where it gives a file name; here it gives a drawable
        // directly.
        fileIcons.put("zip", R.drawable.ic_type_zip_grey);

        
        // Same file-name keys as fileIcons, mapped to the large drawables, so a file name from
        // mimeIcons resolves in both maps.
        fileColorIcons.put("icon_10_audio_list.png", R.drawable.ic_type_audio_big);
        fileColorIcons.put("icon_11_collection_list.png", R.drawable.ic_type_folder_big);
        fileColorIcons.put("icon_11_shared_collection_list.png", R.drawable.ic_type_folder_big);
        fileColorIcons.put("icon_11_document_list.png", R.drawable.ic_type_doc_big);
        fileColorIcons.put("icon_11_drawing_list.png", R.drawable.ic_type_drawing_big);
        fileColorIcons.put("icon_10_excel_list.png", R.drawable.ic_type_excel_big);
        fileColorIcons.put(DEFAULT_MIME_ICON, DEFAULT_FILE_COLOR_ICON);
        fileColorIcons.put("icon_11_form_list.png", R.drawable.ic_type_form_big);
        fileColorIcons.put("icon_11_fusion_list.png", R.drawable.ic_type_fusion_big);
        fileColorIcons.put("icon_11_image_list.png", R.drawable.ic_type_image_big);
        fileColorIcons.put("icon_10_pdf_list.png", R.drawable.ic_type_pdf_big);
        fileColorIcons.put("icon_10_powerpoint_list.png", R.drawable.ic_type_powerpoint_big);
        fileColorIcons.put("icon_11_presentation_list.png", R.drawable.ic_type_presentation_big);
        fileColorIcons.put("icon_11_spreadsheet_list.png", R.drawable.ic_type_sheet_big);
        fileColorIcons.put("icon_11_video_list.png", R.drawable.ic_type_video_big);
        fileColorIcons.put("icon_10_word_list.png", R.drawable.ic_type_word_big);
        fileColorIcons.put("icon_9_archive_list.png", R.drawable.ic_type_zip_big);
        fileColorIcons.put("icon_10_email_list.png", R.drawable.ic_type_gmail_big);

        //additional mappings for Google Docs large-format iconography
        fileColorIcons.put("csv", R.drawable.ic_type_sheet_big);
        fileColorIcons.put("msword", R.drawable.ic_type_word_big);
        fileColorIcons.put("pdf", R.drawable.ic_type_pdf_big);
        fileColorIcons.put("vnd.google-apps.document", R.drawable.ic_type_doc_big);
        fileColorIcons.put("vnd.google-apps.drawing", R.drawable.ic_type_drawing_big);
        fileColorIcons.put("vnd.google-apps.folder", R.drawable.ic_type_folder_big);
        fileColorIcons.put("vnd.google-apps.folder+48", R.drawable.ic_type_folder_big);
        fileColorIcons.put("vnd.google-apps.folder+48+shared", R.drawable.ic_type_folder_big);
        fileColorIcons.put("vnd.google-apps.folder+shared", R.drawable.ic_type_folder_big);
        fileColorIcons.put("vnd.google-apps.form", R.drawable.ic_type_form_big);
        fileColorIcons.put("vnd.google-apps.fusiontable", R.drawable.ic_type_fusion_big);
        fileColorIcons.put("vnd.google-apps.photo", R.drawable.ic_type_image_big);
        fileColorIcons.put("vnd.google-apps.presentation", R.drawable.ic_type_presentation_big);
        // Uses the same drawable as DEFAULT_FILE_COLOR_ICON, matching the generic fallback chosen
        // for scripts in fileIcons.
        fileColorIcons.put("vnd.google-apps.script", R.drawable.ic_type_file_big);
        fileColorIcons.put("vnd.google-apps.spreadsheet", R.drawable.ic_type_sheet_big);
        fileColorIcons.put("vnd.google-apps.video", R.drawable.ic_type_video_big);

        //additional mappings for Microsoft Office Docs large-format iconography
        fileColorIcons.put("vnd.ms-excel", R.drawable.ic_type_excel_big);
        fileColorIcons.put("vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.ic_type_powerpoint_big);
        fileColorIcons.put("vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.ic_type_excel_big);
        fileColorIcons.put("vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.ic_type_word_big);
        fileColorIcons.put("zip", R.drawable.ic_type_zip_big);
        
        // custom color icons
        fileColorIcons.put("team_drive_icon", R.drawable.ic_team_drive_72);
        // These two keys exist only in fileColorIcons; looking them up in fileIcons returns null,
        // and unboxing that null into an int throws NullPointerException.
        fileColorIcons.put("my_drive_icon", R.drawable.ic_my_drive_72);
        
        // The values are icon file names, not drawables, so an icon still needs a second lookup in
        // fileIcons or fileColorIcons.
        mimeIcons.put("audio", "icon_10_audio_list.png");
        mimeIcons.put("document", "icon_11_document_list.png");
        mimeIcons.put("drawing", "icon_11_drawing_list.png");
        mimeIcons.put("file", "icon_10_generic_list.png");
        mimeIcons.put("form", "icon_11_form_list.png");
        mimeIcons.put("folder", "icon_11_collection_list.png");
        mimeIcons.put("fusiontable", "icon_11_fusion_list.png");
        mimeIcons.put("image", "icon_11_image_list.png");
        mimeIcons.put("pdf", "icon_10_pdf_list.png");
        mimeIcons.put("presentation", "icon_11_presentation_list.png");
        mimeIcons.put("spreadsheet", "icon_11_spreadsheet_list.png");
        mimeIcons.put("video", "icon_11_video_list.png");
        mimeIcons.put("zip", "icon_9_archive_list.png");
        mimeIcons.put("wordprocessingml.document", "icon_10_word_list.png");
        mimeIcons.put("wordprocessingml.document", "icon_10_word_list.png");
        mimeIcons.put("spreadsheetml.sheet", "icon_10_excel_list.png");
        // Template, slideshow and slide variants share the icon of their main format, e.g.
        // "spreadsheetml.template" and "spreadsheetml.sheet" both give "icon_10_excel_list.png".
        mimeIcons.put("spreadsheetml.template", "icon_10_excel_list.png");
        mimeIcons.put("presentationml.template", "icon_10_powerpoint_list.png");
        mimeIcons.put("presentationml.slideshow", "icon_10_powerpoint_list.png");
        mimeIcons.put("presentationml.presentation", "icon_10_powerpoint_list.png");
        mimeIcons.put("presentationml.slide", "icon_10_powerpoint_list.png");

    }
    
    /**
     * Returns the base color of a queue class as an ARGB int. Unknown names fall back to #CFCFCF,
     * and so does null, because containsKey(null) is false when no null key was stored. Example:
     * "gq-queue-bkgnd-8" -> "#668CD9" -> 0xFF668CD9, since Color.parseColor makes six-digit colors
     * fully opaque.
     */
    public static int getColorForQueueClass(String queueClass){
    	int c = Color.parseColor("#CFCFCF");
    	
    	// Checking containsKey first keeps a missing key from reaching the cast and parseColor as
    	// null.
    	if(queueColors.containsKey(queueClass)){
    		c = Color.parseColor((String) queueColors.get(queueClass));
    	}
    	
    	return c;
    }
    
    /**
     * Same lookup as getColorForQueueClass but over queueTextColors, with white (0xFFFFFFFF) as
     * the fallback. Example: "gq-queue-bkgnd-15" -> "#776193" -> 0xFF776193.
     */
    public static int getTextColorForQueueClass(String queueTextClass){
    	int c = Color.parseColor("#FFFFFF");
    	
    	if(queueTextColors.containsKey(queueTextClass)){
    		c = Color.parseColor((String) queueTextColors.get(queueTextClass));
    	}
    	
    	return c;
    }
    
    /**
     * Reads queueBkgndColors with a white fallback; any queue class name works, e.g.
     * "gq-queue-bkgnd-31" -> "#C1C1C1" -> 0xFFC1C1C1, while an unknown name gives 0xFFFFFFFF.
     */
    public static int getBkgndColorForQueueClass(String queueTextClass){
    	int c = Color.parseColor("#FFFFFF");
    	
    	if(queueBkgndColors.containsKey(queueTextClass)){
    		c = Color.parseColor((String) queueBkgndColors.get(queueTextClass));
    	}
    	
    	return c;
    }
    
    /**
     * Builds a new list on each call, so a caller may sort or edit it without changing what later
     * calls return. It lists the 32 keys of the queue color maps in the order they were put into
     * queueColors, an order a HashMap does not keep when iterated. Adding a class means updating
     * this list and all three maps together.
     */
    public static ArrayList<String> getQueueClasses(){
    	ArrayList<String> appQueueClasses = new ArrayList<String>();
    	
        appQueueClasses.add("gq-queue-bkgnd-15");
        appQueueClasses.add("gq-queue-bkgnd-16");
        appQueueClasses.add("gq-queue-bkgnd-2");
        appQueueClasses.add("gq-queue-bkgnd-17");
        appQueueClasses.add("gq-queue-bkgnd-18");
        appQueueClasses.add("gq-queue-bkgnd-19");
        appQueueClasses.add("gq-queue-bkgnd-20");
        appQueueClasses.add("gq-queue-bkgnd-8");
        appQueueClasses.add("gq-queue-bkgnd-1");
        appQueueClasses.add("gq-queue-bkgnd-21");
        appQueueClasses.add("gq-queue-bkgnd-22");
        appQueueClasses.add("gq-queue-bkgnd-23");
        appQueueClasses.add("gq-queue-bkgnd-4");
        appQueueClasses.add("gq-queue-bkgnd-25");
        appQueueClasses.add("gq-queue-bkgnd-26");
        appQueueClasses.add("gq-queue-bkgnd-28");
        appQueueClasses.add("gq-queue-bkgnd-27");
        appQueueClasses.add("gq-queue-bkgnd-10");
        appQueueClasses.add("gq-queue-bkgnd-29");
        appQueueClasses.add("gq-queue-bkgnd-24");
        appQueueClasses.add("gq-queue-bkgnd-30");
        appQueueClasses.add("gq-queue-bkgnd-7");
        appQueueClasses.add("gq-queue-bkgnd-3");
        appQueueClasses.add("gq-queue-bkgnd-6");
        appQueueClasses.add("gq-queue-bkgnd-9");
        appQueueClasses.add("gq-queue-bkgnd-11");
        appQueueClasses.add("gq-queue-bkgnd-12");
        appQueueClasses.add("gq-queue-bkgnd-5");
        appQueueClasses.add("gq-queue-bkgnd-13");
        appQueueClasses.add("gq-queue-bkgnd-14");
        appQueueClasses.add("gq-queue-bkgnd-31");
        appQueueClasses.add("gq-queue-bkgnd-32");
        
    	return appQueueClasses;
    }
}
