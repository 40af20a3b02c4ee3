/*
 * Wires the two card pages together through callbacks. Selecting a card or refreshing from either
 * fragment switches to page 0. An empty saved list switches to page 1 and, if a resource flag
 * allows it, runs the add-card reminder check. The camera permission result and every activity
 * result are passed on to the add-card fragment. When the system restores fragments, the pager
 * adapter copies the callbacks onto the restored instances.
 */
package com.meltelix.wibmo.wallet.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.ui.OverlayHelper;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;

/**
 * Two-tab screen: page 0 holds the saved cards and page 1 the add-card form. Both fragments are
 * created here and handed out by CardsPagerAdapter, which adopts any instances the system restored.
 */
public class ManageCardsActivityV2 extends WibmoLoggedinNonTopLevelActivity {
    private SavedCardFragmentV2 savedCardFragment;
	private AddCardFragmentV2 addCardFragment; 
	@BindView(R.id.pager_addmoney_base)
	ViewPager viewPager;
	@BindView(R.id.tabs)
	TabLayout slidingTab;
	/**
	 * Starts from the optional cardId extra and is updated on every onCardSelected. It is copied
	 * into the saved-cards fragment only on selection, not at creation.
	 */
	private String cardId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();
		setContentView(R.layout.activity_manage_cards_v2);
		doOnCreatePostChecks();

		// custom top bar
		initCustomActionBar(false, true);
		ButterKnife.bind(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			cardId = bundle.getString("cardId");
		}
		viewPager.setAdapter(new CardsPagerAdapter(getSupportFragmentManager()));
		savedCardFragment = new SavedCardFragmentV2();
		// emptyListener on the saved-cards fragment and cardsAdapter on the add-card fragment are
		// the callback hooks. Both listeners handle selection and refresh the same way; only the
		// saved list acts on onNoCards.
		savedCardFragment.emptyListener = new CardActionListener() {

			@Override
			public void onCardSelected(String cardId) {
				ManageCardsActivityV2.this.cardId = cardId;
				savedCardFragment.cardId =cardId;
				viewPager.setCurrentItem(0);
			}

			@Override
			public void onRefresh() {
				viewPager.setCurrentItem(0);
				savedCardFragment.loadCards(getActivity());
			}

			@Override
			public void onNoCards() {
				viewPager.setCurrentItem(1);

				// Check if reminder to add card needs to be shown.
				final Activity activity = getActivity();
				// The reminder check runs only when the enable_reminder_to_add_card resource is
				// true; its completion callback does nothing.
				boolean enableReminderToAddCard = activity.getResources().getBoolean(R.bool.enable_reminder_to_add_card);
				if (enableReminderToAddCard) {
					CardReminderHelper.checkLinkedCardFlag(getActivity(), compositeSubscription, new ResultCallback() {
						@Override
						public void onComplete() {
							// Nothing to do
						}
					});
				}
			}
		};
		addCardFragment = new AddCardFragmentV2();
		addCardFragment.iapLayout = false;
		addCardFragment.cardsAdapter = new CardActionListener() {
			@Override
			public void onCardSelected(String cardId) {
				ManageCardsActivityV2.this.cardId = cardId;
				savedCardFragment.cardId =cardId;
				viewPager.setCurrentItem(0);
			}

			@Override
			public void onRefresh() {
				viewPager.setCurrentItem(0);
				savedCardFragment.loadCards(getActivity());
			}

			@Override
			public void onNoCards() {

			}
		};
		slidingTab.setupWithViewPager(viewPager);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(slidingTab));
		// Keeps the pager in step with the selected tab. Choosing the add-card tab also asks
		// OverlayHelper to show its coach-mark layout.
		slidingTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(final TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());

				if (tab.getPosition() == 1) {
					// possibly show overlay to inform user what they can do with cards
					OverlayHelper.showOverlay(getActivity(), R.layout.coach_mark_view_addcard_v2);
				}
			}
		    @Override
		    public void onTabUnselected(TabLayout.Tab tab) {
		    }

		    @Override
		    public void onTabReselected(TabLayout.Tab tab) {
		    }
		});


		doHouseKeeping();
	}

	/**
	 * Request code 16 is the camera request. A single granted result opens the scanner in the
	 * add-card fragment. Any other result, including an empty array, shows a snackbar that points
	 * to the app settings. All other codes go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 16: camera permission request
		if (requestCode == 16) {
			// Received permission result for Camera permission.
			// Check if the only required permission has been granted
			if (grantResults.length == 1  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// open card scanner
				if (addCardFragment != null) addCardFragment.openCardScanner();
			}
			else {
				// Permission request was denied.
				PermissionUtils.showSettingsSnackbar(activity, getString(R.string.camera_scan_card_permission_missing_msg));
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.close_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.menu_close) {
			// just close this activity
			finish();

		}
		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes on every request code and result code, so the add-card fragment sees results it
		// may not have asked for.
		if (addCardFragment != null) {
			addCardFragment.onActivityResult(requestCode, resultCode, data);
		}


	}

	/**
	 * FragmentStatePagerAdapter may restore fragments the system saved instead of calling getItem,
	 * so instantiateItem reconciles them with the fields.
	 */
	final class CardsPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
		private final int pageCount = 2;

		public CardsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(final int position) {
			Fragment gotFragment;
			switch (position) {
			case 0:
				gotFragment = savedCardFragment;
				break;

			case 1:
				gotFragment = addCardFragment;
				break;

			default:
				// Only positions 0 and 1 exist, matching pageCount.
				throw new IllegalArgumentException("Fragment Argument Wrong2");
			}
			return gotFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// When the manager returns a restored instance instead of the one built in onCreate,
			// its listener and flag are copied over and the field is switched to it. This way,
			// later loadCards and openCardScanner calls reach the fragment that is actually shown.
			if (item instanceof SavedCardFragmentV2 && item != savedCardFragment) {
				SavedCardFragmentV2 restored = (SavedCardFragmentV2) item;
				restored.emptyListener = savedCardFragment.emptyListener;
				savedCardFragment = restored;
			} else if (item instanceof AddCardFragmentV2 && item != addCardFragment) {
				AddCardFragmentV2 restored = (AddCardFragmentV2) item;
				restored.iapLayout = false;
				restored.cardsAdapter = addCardFragment.cardsAdapter;
				addCardFragment = restored;
			}
			return item;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			// Titles are indexed by position, so the array needs at least two entries.
			String[] pageTitles = getResources().getStringArray(R.array.array_manage_cards_activity_v2);
			return pageTitles[position];
		}
	}


}
