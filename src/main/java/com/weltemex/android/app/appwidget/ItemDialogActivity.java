/*
 * Shows a swipeable pager of item details as a dialog opened from a home screen widget. onCreate
 * binds the views, installs a page listener and an adapter with no cursor, then loadFromIntent
 * reads the query selection, arguments, order, start position and account from the extras, rejects
 * unknown accounts, queries ItemView and swaps the resulting cursor into that adapter. The
 * PagerContainer callbacks let hosted fragments swap or reload the cursor, toggle paging and hide
 * the pager through the same adapter. currentPosition is the state these paths share, and
 * updatePageControls keeps the "N of M" counter and the prev/next buttons in step with it.
 */
package com.weltemex.android.app.appwidget;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.weltemex.android.app.BaseActivity;
import com.weltemex.android.app.GQViewPager;
import com.weltemex.android.app.ItemDetailsPagerAdapter;
import com.weltemex.android.app.ItemListFragment;
import com.weltemex.android.app.PanelActivity;
import com.weltemex.android.app.R;
import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.data.ItemView;
import com.weltemex.android.app.models.GQContainer;
import com.weltemex.android.app.util.LogUtils;

import java.util.ArrayList;

public class ItemDialogActivity extends BaseActivity
        implements PanelActivity.PagerContainer, ItemListFragment.OnSubtaskSelectedListener,
        ItemListFragment.OnTaskSelectedListener {
    public static final String TAG = LogUtils.makeLogTag(ItemDialogActivity.class);
    /**
     * Intent extra keys; loadFromIntent reads QUERY_ARGS, SELECTION, POSITION, ORDER and
     * ACCOUNT_EMAIL to rebuild the item query.
     */
    public static final String QUERY_ARGS = "queryArgs";
    public static final String SELECTION = "querySelection";
    public static final String POSITION = "cursorPosition";
    public static final String ORDER = "queryOrder";
    public static final String ACCOUNT_EMAIL = "accountEmail";
    public static final String ITEM_OBJECT = "itemObj";
    public static final String ITEM_KEY = "itemKey";

    public interface ContainerFragment {
        GQContainer getContainer();
    }
    
    public GQViewPager pager;
    public View pagerContainer;
    public TextView counterText;
    public TextView prevButton;
    public TextView nextButton;
    public View footer;
    public RelativeLayout dialogContainer;
    
    /**
     * Index of the shown page: set by the page listener and loadFromIntent, clamped by
     * reloadPager, and reapplied by setPagerCursor after a cursor swap.
     */
    public int currentPosition;
    
    public ItemDetailsPagerAdapter pagerAdapter;
    /**
     * Set through setReloadPagerFlag, exposed by isReloadPagerFlagSet, and cleared at the start of
     * reloadPager.
     */
    public boolean reloadPagerFlag = false;

    @Override
    public boolean isHomeScreenWidget() {
        return true;
    }
    @Override
    public boolean isPagerContainerVisible(){
    	// Both INVISIBLE and GONE count as not visible.
    	return (pagerContainer.getVisibility() == View.VISIBLE);
    }
    @Override
    public boolean isReloadPagerFlagSet(){
    	return reloadPagerFlag;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.LOGV(TAG, "ITEM ONCREATE");
        setContentView(R.layout.activity_item_dialog);
        FragmentManager fm = getSupportFragmentManager();
        dialogContainer = (RelativeLayout) findViewById(R.id.dialog_container);
        pagerContainer = findViewById(R.id.item_pager_container);
        pager = (GQViewPager) findViewById(R.id.item_pager);
        counterText = (TextView) findViewById(R.id.itemDetails_counter);
        prevButton = (TextView) findViewById(R.id.itemDetails_prev);
        nextButton = (TextView) findViewById(R.id.itemDetails_next);
        footer = findViewById(R.id.itemDetails_footer);
        
        //attach listener for ViewPager paging
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                refreshPageControls(ItemDialogActivity.this, position);
            }
        });


        // The adapter starts without a cursor and must exist before loadFromIntent, which swaps
        // its cursor into this same instance.
        pagerAdapter = new ItemDetailsPagerAdapter(fm, null, -1);
        pager.setAdapter(pagerAdapter);
        
        loadFromIntent();
        
	}
	  @Override
	  public void onResume() {
	        super.onResume();   
	    }
	/**
	 * With no extras, the position defaults to 0 and the account stays null, which ends the
	 * activity below. Example: POSITION 3 with a known account opens page 3 and shows "4 of N".
	 */
	public final void loadFromIntent() {
		Bundle intent = getIntent().getExtras();
		int cursorPosition = 0; String sel = null; String ord = null; String[] args = null; String accountE = null;
		if(intent != null){
			cursorPosition = intent.getInt(POSITION, 0);
			sel = intent.getString(SELECTION);
			ord = intent.getString(ORDER);
			args = intent.getStringArray(QUERY_ARGS);
			accountE = intent.getString(ACCOUNT_EMAIL);
		}
        ArrayList<String> accountEmails = WelteMexSharedPrefs.getAccountList(getApplicationContext());
        // indexOf compares with equals, so the email must match a stored account exactly; finish()
        // does not stop this method, hence the return.
        if(accountE == null ||  accountEmails.indexOf(accountE) ==-1){
            Toast.makeText(getApplicationContext(), "Account not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
	    WelteMexSharedPrefs.setCurrentAccountEmail(getApplicationContext(), accountE);
	    Cursor cursor = getApplicationContext().getContentResolver().query(ItemView.CONTENT_URI, ItemListFragment.ItemsQuery.PROJECTION,
	            sel, args, ord);
	    cursor.moveToPosition(cursorPosition);
		pagerAdapter.swapCursor(cursor);
        // Setting the adapter again makes the ViewPager drop the pages it built while the adapter
        // had no cursor and repopulate from the new one.
        pager.setAdapter(pagerAdapter);
		currentPosition = cursorPosition;
        // The jump is not animated, and the controls are refreshed explicitly next rather than
        // relying on the page listener.
        pager.setCurrentItem(cursorPosition, false);
        updatePageControls(currentPosition);
        setPagerContainerVisibility(View.VISIBLE);
		}
	@Override
	public void setPagerCursor(Cursor cursor) {
		pagerAdapter.swapCursor(cursor);
		pager.setCurrentItem(currentPosition, false);
	    updatePageControls(currentPosition);
	}
	@Override
	public void reloadPager(Cursor cursor, int position) {
		// Cleared before the empty check so an empty reload still resets the flag.
		reloadPagerFlag = false;
		int cursorCount = cursor.getCount();
		if(cursorCount==0){
			setPagerContainerVisibility(View.GONE);
			return;
		}
		pagerAdapter.swapCursor(cursor);
		pager.setAdapter(pagerAdapter);
		if(currentPosition >= cursorCount){
			currentPosition = cursorCount-1;
		}
		pager.setCurrentItem(currentPosition, false);
	    updatePageControls(currentPosition);
	    setPagerContainerVisibility(View.VISIBLE);

	}
	@Override
	public void setPagingEnabled(boolean enabled) {
        pager.setPagingEnabled(enabled);
        
	}
    /**
     * Static bridge the page listener uses to reach updatePageControls on the given activity.
     */
    public static void refreshPageControls(ItemDialogActivity itemDialogActivity, int currentPosition) {
    	itemDialogActivity.updatePageControls(currentPosition);
    }
	/**
	 * Example: current 0 of 5 rows shows "1 of 5" with prev hidden and next shown; with 1 row both
	 * are hidden. INVISIBLE keeps the buttons' space, so the footer layout does not shift.
	 */
	private void updatePageControls(int current) {
        counterText.setText((current+1)+" of "+pager.getAdapter().getCount());
        if(current == 0){
        	prevButton.setVisibility(View.INVISIBLE);
        }else{
        	prevButton.setVisibility(View.VISIBLE);
        }
        if(current == pager.getAdapter().getCount()-1){
        	nextButton.setVisibility(View.INVISIBLE);
        }else{
        	nextButton.setVisibility(View.VISIBLE);
        }

		
	}
	@Override
	public void onTaskSelected(String sortValue, Cursor cursor, int position, int collapsed) {
	}
	@Override
	public void onSubtaskSelected(String sortValue, int currentPosition,  boolean forward) {
	}
	@Override
	public void setPagerContainerType(int itemSort) {
		pagerAdapter.setContainerType(itemSort);
	}
	@Override
	public void setReloadPagerFlag(boolean bool) {
		reloadPagerFlag = bool;
		
	}
	@Override
	public void setPagerContainerVisibility(int visibility) {
		pagerContainer.setVisibility(visibility);
		
	}
}
