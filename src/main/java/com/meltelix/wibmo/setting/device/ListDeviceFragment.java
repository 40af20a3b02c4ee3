/*
 * Shows the user's trusted devices in a ListView and lets the user delete one after a yes/no
 * confirmation. loadDevices fetches the list through TrustedDeviceService on an RxJava io thread
 * and stores it in a field. Back on the main thread, it builds a DeviceAdapter that reads the
 * fragment's deviceArray. A confirmed delete follows the same io-then-main-thread pattern and then
 * calls loadDevices again. Every subscription goes into one CompositeSubscription that onDestroy
 * cancels, and setLoading brackets each request with a wait indicator or an orientation lock.
 */
package com.meltelix.wibmo.setting.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.pojo.TrustedDevice;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class ListDeviceFragment extends Fragment {

  /**
   * Shown only when the fetched list is empty. The generated binding class assigns it directly, so
   * it must not be private.
   */
  @BindView(R.id.nodevice_text)
  TextView noDeviceTextView;


  /**
   * Captured in onCreateView and used by the options menu and the delete dialog, so both depend on
   * onCreateView having found an activity.
   */
  private Activity parentActivity;

  @BindView(R.id.deviceListView) ListView listView;
  /**
   * Collects every request subscription so that onDestroy can cancel any still running. Once
   * unsubscribed, an RxJava CompositeSubscription also immediately cancels anything added
   * afterwards.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();

  @Override
  public void onDestroy() {
    // ensure that we are not leaking anything!
    if (this.subscriptions != null) this.subscriptions.unsubscribe();

    // done
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Without this call, the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
    // invoked.
    setHasOptionsMenu(true);
    // Inflate the layout for this fragment
    final View rootView = inflater.inflate(R.layout.fragment_list_devices, container, false);

    // inject views
    ButterKnife.bind(this, rootView);

    // save this
    this.parentActivity = getActivity();
    // With no host activity, the fragment returns no view and never starts loading.
    if (this.parentActivity == null) return null;

    // load devices
    loadDevices();

    // done
    return rootView;
  }

  /**
   * Array form of devices, indexed by position both by the adapter's superclass and by getView. It
   * is replaced on every successful load.
   */
  TrustedDevice[] deviceArray=null;

  /**
   * Written on the io thread by the load operation and read on the main thread in onNext, which
   * runs only after that write.
   */
  List<TrustedDevice> devices;
  DeviceAdapter adapter=null;
  /**
   * Can run again after a delete. Each call shows the wait indicator, adds a new subscription, and
   * replaces the adapter only when the fetch succeeds.
   */
  final void loadDevices() {
    // save activity
    final FragmentActivity activity = getActivity();


    // define the operation
    final Observable observable = Observable.create(new Observable.OnSubscribe() {
      @Override
      public final void call(final Object object) {
        final Subscriber subscriber = (Subscriber) object;
        try {

          // Runs on an io-scheduler thread. An exception here goes to onError instead of onNext,
          // so the list keeps its previous adapter.
          devices=   TrustedDeviceService.getTrustedDevices(getActivity());

          // The emitted value only signals that the fetch finished; onNext reads the actual result
          // from the devices field.
          subscriber.onNext(new Boolean(true));

        }catch (Throwable e) {

          subscriber.onError(e);

        } finally {
          // Also reached after onError. The observer passed to subscribe is wrapped so that
          // terminal events after the first are dropped, and onCompleted here is empty anyway.
          subscriber.onCompleted();
        }
      }
    });

    // wait view
    this.setLoading(true);

    // let's go
    final Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io())
        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Observer() {
          @Override
          public final void onNext(Object result) {
            ListDeviceFragment.this.setLoading(false);
            if(devices !=null){

            // A null list is treated as empty so the adapter always gets an array. For example,
            // three devices give a deviceArray of length 3 and three rows.
            deviceArray = devices.toArray(new TrustedDevice[0]);
            }
            else{
                deviceArray = new TrustedDevice[0];
            }
            // Each load builds a fresh adapter that replaces the previous one outright rather than
            // updating it.
            adapter = new DeviceAdapter(ListDeviceFragment.this.getActivity().getBaseContext(),deviceArray);

            new StringBuilder("getAdapter: ").append(listView.getAdapter());
            listView.setAdapter(adapter);
            // INVISIBLE rather than GONE keeps the text view's space in the layout while devices
            // are listed.
            if(deviceArray==null || deviceArray.length==0){

              noDeviceTextView.setVisibility(View.VISIBLE);
            }
            else{
              noDeviceTextView.setVisibility(View.INVISIBLE);
            }
          }

          @Override
          public void onCompleted() {
          }

          // Like onNext, this clears the wait state first, so a failed fetch does not leave the
          // indicator running.
          @Override
          public final void onError(Throwable e) {
            // done
            ListDeviceFragment.this.setLoading(false);

            // show error
            UiUtils.handleError(activity, e, true);
          }
        });

    // track this
    this.subscriptions.add(subscription);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu,
                                  MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Adds the ok_menu items, whose menu_close entry closes the screen just like the home button.
    inflater.inflate(R.menu.ok_menu, menu);
  }

  /**
   * Returns true for every item, consuming it even when it is neither home nor menu_close.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    // home button?
    if (item.getItemId() == android.R.id.home) {
      this.parentActivity.finish();
    } else if (item.getItemId() == R.id.menu_close) {
      this.parentActivity.finish();
    }

    // done
    return true;
  }


  /**
   * Renders one TrustedDevice per row and attaches a delete action to each row's icon. It reads
   * the enclosing fragment's deviceArray and parentActivity directly.
   */
  final class DeviceAdapter extends ArrayAdapter<TrustedDevice> {

    private Context context;

      public DeviceAdapter(Context context, TrustedDevice[] devices) {

          super(context, R.layout.view_settings_device_list_row,devices);
          this.context=context;
      }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {


      // A row is inflated only when no recycled view is offered. A recycled row has its text, tag
      // and click listener overwritten below.
      if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_settings_device_list_row, null);
        }
        // Indexes deviceArray, the same array handed to the superclass, so position stays within
        // getCount().
        final TrustedDevice device = deviceArray[position];
        if (device!= null) {
            TextView textView = (TextView) convertView.findViewById(R.id.data);
            textView.setText(device.getDeviceName());
        }
        // The tag is set even when device is null, which replaces any tag left on a recycled row.
        convertView.setTag(device);

        ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.card_img_delete);

        // The listener is replaced on every bind and captures this position's device, so a
        // recycled row deletes the device it currently shows.
        deleteIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {

                        new StringBuilder("delete ").append(view.getTag());
                        final AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                        // Only the yes and no buttons close the dialog; back presses and outside
                        // taps do not.
                        builder.setCancelable(false);

                        builder.setMessage(parentActivity.getString(R.string.confirm_delete))
                                .setPositiveButton(parentActivity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {


                                        // save activity
                                        final FragmentActivity activity = getActivity();
                                        // define the operation
                                        final Observable observable = Observable.create(new Observable.OnSubscribe() {
                                            @Override
                                            public final void call(final Object object) {
                                                final Subscriber subscriber = (Subscriber) object;
                                                try {

                                                    // Blocking network delete on the io thread. Any
                                                    // exception it throws, including an IOException for
                                                    // a FAILURE reply, reaches onError.
                                                    TrustedDeviceService.deleteTrustedDevice(activity,device);
                                                    subscriber.onNext(new Boolean(true));

                                                }catch (Throwable e) {

                                                    subscriber.onError(e);

                                                } finally {
                                                    subscriber.onCompleted();
                                                }
                                            }
                                        });

                                        // wait view
                                        ListDeviceFragment.this.setLoading(true);

                                        // let's go
                                        final Subscription subscription = observable.subscribeOn(rx.schedulers.Schedulers.io())
                                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                                .subscribe(new Observer() {
                                                    @Override
                                                    public final void onNext(Object result) {
                                                        ListDeviceFragment.this.setLoading(false);

                                                        UiUtils.showLongToast(activity, getString(R.string.label_device_deleted));


                                                        // Refetches the whole list so the removed device
                                                        // disappears. The delete and the reload are separate
                                                        // requests, each with its own wait bracket.
                                                        loadDevices();

                                                    }

                                                    @Override
                                                    public void onCompleted() {
                                                    }

                                                    @Override
                                                    public final void onError(Throwable e) {
                                                        // done
                                                        ListDeviceFragment.this.setLoading(false);

                                                        // show error
                                                        UiUtils.handleError(activity, e, true);
                                                    }
                                                });

                                        // track this
                                        ListDeviceFragment.this.subscriptions.add(subscription);

                                    }
                                })
                                .setNegativeButton(parentActivity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which){
                                        if(dialog != null){
                                            try {
                                                // An IllegalArgumentException from dismiss is
                                                // swallowed, so the no button cannot throw out of
                                                // this handler.
                                                dialog.dismiss();
                                            }catch (IllegalArgumentException e){

                                            }
                                        }
                                    }
                                });
                        final Dialog dialog = builder.create();
                        // A failure to show the dialog is reported to Bugsnag instead of
                        // propagating, leaving the user on the list with no prompt.
                        try {
                            dialog.show();
                        } catch (Throwable e) {
                            Bugsnag.notify(e);
                        }
                    }
                }
        );
          return convertView;
      }
  }

  // shows or hides the wait indicator
  public final void setLoading(boolean loading) {
    // let's see
    final FragmentActivity activity = this.getActivity();
    // An activity implementing WaitView shows its own wait indicator. Otherwise the orientation is
    // locked while loading and reset afterwards.
    final WaitView wibmoActivity = (activity instanceof WaitView) ? ((WaitView) activity) : null;

    // y/n?
    if (loading) {
      if (wibmoActivity != null)
        wibmoActivity.startWait();
      else
        UiUtils.lockOrientation(activity);
    } else {
      if (wibmoActivity != null)
        wibmoActivity.stopWait();
      else
        UiUtils.resetOrientation(activity);
    }
  }
}
