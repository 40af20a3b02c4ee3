/*
 * Shows merchant categories as an expandable list and opens the details screen for a chosen
 * category or sub-category. onCreateView inflates the layout and calls loadCategories, which
 * fetches the current program's categories on an io thread; on the main thread it builds a
 * CategoryListAdapter over them. Group rows that have a sub-category list expand and collapse on
 * tap. Rows without one, and every child row, start PartnerClubDetailsActivity with a category id
 * and title in the intent extras. A progress bar and a locked orientation cover the load, and
 * onDestroy undoes the lock if the load is still subscribed.
 */
package com.meltelix.wibmo.wallet.other.club;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.MerchantCategory;
import com.meltelix.wibmo.core.pojo.MerchantSubCategory;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class PartnerClubFragmentV2 extends Fragment implements WaitView {

  /**
   * Set to the host activity in onCreateView; the adapter later casts it to Activity and uses it
   * to inflate rows and start screens.
   */
  Context context;

  private View rootView = null;

  private CompositeSubscription subscriptions = new CompositeSubscription();
  /**
   * The newest load, checked in onDestroy to see whether it is still running.
   */
  private Subscription loadSubscription;

  /**
   * Counts nested startWait calls so the bar shows on the first call and hides only when the count
   * returns to zero.
   */
  private AtomicInteger waitCount = new AtomicInteger();
  private SmoothProgressBar progressBar;

  /**
   * Written on the io thread by loadCategories and read on the main thread in onNext.
   */
  List<MerchantCategory> categories;
  CategoryListAdapter adapter = null;
  ExpandableListView listView = null;

  public PartnerClubFragmentV2() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Detaches a view kept from an earlier onCreateView from its parent before a new one is
    // inflated.
    if (rootView != null) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null)
        parent.removeView(rootView);
    }

    try {
      rootView = inflater.inflate(R.layout.fragment_partner_clubv2, container,
          false);
    } catch (InflateException e) {
      Bugsnag.notify(e);
      // Returning null leaves the fragment with no view and skips loading, so listView and
      // progressBar stay unset.
      return null;
    }
    context = getActivity();

    listView = (ExpandableListView)rootView.findViewById(R.id.partnerListView);
    listView.setClickable(true);

    progressBar = (SmoothProgressBar) rootView.findViewById(R.id.fmc_smoothprogressbar);

    // Loading starts only after listView and progressBar are found, because the observer and
    // showWait use them.
    loadCategories();

    return rootView;
  }

  /**
   * Each call starts a new load and adds it to subscriptions, and loadSubscription is moved to the
   * newest one. Overlapping calls each rebuild the adapter when they finish.
   */
  public void loadCategories() {
    final FragmentActivity activity = getActivity();
    Observable<Object> obx = Observable.create(
        new Observable.OnSubscribe<Object>() {
          @Override
          public final void call(Subscriber<? super Object> subscriber) {
            try {
              final FragmentActivity fragmentActivity = PartnerClubFragmentV2.this
                  .getActivity();
              // When the fragment is detached nothing is fetched, but true is still emitted, so
              // onNext runs with whatever categories already held.
              if (fragmentActivity != null) {
                WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());
                categories = MerchantClubClient.getMerchantCategories(fragmentActivity, program);
              }
              subscriber.onNext(new Boolean(true));
            } catch (Throwable e) {
              // A fetch failure goes to onError, which hides the wait and reports the error;
              // categories keeps its previous value.
              subscriber.onError(e);
            } finally {
              subscriber.onCompleted();
            }
          }
        });

    // Called directly, not through startWait, so this load does not change waitCount.
    showWait(true);

    Subscription subscription
        = obx.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Observer<Object>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                showWait(false);
                UiUtils.handleError(activity, e, true);
              }

              @Override
              public void onNext(Object o) {
                showWait(false);

                // A null list leaves any existing adapter in place.
                if (categories != null) {
                  new StringBuilder("merchantCategory size: ").append(categories.size());
                  categories.toString();

                  adapter = new CategoryListAdapter(categories, context);
                  // The inflater and activity are set after construction. getGroupView and
                  // getChildView use the inflater, so it must be set before the list is given the
                  // adapter.
                  adapter.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  adapter.activity = (Activity) context;
                  listView.setAdapter(adapter);
                  // Null removes the default group indicator; getGroupView draws its own plus,
                  // minus or arrow icon.
                  listView.setGroupIndicator(null);
                }
              }
            });

    subscriptions.add(subscription);
    loadSubscription = subscription;
  }

  /**
   * Groups are categories and children are each category's sub-categories. getGroup and getChild
   * return null, every id is 0, and hasStableIds is false, so rows are addressed only by position.
   */
  final class CategoryListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<MerchantCategory> categories;

    public CategoryListAdapter(List<MerchantCategory> categories, Context context) {
      this.categories = categories;
      this.context = context;
    }

    /**
     * Position of the last group expanded by a tap, or -1 when none; only the group click handler
     * writes it.
     */
    private int selectedGroup = -1;

    LayoutInflater inflater;
    Activity activity;

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      // A null sub-category list counts as zero children. getGroupView uses the same null test to
      // choose between expanding and opening details.
      List<MerchantSubCategory> subList
          = categories.get(groupPosition).getMerchantSubCategoryList();
      return subList == null ? 0 : subList.size();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View view, ViewGroup parent) {
      final List<MerchantSubCategory> subList
          = categories.get(groupPosition).getMerchantSubCategoryList();

      // Recycled rows are reused, so the text and click listener are set again each time to match
      // the new position.
      if (view == null) {
        view = inflater.inflate(R.layout.view_child_category, null);
      }

      TextView txtSubCategory = (TextView) view.findViewById(R.id.textSubCategory);
      txtSubCategory.setText(subList.get(childPosition).getCategoryName());

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // the category id passed on is "<category id>/<sub category id>"
          new StringBuilder("getChildView onclick: ").append(categories.get(groupPosition).getCategory());

          final Intent intent = new Intent(context.getApplicationContext(), PartnerClubDetailsActivity.class);
          // For category id 12 and sub-category id 5, the extra is "12/5", and the sub-category's
          // name becomes the details title.
          intent.putExtra("category", categories.get(groupPosition).getCategoryId() + "/" + subList.get(childPosition).getCategoryId());
          intent.putExtra("categorytitle", subList.get(childPosition).getCategoryName());
          context.startActivity(intent);
        }
      });

      return view;
    }

    @Override
    public Object getGroup(int groupPosition) {
      return null;
    }

    @Override
    public int getGroupCount() {
      return categories.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
      super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
      super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
      return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, final ViewGroup parent) {
      if (view == null) {
        view = inflater.inflate(R.layout.view_category_row, null);
      }

      ImageView ivIcon = (ImageView) view.findViewById(R.id.offer_image_icon);
      final ImageView ivExpandableIcon = (ImageView) view.findViewById(R.id.expandable_image_icon);
      final MerchantCategory category = categories.get(groupPosition);

      // The WebP icon is preferred; a null or blank value falls back to the plain category icon.
      String catIcon = category.getCategoryIconWebp();
      if (catIcon == null || catIcon.trim().isEmpty())
        catIcon = category.getCategoryIcon();

      // The bag drawable is set both as the placeholder and as the error image for the row icon.
      ImageSetterPojo isp = new ImageSetterPojo();
      isp.view = ivIcon;
      isp.placeholder = R.drawable.icon_bag;
      isp.errorResId = R.drawable.icon_bag;

      MyApplication.imageLoader.fetchImage(catIcon, isp);

      TextView txtDescription = (TextView) view.findViewById(R.id.txtPartnerCategory);
      txtDescription.setText(category.getCategory());

      // Rows with a sub-category list show minus when expanded and plus when collapsed; rows
      // without one show a forward arrow and open details instead.
      if (category.getMerchantSubCategoryList() != null) {
        ivExpandableIcon.setImageResource(isExpanded ? R.drawable.ic_minus_grey : R.drawable.ic_plus_grey);
      } else {
        ivExpandableIcon.setImageResource(R.drawable.ic_menu_next);
      }

      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          new StringBuilder("getGroupView onclick: ").append(category.getCategory());
          // parent is the list this row belongs to, so expanding and collapsing go through it.
          ExpandableListView elv = (ExpandableListView)parent;

          if (category.getMerchantSubCategoryList() != null) {

            new StringBuilder("ChildCount: ").append(category.getMerchantSubCategoryList().size());

            // A click on an expanded group collapses it. A click on a collapsed group expands that
            // group and moves selectedGroup to it, without collapsing the previous one.
            if (elv.isGroupExpanded(groupPosition)) {
              /**
               * EXPAND/COLLAPSE section
               */
              elv.collapseGroup(groupPosition);
              // selectedGroup is cleared only when the group it points at is collapsed; collapsing
              // any other expanded group leaves it unchanged.
              if (selectedGroup == groupPosition)
                selectedGroup = -1;

              ivExpandableIcon.setImageResource(R.drawable.ic_plus_grey);
            } else {
              elv.expandGroup(groupPosition);
              selectedGroup = groupPosition;

              ivExpandableIcon.setImageResource(R.drawable.ic_minus_grey);
            }
          }
          else {
            /**
             * GO TO PartnerClubDetailsActivity section
             */

            final Intent intent = new Intent(context.getApplicationContext(), PartnerClubDetailsActivity.class);
            // The category id is passed as it stands, without the sub-category suffix that child
            // rows add.
            intent.putExtra("category", category.getCategoryId());
            intent.putExtra("categorytitle", category.getCategory());
            context.startActivity(intent);
          }
        }
      });

      return view;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Child taps are handled by the click listener set on each row in getChildView.
      return false;
    }
  }

  @Override
  public void startWait() {
    int value = waitCount.incrementAndGet();
    if (value == 1)
      showWait(true);
  }

  @Override
  public void stopWait() {
    int value = waitCount.decrementAndGet();
    if (value == 0)
      showWait(false);
  }

  @Override
  public void showWait(boolean wait) {
    // Showing locks the activity's orientation and hiding resets it. The bar calls are skipped
    // when progressBar is null.
    if (wait) {
      UiUtils.lockOrientation(getActivity());

      if (progressBar != null) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.progressiveStart();
      }

    } else {
      if (progressBar != null) {
        progressBar.progressiveStop();
        progressBar.setVisibility(View.INVISIBLE);
      }

      UiUtils.resetOrientation(getActivity());
    }
  }

  @Override
  public void onDestroy() {
    // A running load would reset orientation itself in onNext or onError. Unsubscribing below
    // stops that callback, so the reset is done here first.
    if (loadSubscription != null && !loadSubscription.isUnsubscribed())
      UiUtils.resetOrientation(getActivity());
    subscriptions.unsubscribe();

    super.onDestroy();
  }
}
