/*
 * Supplies grid cells for a list of merchant categories, each showing the category name and an
 * icon fetched by the application's shared image loader. A cell is inflated only when no recycled
 * view is offered, sized to full width and 120 dp high, and keeps its child views in a holder
 * stored as its tag. Every getView call then only rebinds the text and the image for the requested
 * position, and getCount reads the size of the list handed to the constructor.
 */
package com.meltelix.wibmo.wallet.other.club;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.pojo.MerchantCategory;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import java.util.List;

final class MerchantCategoryAdapter extends BaseAdapter {

	private Context context;
	private List<MerchantCategory> categories;

	public MerchantCategoryAdapter(Context context,
				       List<MerchantCategory> categoryList) {

		this.context = context;
		this.categories = categoryList;

	}

	@Override
	public final int getCount() {
		return categories.size();
	}

	@Override
	public final Object getItem(final int position) {
		return null;
	}

	@Override
	public final long getItemId(final int position) {
		return 0;
	}

	@Override
	public final View getView(final int position, final View convertView,
			final ViewGroup parent) {

		// This holder is only used for a newly inflated view; a recycled view replaces it with the
		// one saved in its tag.
		ViewHolder holder = new ViewHolder();
                View v = convertView;
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The position must be within the list's range, since get is called before any view work.
		MerchantCategory merchantCategory = categories.get(position);

		if (v == null) {

			// The cell is inflated with no parent, so the layout root's own layout params are not
			// applied and the explicit params set below are what size the cell.
			v = layoutInflater.inflate(R.layout.view_grid_partnerclubv3,
							null);

			holder.image = (ImageView) v
					.findViewById(R.id.imgPartnersClubTitle);
			holder.title = (TextView) v
					.findViewById(R.id.txtPartnersClubTitle);

        	v.setLayoutParams(new AbsListView.LayoutParams(
                   AbsListView.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(context, 120)));

			// Saving the holder in the tag lets recycled views skip the findViewById lookups.
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Bind on every call so recycled views show the current category
		holder.title.setText(merchantCategory.getCategory());

		ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
		imageSetterPojo.view = holder.image;
		imageSetterPojo.placeholder = R.drawable.icon_bag;
		imageSetterPojo.errorResId = R.drawable.icon_bag;

		// The fetch is issued on every bind, so a recycled ImageView is pointed at the current
		// category's icon; the bag drawable covers both the loading and the failed case.
		MyApplication.imageLoader.fetchImage(merchantCategory.getCategoryIconWebp(),imageSetterPojo);

		return v;
	}
	private static final class ViewHolder {
		ImageView image;
		TextView title;
	}
}
