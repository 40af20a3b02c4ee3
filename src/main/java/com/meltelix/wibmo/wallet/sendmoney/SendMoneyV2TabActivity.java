/*
 * Hosts the send-money screen as three swipeable tabs, recent contacts, device contacts and a
 * new-contact form, passes the email-or-mobile mode from the launching intent to the first two,
 * and asks for contacts permissions. TabPagerAdapter serves the tabs from fragment instances that
 * onCreate either recovers from the fragment manager after recreation or creates fresh. Results
 * come back here: a row click in the recent tab starts the detail screen with request code 101,
 * which this activity answers by passing the result code on and finishing. A granted permission or
 * request code 1001 reloads the contacts tab.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendMoneyV2TabActivity extends WibmoLoggedinNonTopLevelActivity {
    private SendMoneyV2ContactsFragment contactsFragment;
    private SendMoneyV2RecentContactFragment recentFragment;
    /* UI */
    @BindView(R.id.pagerSendMoney)
    ViewPager viewPager;

    @BindView(R.id.tabs)
    TabLayout slidingTab;

    /**
     * Value of the "emailOrmobile" extra. The recent tab filters by it, where "email" and "mobile"
     * narrow the list and any other value, null included, keeps every contact.
     */
    private String emailOrMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            emailOrMobile = extras.getString("emailOrmobile");
        }
        setContentView(R.layout.activity_sendmoney_v2_tab);
        doOnCreatePostChecks();
        initCustomActionBar(false, true);
        ButterKnife.bind(SendMoneyV2TabActivity.this);

        // After recreation the fragment manager has already restored the pager's fragments; reuse them.
        if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SendMoneyV2ContactsFragment) {
                    contactsFragment = (SendMoneyV2ContactsFragment) fragment;
                } else if (fragment instanceof SendMoneyV2RecentContactFragment) {
                    recentFragment = (SendMoneyV2RecentContactFragment) fragment;
                }
            }
        }
        if (contactsFragment == null) {
            contactsFragment = new SendMoneyV2ContactsFragment();
        }
        if (recentFragment == null) {
            recentFragment = new SendMoneyV2RecentContactFragment();
        }
        // Assigned before setAdapter below, on fresh and recovered fragments alike, so the pager
        // never hands out a tab without its mode.
        contactsFragment.contactType = emailOrMobile;
        recentFragment.accessType = emailOrMobile;
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        slidingTab.setupWithViewPager(viewPager);
        doHouseKeeping();
        // Ask for the contacts permissions that are not granted yet
        if (PermissionUtils.checkPermission(activity, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.showDialogThen(activity, getString(R.string.contacts_info_write_permission_rationale), new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(SendMoneyV2TabActivity.this.activity, new String[]{Manifest.permission.WRITE_CONTACTS}, 12);
                }
            });
        } else if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.showDialogThen(activity, getString(R.string.contacts_info_read_permission_rationale), new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(SendMoneyV2TabActivity.this.activity, new String[]{Manifest.permission.READ_CONTACTS}, 12);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        // Up navigation first opens the home screen when UiUtils.shouldReturnHome says so, and the
        // activity finishes either way.
        if (pItem.getItemId() == android.R.id.home) {
            if (UiUtils.shouldReturnHome(activity)) {
                UiUtils.goToHome(activity, null);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(pItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 12) {
            // A single granted result reloads the contacts tab. An empty result array, as when the
            // request is interrupted, or a denial shows a snackbar pointing to settings with the
            // read rationale, even when write was the permission asked.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                contactsFragment.loadContacts();
            } else {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.contacts_info_read_permission_rationale));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Serves exactly three tabs. FragmentPagerAdapter calls getItem only for a position whose
     * fragment is not already in the manager, so positions 0 and 1 reuse the activity's fields,
     * while position 2 gets a new instance each time one is needed.
     */
    final class TabPagerAdapter extends FragmentPagerAdapter {
        private final int pageCount;

        public TabPagerAdapter(FragmentManager pFm) {
            super(pFm);
            pageCount = 3;
        }

        @Override
        public Fragment getItem(int pPosition) {
            switch (pPosition) {
                case 0:
                    return recentFragment;
                case 1:
                    return contactsFragment;
                case 2:
                    return new SendMoneyV2NewContactFragment();
                default:
                    throw new IllegalArgumentException("Fragment Argument Wrong3");
            }
        }

        @Override
        public int getCount() {
            return this.pageCount;
        }

        @Override
        public CharSequence getPageTitle(int pPosition) {
            // Titles are looked up by position, so the string array needs at least pageCount
            // entries.
            return getResources().getStringArray(R.array.array_send_money_v2_tab_act)[pPosition];
        }
    }

    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        // Request 100 with RESULT_OK reloads the program list on an io thread while the wait view
        // is shown. The wait view is hidden on the main thread on success or error, and errors go
        // to UiUtils.handleError.
        if (pRequestCode == 100 && pResultCode == RESULT_OK) {
            final Activity activity = getActivity();
            Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> observer) {
                    try {
                        WibmoApi.refreshProgramList(activity);
                        observer.onNext(true);
                    } catch (Throwable e) {
                        observer.onError(e);

                    } finally {
                        observer.onCompleted();
                    }
                }
            });
            showWait(true);
            Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                @Override
                public void onNext(Object pIgnored) {
                    showWait(false);
                }

                @Override
                public void onError(Throwable pThrowable) {
                    showWait(false);
                    UiUtils.handleError(activity, pThrowable, true, false);
                }

                @Override
                public void onCompleted() {
                }
            });

            compositeSubscription.add(subscription);
        } else if (pRequestCode == 101) {
            // returned from SendMoneyV2DetailActivity
            setResult(pResultCode);
            finish();
        } else if (pRequestCode == 1001) {
            // reload contacts
            contactsFragment.loadContacts();
        }
    }
}
