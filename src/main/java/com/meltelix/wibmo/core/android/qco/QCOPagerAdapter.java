/*
 * Builds the checkout pager's pages from the sections a QCOCheckoutReq asks for, and pre-fills the
 * shared QCOCheckoutRes with default choices. setCheckoutReq must come first: it rewrites pageTags
 * and pageCount from requiredData. checkoutRes must then be assigned directly. After that,
 * buildFragments creates one fragment per tag, all sharing the same request and response objects,
 * and getItem serves them by position. Because pageTags is static, setting a request on one
 * adapter changes the tags every instance sees.
 */
package com.meltelix.wibmo.core.android.qco;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class QCOPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	protected static String[] pageTags = new String[] { "w.ds.pay", "w.ds.pi", "w.ds.dob", "w.ds.mob", "w.ds.add_billing", "w.ds.add_shipping"};

	protected static final int[] pageIcons = new int[] { R.drawable.perm_group_billing_address, R.drawable.perm_group_dob, R.drawable.perm_group_mobile, R.drawable.perm_group_pay, R.drawable.perm_group_pi, R.drawable.perm_group_shipping_address, R.drawable.perm_group_tac };

	List<QCOBaseFragment> fragments = new ArrayList<QCOBaseFragment>();
	private Map<String, QCOBaseFragment> fragmentsByTag = new HashMap<String, QCOBaseFragment>();
	/**
	 * This holds the length of pageTags when the adapter is created, until setCheckoutReq replaces
	 * it.
	 */
	private int pageCount = pageTags.length;
	private Map<String, String> requestData = null;

	private QCOCheckoutReq checkoutReq;
	QCOCheckoutRes checkoutRes;
	
	public QCOPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	

	/**
	 * Needs checkoutReq, with requiredData and userData, and checkoutRes to be set; if they are
	 * not, it throws on the first requiredData read after the loop.
	 */
	public final void buildFragments() {
		fragments = new ArrayList<QCOBaseFragment>();
		fragmentsByTag = new HashMap<String, QCOBaseFragment>();
		QCOBaseFragment fragment;
		
		// i is always below pageTags.length, so the modulo here and in the put just yields i.
		for (int i = 0, pageTagsSize = pageTags.length; i < pageTagsSize; i++) {
			
			QCOCheckoutReq req = checkoutReq;
			final QCOCheckoutRes res = checkoutRes;
			final String tag = pageTags[i % pageTags.length];
			
			if (tag.equals("w.ds.pi")) {
				fragment = new QCOPersonalInfoFragment();
				fragment.checkoutReq = req;
				fragment.checkoutRes = res;
			} else if (tag.equals("w.ds.pay")) {
				fragment = new QCOPaymentInfoFragment();
				fragment.checkoutReq = req;
				fragment.checkoutRes = res;
			} else if (tag.equals("w.ds.dob")) {
				fragment = new QCODobInfoFragment();
				fragment.checkoutReq = req;
				fragment.checkoutRes = res;				
			}  else if (tag.equals("w.ds.mob")) {
				fragment = new QCOMobileInfoFragment();				
				fragment.checkoutReq = req;
				fragment.checkoutRes = res;				
			}  else if (tag.equals("w.ds.add_billing")) {
				fragment = new QCOBillingInfoFragment();				
				fragment.checkoutReq = req;
				fragment.checkoutRes = res;				
			}  else if (tag.equals("w.ds.add_shipping")) {
				fragment = new QCOShippingInfoFragment();				
				fragment.checkoutReq = req;
				fragment.checkoutRes = res;				
			}  else {
				fragment = new QCOPaymentInfoFragment();
				fragment.checkoutReq = req;
				fragment.checkoutRes = res;		
			}			
			
			fragments.add(fragment);
			fragmentsByTag.put(pageTags[i % pageTags.length], fragment);
		}

		// Pre-select the first entry of each requested ("M" mandatory / "O" optional) section
		final String addrBillValue = checkoutReq.requiredData.get("w.ds.add_billing");
		// A missing key or a value other than M or O leaves the flag and the selection untouched.
		// submitCheckout sends these flags as billAddressCheck (billingFlag), shipAddressCheck
		// (emailFlag), dobCheck (dobFlag), mobCheck (phoneFlag) and piCheck (shippingFlag); no pay
		// flag is set here.
		if ("M".equals(addrBillValue) || "O".equals(addrBillValue)) {
			checkoutRes.billingFlag = "1";	
			List<QCOAddrData> addrLst = checkoutReq.userData.billingAddressList;
			if ((addrLst != null) && (!addrLst.isEmpty())) {
				// Index 0 is the preferred address when there is one, because QCOUserData.fromJson
				// inserts preferred entries at the front.
				checkoutRes.billingAddressId = addrLst.get(0).id;
			}			
		}
		
		final String addrShipValue = checkoutReq.requiredData.get("w.ds.add_shipping");
		if ("M".equals(addrShipValue) || "O".equals(addrShipValue)){
			checkoutRes.emailFlag = "1";
			List<QCOAddrData> addrLst = checkoutReq.userData.shippingAddressList;
			if ((addrLst != null) && (!addrLst.isEmpty())) {
				checkoutRes.cardId = addrLst.get(0).id;
			}			
		}
		
		final String dobValue = checkoutReq.requiredData.get("w.ds.dob");
		if ("M".equals(dobValue) || "O".equals(dobValue)) {
			checkoutRes.dobFlag = "1";		
		}

		final String mobValue = checkoutReq.requiredData.get("w.ds.mob");
		if ("M".equals(mobValue) || "O".equals(mobValue)) {
			checkoutRes.phoneFlag = "1";	
			List<QCOMobileData> mobileLst = checkoutReq.userData.mobileList;
			if ((mobileLst != null) && (!mobileLst.isEmpty())) {
				checkoutRes.message = mobileLst.get(0).mobileNumber;
			}				
		}
		
		final String piValue = checkoutReq.requiredData.get("w.ds.pi");
		if ("M".equals(piValue) || "O".equals(piValue)) {
			checkoutRes.shippingFlag = "1";		
			// personalInformation is dereferenced without a check, so it must be non-null whenever
			// pi is requested.
			List<QCOEmailData> emailLst = checkoutReq.userData.personalInformation.emails;
			if ((emailLst != null) && (!emailLst.isEmpty())) {
				checkoutRes.status = emailLst.get(0).emailId;
			}
		}
	}

	@Override
	public final Fragment getItem(final int position) {
		// Returns null for a position whose tag has no fragment, which happens if setCheckoutReq
		// changes the tags after buildFragments without a rebuild.
		return fragmentsByTag.get(pageTags[position % pageTags.length]);
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		return pageTags[position % pageTags.length];
	}

	@Override
	public int getIconResId(final int position) {
		int icon = R.drawable.perm_group_tac ;
		// Unlike the other lookups, this indexes pageTags without a modulo, so position must be
		// below its length. Any tag with no matching branch, including w.ds.tac whose branch is
		// empty, keeps perm_group_tac.
		final String tag = pageTags[position];
		if (tag.equals("w.ds.pay")) { 
			icon = R.drawable.perm_group_pay; 
		} else if (tag.equals("w.ds.pi")) { 
			icon = R.drawable.perm_group_pi; 
		} else if (tag.equals("w.ds.dob")) { 
			icon = R.drawable.perm_group_dob; 
		} else if (tag.equals("w.ds.mob")) { 
			icon = R.drawable.perm_group_mobile; 
		} else if (tag.equals("w.ds.add_billing")) { 
			icon = R.drawable.perm_group_billing_address; 
		} else if (tag.equals("w.ds.add_shipping")) { 
			icon = R.drawable.perm_group_shipping_address; 
		} else if (tag.equals("w.ds.tac")) 
			
		{ }
		return icon;
	}
	
	/**
	 * Only the six known sections survive, in the fixed order pay, pi, dob, mob, add_billing,
	 * add_shipping, whatever order requiredData has. cid, toc and any other key are dropped. For
	 * example, keys {w.ds.mob, w.ds.toc, w.ds.pay} give pageTags [w.ds.pay, w.ds.mob] and
	 * pageCount 2.
	 */
	public void setCheckoutReq(final QCOCheckoutReq checkoutReq) {
		this.checkoutReq = checkoutReq;
		
		this.requestData = checkoutReq.requiredData;
		
		Set<String> keys = new TreeSet<String>();
		keys.addAll(requestData.keySet());
		
		keys.remove("w.ds.cid");
		keys.remove("w.ds.toc");
		
		List<String> newKeys = new ArrayList<String>();
		
		// Keep only the supported sections, in a fixed display order
		if (keys.contains("w.ds.pay")) {
			newKeys.add("w.ds.pay");
		}
		
		if (keys.contains("w.ds.pi")) {
			newKeys.add("w.ds.pi");
		}		

		if (keys.contains("w.ds.dob")) {
			newKeys.add("w.ds.dob");
		}
		
		if (keys.contains("w.ds.mob")) {
			newKeys.add("w.ds.mob");
		}
		
		if (keys.contains("w.ds.add_billing")) {
			newKeys.add("w.ds.add_billing");
		}
		
		if (keys.contains("w.ds.add_shipping")) {
			newKeys.add("w.ds.add_shipping");
		}
		
		pageTags = newKeys.toArray(new String[
		                                      				] {});
		pageCount = newKeys.size();		
	}
}
