/*
 * Shows the user's saved addresses in a vertical list and swaps in an empty-state text when there
 * are none. The list is fetched from AddressService on the io scheduler and applied to the views
 * on the main thread. Two intent extras choose the mode. Normal mode opens a tapped row in
 * ViewAddressActivity and offers add and per-row delete, while select mode returns the tapped
 * position to the caller and closes. Child screens use request codes 192 (delete), 193 (view) and
 * 194 (add), and onActivityResult reloads the list when they report a change. The loader, the
 * adapter and the click handlers all share the addresses field.
 */
package com.meltelix.wibmo.setting.address;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.backend.pojo.Address;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.ui.DividerItemDecoration;
import com.meltelix.wibmo.hdfc.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

 /*Display the list of  user address
 * We can edit/delete the each address
 * Add another address
 */

public class ListAllAddressActivity extends WibmoLoggedinNonTopLevelActivity {

    @BindView(R.id.addressView)
    RecyclerView addressView;
    /**
     * Replaced whole by each load's result. The adapter, the delete button and the row click all
     * read it, and it goes as the addressList extra to the view and delete screens, so any
     * position sent with it indexes this same list.
     */
    List<Address> addresses;

    private AddressService repository;
    private LinearLayoutManager layoutManager;
    private AddressAdapter adapter;
    /**
     * Read from the HIDE_DELETE_ICON extra; when true, every bound row hides its delete button.
     */
    private boolean hideDeleteIcon;
    /**
     * Read from the SELECT_ADDRESS extra; when true, the menu offers only close and a row tap
     * returns its position instead of opening the address.
     */
    private boolean selectAddress;
    @BindView(R.id.no_add_linked_text)
    TextView noAddressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_list_addess);
        ButterKnife.bind(this);
        doOnCreatePostChecks();

        initCustomActionBar(false, true);
        addresses = new ArrayList<>();
        repository = new AddressService();
        addressView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        addressView.setLayoutManager(layoutManager);
        addressView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // The result is delivered through the main-thread scheduler after onCreate returns, so the
        // two flags read below are already set before any row is bound.
        loadAddresses();
        // If we need to hide the delete button when opening up this activity
        Intent intent = getIntent();
        hideDeleteIcon = intent.getBooleanExtra("HIDE_DELETE_ICON", false);
        selectAddress = intent.getBooleanExtra("SELECT_ADDRESS", false);

        doHouseKeeping();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Select mode inflates only the close menu, so no add item appears there.
        if (selectAddress) {
            menuInflater.inflate(R.menu.close_menu, menu);
        } else {
            menuInflater.inflate(R.menu.list_add_close, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_close) {
            finish();
        } else {
            // Add starts the address detection screen with request 194; the item still falls
            // through to the base handler, whose return value becomes the result.
            if (item.getItemId() == R.id.menu_new) {

                Intent intent = new Intent(getActivity(), DetectAddressActivity.class);
                getActivity().startActivityForResult(intent, 194);
            }
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * The wait indicator is shown before subscribing and cleared by whichever callback runs.
     */
    private void loadAddresses() {
        Observable<List<Address>> addressesObservable = Observable.create(new Observable.OnSubscribe<List<Address>>() {
                    @Override
                    public void call(Subscriber<? super List<Address>> t) {
                        try {
                            // A null result emits nothing, but the finally block still completes.
                            // onCompleted then shows whatever list is already held, which on the
                            // first load is the empty list from onCreate, so the no-address text
                            // appears.
                            if (repository.getUserAddresses(getActivity()) == null) {
                                return;
                            }
                            t.onNext(repository.getUserAddresses(getActivity()));
                        } catch (Throwable e) {
                            t.onError(e);
                        } finally {
                            t.onCompleted();
                        }
                    }
                }
        );

        showWait(true);
        Subscription subscription = addressesObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Address>>() {
                    @Override
                    public void onCompleted() {
                        showWait(false);
                        // onCompleted repeats the visibility choice so the screen is settled even
                        // when onNext was skipped for a null result.
                        if (!addresses.isEmpty()) {
                            noAddressText.setVisibility(View.GONE);
                            addressView.setVisibility(View.VISIBLE);
                            adapter = new AddressAdapter();
                            addressView.setAdapter(adapter);
                        } else {
                            addressView.setVisibility(View.GONE);
                            noAddressText.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        UiUtils.handleError(getActivity(), e, true);
                    }

                    @Override
                    public void onNext(List<Address> s) {
                        // The fetched list replaces the field and a fresh adapter is attached, so
                        // the RecyclerView reads the new list from its first bind.
                        addresses = s;
                        showWait(false);

                        if (!addresses.isEmpty()) {
                            noAddressText.setVisibility(View.GONE);
                            addressView.setVisibility(View.VISIBLE);
                            adapter = new AddressAdapter();
                            addressView.setAdapter(adapter);
                        } else {
                            addressView.setVisibility(View.GONE);
                            noAddressText.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // Kept in compositeSubscription so onDestroy can unsubscribe it and stop a pending load
        // from touching the views.
        compositeSubscription.add(subscription);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 192 is the delete screen. RESULT_OK reloads the list and confirms the deletion, 202
        // returns silently, and any other code shows the generic error toast.
        if (requestCode == 192) {
            if (resultCode == RESULT_OK) {
                loadAddresses();
                UiUtils.showLongToast(activity, getString(R.string.label_address_deleted));
            } else if (resultCode != 202) {
                UiUtils.showErrorToast(activity, activity.getResources().getString(com.telrovan.R.string.error_generic_try_after_st));
            }
        } else if (requestCode == 193) {
            if (resultCode == 1) {
                loadAddresses();
            }
        } else if (requestCode == 194) {
            if (resultCode == 1) {
                loadAddresses();
                UiUtils.showLongToast(activity, getString(R.string.label_address_added));
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing first cancels any outstanding load before the base class tears the
        // activity down.
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
        }

        super.onDestroy();
    }

    /**
     * Binds rows straight from the addresses field; it is recreated after each load rather than
     * notified of changes.
     */
    final class AddressAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return addresses != null ? addresses.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_row, parent, false);
            // One click listener is attached per inflated view. It looks up the row's position at
            // tap time, so a recycled view needs no new listener.
            view.setOnClickListener(new AddressClickListener());

            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AddressViewHolder viewHolder = (AddressViewHolder) holder;

            try {
                viewHolder.aliasText.setText(addresses.get(position).getAliasName());
                viewHolder.line1Text.setText(addresses.get(position).getLine1());
                viewHolder.cityText.setText(addresses.get(position).getCity() + "-");
                viewHolder.zipText.setText(addresses.get(position).getZipCode());

                if (null != viewHolder.deleteButton) {

                    // Every row shares one flag, so hiding the button here is not undone for any
                    // row.
                    if (hideDeleteIcon) {
                        viewHolder.deleteButton.setVisibility(View.GONE);
                    }

                    viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(getActivity(), DeleteAddressActivity.class);

                            Bundle bundle = new Bundle();
                            // The whole list plus the row index goes to the delete screen, whose
                            // answer arrives as request 192.
                            bundle.putSerializable("addressList", (Serializable) addresses);
                            bundle.putInt("position", position);
                            intent.putExtra("bundle", bundle);

                            startActivityForResult(intent, 192);
                        }
                    });
                }
            } catch (Exception e) {
                // the row is left as it is when its data can't be shown
            }
        }
    }

    /**
     * Holds the row's views, found once at inflation. deleteButton may be absent from the layout,
     * which onBindViewHolder checks for.
     */
    final class AddressViewHolder extends RecyclerView.ViewHolder {
        private TextView line1Text;
        private TextView aliasText;
        private TextView cityText;
        private TextView zipText;
        private FrameLayout deleteButton;

        public AddressViewHolder(View itemView) {
            super(itemView);

            line1Text = (TextView) itemView.findViewById(R.id.address_line_1);
            aliasText = (TextView) itemView.findViewById(R.id.address_alias_name);
            cityText = (TextView) itemView.findViewById(R.id.city);
            zipText = (TextView) itemView.findViewById(R.id.city_zip);
            deleteButton = (FrameLayout) itemView.findViewById(R.id.delete_address);
        }
    }

    final class AddressClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // NO_POSITION means the view is not bound to an item at the moment of the tap, so the
            // tap is ignored.
            final int index = addressView.getChildAdapterPosition(v);
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            // In normal mode the row opens ViewAddressActivity with request 193. In select mode
            // the index is returned with RESULT_OK and the screen closes.
            if (!selectAddress) {

                Intent intent = new Intent(getActivity(), ViewAddressActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("addressList", (Serializable) addresses);
                bundle.putInt("position", index);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, 193);
            } else {
                // The caller receives address_selected as true plus position, an index into the
                // list as loaded here.
                Intent intent = new Intent();
                intent.putExtra("address_selected", true);
                intent.putExtra("position", index);
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }
}
