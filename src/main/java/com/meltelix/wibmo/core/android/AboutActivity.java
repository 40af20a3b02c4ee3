/*
 * Builds the About screen and its options menu. On create it shows the app version, a mode label
 * for any non-"Prod" build, one of two logos picked by a boolean resource, and footer logos that
 * open a fixed URL or the program's bank URL. The menu finishes the screen, clears the disk cache,
 * opens an open-source licenses dialog built from License rows, or starts the Kiask about screen.
 * onPrepareOptionsMenu shows that last item only when both a resource flag and a remote flag are
 * on.
 */
package com.meltelix.wibmo.core.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.FileUtils;
import com.meltelix.wibmo.core.android.util.RootDetector;
import com.meltelix.wibmo.core.android.util.UiHelper;
import com.meltelix.wibmo.core.DiskCacheUtils;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.hdfc.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telrovan.activity.AboutTelroVanActivity;

import java.util.ArrayList;

public class AboutActivity extends WibmoNonLoggedinActivity {

	private View aboutLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_about);

		doOnCreatePostChecks();
		// The boolean resource decides which of the two logo views below is visible.
		boolean show_bank_logo = getResources().getBoolean(R.bool.enable_bank_logo_about_page);

		TextView version = (TextView) findViewById(R.id.fl_main_version);
		String versionStr = ServiceApiClient.getAppVersionName(getApplicationContext()); 
		int iver = ServiceApiClient.getAppVersionCode(getApplicationContext());
		version.setText(versionStr);

		aboutLayout = (View) findViewById(R.id.about_layout);
		TextView tv_main_name= (TextView)findViewById(R.id.fl_main_name);

		tv_main_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		TextView modeView = (TextView) findViewById(R.id.fl_main_mode);
		String mode = getString(R.string.product_mode);
		// The comparison is exact and case-sensitive: a mode of "UAT" is shown through the
		// label_mode format, while "Prod" gets a single space rather than an empty string.
		if(!mode.equals("Prod")) {
			modeView.setText(String.format(getString(R.string.label_mode), mode));
		} else {
			modeView.setText(" ");
		}

		ImageView logoView = (ImageView) findViewById(R.id.fl_main_logo);
		ImageView logoView2 = (ImageView) findViewById(R.id.fl_main_logo_bank);
		// INVISIBLE rather than GONE keeps both logos taking space, so the layout does not shift
		// whichever one shows.
		if (show_bank_logo) {
			logoView.setVisibility(View.INVISIBLE);
			logoView2.setVisibility(View.VISIBLE);
		} else {
			logoView.setVisibility(View.VISIBLE);
			logoView2.setVisibility(View.INVISIBLE);
		}
		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentResolver contentResolver = getContentResolver();
				// When the secure setting is absent, the default 65536 is returned, so a missing
				// setting falls into the first branch.
				long passwordType = Settings.Secure.getLong(contentResolver, "lockscreen.password_type", 65536L);

				if (passwordType == 65536L) {
					int lockPatternEnable = Settings.Secure.getInt(
							contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED, 0);

					if(lockPatternEnable == 1) {
					} else {
					}
				} else if(passwordType == 32768L) {
					String data_path = Environment.getDataDirectory().getAbsolutePath();
					String patt_file_loc = data_path + "/system/gesture.key";
					String pwd_file_loc = data_path + "/system/password.key";

					if(FileUtils.isNonEmptyFile(patt_file_loc)) {
					} else if(FileUtils.isNonEmptyFile(pwd_file_loc)) {
					}

				}

			}
		});

		ImageView poweredBy = (ImageView) findViewById(R.id.poweredby_logo);
		poweredBy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browser = new Intent(
						Intent.ACTION_VIEW, 
						Uri.parse(getString(R.string.url_poweredby)));
				startActivity(browser);
			}
		});

		ImageView pciLogo = (ImageView) findViewById(R.id.pci_logo);
		pciLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bank link opens only when a program is loaded and has a URL; otherwise the
				// tap does nothing.
				if(wibmoProgram != null && wibmoProgram.getBankURL() != null) {
					Intent browser = new Intent(
							Intent.ACTION_VIEW, 
							Uri.parse(wibmoProgram.getBankURL()));
					startActivity(browser);
				}
			}
		});
		BankLogoHelper.setFooterLogo(this, pciLogo, null);

		initCustomActionBar(false, true);
		// The title resource is a format string filled with the program name; with no program the
		// action bar keeps its default title.
		if(wibmoProgram != null) {
			String title = getString(R.string.title_activity_about);
			title = String.format(title, wibmoProgram.getProgramName());
			setActionBarTitle(title);
		}

		doHouseKeeping();

		// && binds tighter than ||, so the null check guards only the test-keys lookup. The root
		// detector calls run only when that first test is false.
		boolean val = android.os.Build.TAGS != null && 
				android.os.Build.TAGS.contains("test-keys") || RootDetector.hasRootIndicators() || RootDetector.hasRootAccess();
		StringBuilder rootedString = new StringBuilder("Is Rooted: ").append(val);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_about_wallet, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		// Home finishes at once. Every other item goes to CoreHelper first, and only items it
		// leaves unhandled reach the local ids below.
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = CoreHelper.handleMenuItem(item, this);
			// For the close, cache, licenses and Kiask ids, handled keeps the false that
			// CoreHelper returned; only the fallback branch changes it.
			if (!handled) {
				int id = item.getItemId();
				if (id == R.id.menu_close) {
					finish();
				} else if (id == R.id.menu_clear_cache) {
					DiskCacheUtils.clearAllDiskCacheFiles(this);
				} else if (id == R.id.menu_licenses) {
					// The list is final because the click listener captures it, and list positions
					// map to entries in the order they are added here.
					final ArrayList<License> ls=new ArrayList<License>();

					License lic=new License(
							"ActionBarSherlock", 
							"http://actionbarsherlock.com/", 
							"https://github.com/JakeWharton/ActionBarSherlock/blob/master/LICENSE.txt");
					ls.add(lic);

					lic=new License(
							"Android-ViewPagerIndicator", 
							"http://viewpagerindicator.com/", "http://www.apache.org/licenses/LICENSE-2.0");
					ls.add(lic);

					GoogleApiAvailability av = GoogleApiAvailability.getInstance();
					// The Play Services entry carries the license text returned by
					// GoogleApiAvailability instead of a URL, so tapping it goes to the alert
					// branch.
					lic=new License("Google Play Services","Legal Notice", av.getOpenSourceSoftwareLicenseInfo(this));
					ls.add(lic);

					lic=new License("OkHttp","http://square.github.io/okhttp/","https://github.com/square/okhttp/blob/master/LICENSE.txt");
					ls.add(lic);

					lic=new License("Picasso","http://square.github.io/picasso/","https://github.com/square/picasso/blob/master/LICENSE.txt");
					ls.add(lic);

					final Dialog dialog = new Dialog(this);
					dialog.setContentView(R.layout.dialog_layout_licenses);
					dialog.setTitle(getString(R.string.label_open_source_licences));
					// Apply single item adapter to list view
					ListView lv = (ListView) dialog.findViewById(R.id.list);
					// ArrayAdapter fills the singleItem TextView of each row from
					// License.toString().
					ArrayAdapter<License> licenseAdapter = new ArrayAdapter<License>(this,
							R.layout.dialog_layout_licenses_row,
							R.id.singleItem,
							ls
							);

					lv.setAdapter(licenseAdapter);

					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long rowId) {

							License obj=ls.get(position);

							StringBuilder log=new StringBuilder("Got: ").append(obj.name);

							// A null text makes the tap do nothing. Text starting with "http" (for
							// example the OkHttp license URL) opens a browser, and any other text,
							// such as the Play Services notice, is shown in an alert.
							if (obj.licenseText != null) {
								if (obj.licenseText.startsWith("http")) {
									Intent internetbrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.licenseText));
									startActivity(internetbrowser);

								} else {
									// Plain legal text, shown in an alert
									AlertDialog.Builder ab=new AlertDialog.Builder(AboutActivity.this);
									ab.setTitle(getString(R.string.label_legal_notices));
									ab.setMessage(obj.licenseText);

									ab.show();
								}
							}

						}
					});

					Button closeBtn = (Button) dialog.findViewById(R.id.closeBtn);
					closeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dismissal runs only while the dialog is showing, and an
							// IllegalArgumentException from dismiss is caught so the button cannot
							// crash the screen.
							if (dialog != null) {
								if (dialog.isShowing()) {
									try {
										dialog.dismiss();
									} catch (IllegalArgumentException e) {
										StringBuilder error=new StringBuilder("Error: ").append(e);
									}
								}
							}
						}
					});

					// A failure to show the dialog is reported to Bugsnag instead of being thrown
					// out of the menu handler.
					try {
						dialog.show();
					} catch (Throwable th) {
						StringBuilder error=new StringBuilder("Error: ").append(th);
						Bugsnag.notify(th);
					}
				} else if (id == R.id.menu_kiaskabout) {
					// The Kiask theme is applied before the about activity is started.
					UiHelper.applyKiaskTheme(activity);
					Intent aboutActivityIntent = new Intent(activity, AboutTelroVanActivity.class);
					activity.startActivity(aboutActivityIntent);
				} else {
					// Ids not matched here fall back to the superclass, whose result becomes the
					// return value.
					handled = super.onOptionsItemSelected(item);
				}
			}
		}
		return handled;
	}

	/**
	 * One row in the licenses dialog. It holds a display name, a project URL or label, and either
	 * a license URL or plain license text.
	 */
	final class License {

		public String name;

		public String url;

		public String licenseText;

		License(String name, String url, String licenseText) {
			this.name = name;
			this.url = url;
			this.licenseText = licenseText;
		}

		@Override
		public final String toString() {
			return name + "\n" + " " + "\n" + url;
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The item is visible only when both the resource flag and RemoteConfigFlags are true; for
		// example, a true resource with the remote flag off hides it. This runs each time the menu
		// is prepared, so a change in the remote flag shows up on the next preparation.
		boolean aboutKiask = getApplicationContext().getResources().getBoolean(R.bool.about_kiask);
		boolean enabled = RemoteConfigFlags.isKiaskEnabled();
		if (enabled && aboutKiask) {
			menu.findItem(R.id.menu_kiaskabout).setVisible(true);
		} else {
			menu.findItem(R.id.menu_kiaskabout).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
