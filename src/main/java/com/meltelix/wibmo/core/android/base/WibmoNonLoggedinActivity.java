/*
 * Base for the screens shown before login: it resolves the current program and theme, wraps each
 * screen's layout in a shared drawer layout with a toolbar, and manages the busy indicator and a
 * custom action bar. A subclass is expected to call doOnCreatePreChecks before setContentView,
 * because Activity.setTheme only affects views inflated after it. It then calls
 * doOnCreatePostChecks, and after that initCustomActionBar or initActionBar, both of which need
 * the toolbar that setContentView installs. startWait and stopWait keep a shared count so nested
 * waits show one indicator. showWait picks between the smooth progress bars in the layout and a
 * progress dialog.
 */
package com.meltelix.wibmo.core.android.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.wallet.navdrawer.OptionsMenuHelper;
import com.google.android.gms.analytics.Tracker;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.concurrent.atomic.AtomicInteger;

import rx.subscriptions.CompositeSubscription;

public abstract class WibmoNonLoggedinActivity extends AppCompatActivity implements WaitView {

	private static final String TAG = "WibmoNonLoggedin";
    /**
     * Inflated by setupCustomActionBar from custom_actionbar; titleText, subTitleText and
     * rightIcon are looked up inside it, so they stay null until initCustomActionBar runs.
     */
    protected View mCustomActionBar;

    /** the base layout that holds big back ground image with menu drawer,  */
    protected DrawerLayout mDrawerLayout;
	
    public AppCompatActivity activity;
	public FrameLayout activityContainer;
	/**
	 * Can be null when the resolved id matches no program or resolves to null; setNavigateIcon has
	 * a separate branch for that case.
	 */
	public WibmoProgram wibmoProgram;
    public String programId;
	private ProgressDialog dialog;
	/**
	 * Recomputed in setContentView and forced to true by showWait whenever the layout has neither
	 * smooth progress bar.
	 */
	public boolean useDialogForWait;
	/**
	 * Subclasses must change these before doOnCreatePreChecks (setTheme) or doOnCreatePostChecks
	 * (animateContent) for them to take effect.
	 */
	public boolean animateContent = true;
	public boolean setTheme = true;
    public boolean programIconInActionbar = true;
    protected boolean wibmoIconInActionbar = true;
    protected TextView titleText;
    protected TextView subTitleText;
    protected ImageView rightIcon;
    /**
     * Drawable id chosen by setNavigateIcon for the home-as-up indicator; the value bank_icon_only
     * means the indicator is turned off.
     */
    protected int iconNav;
	public SmoothProgressBar smoothProgressBar;
	public SmoothProgressBar smoothprogressbarParent;
	protected ProgressBar progressbarParent;
	/**
	 * When false, setNavigateIcon still sets the image but then hides the right icon.
	 */
	public boolean rightIconVisibility = true;
	/**
	 * Unsubscribed in onDestroy; subscriptions added here live only as long as the activity.
	 */
	public CompositeSubscription compositeSubscription = new CompositeSubscription();
    public Tracker tracker;

    /**
     * Runs before setContentView so the theme style applies to the inflated views;
     * applyActivityTheme may also start a new task when the theme changed since the last call.
     */
    protected void doOnCreatePreChecks() {
		activity = this;
        // Assumes the application class is MyApplication; any other Application subclass throws
        // ClassCastException here.
        tracker = ((MyApplication)getApplication()).getTracker();
		if (setTheme) {
			ThemeHelper.applyActivityTheme(this);
		}

        // The id comes from build config, then the session, then the default or single program, in
        // the order resolveProgramId tries them.
        programId = BankLogoHelper.resolveProgramId(this);
    
		wibmoProgram = UserSession.getProgramById(programId);
	}

	/**
	 * Every subclass layout goes inside the activity_content frame of the shared base layout
	 * instead of being set directly.
	 */
	@Override
	public void setContentView(int layoutResId) {
		try {
            // mDrawerLayout
            mDrawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_pre_login_base, null);

            // set up the activity's sub-layout in drawer's middle container
            activityContainer = (FrameLayout) mDrawerLayout
                    .findViewById(R.id.activity_content);
            // attachToRoot true adds the subclass views into the container right away, so they can
            // be found with findViewById once the base layout is installed.
            getLayoutInflater().inflate(layoutResId, activityContainer, true);
            super.setContentView(mDrawerLayout);

			smoothprogressbarParent = (SmoothProgressBar)findViewById(R.id.smoothprogressbarParent);
			smoothProgressBar = (SmoothProgressBar)findViewById(com.telrovan.R.id.smoothprogressbar);

			// The dialog is used only when the layout has neither smooth bar; either one being
			// present selects the in-layout bar.
			if(smoothprogressbarParent==null && smoothProgressBar==null){
				useDialogForWait = true;
			}else {
				useDialogForWait= false;
			}
			progressbarParent = (ProgressBar)findViewById(R.id.progressbarParent);

            final Toolbar toolbarParent = (Toolbar)findViewById(R.id.toolbar);
            // Must happen here, because the action bar helpers below return early when
            // getSupportActionBar is null.
            setSupportActionBar(toolbarParent);

		} catch (InflateException e) {
            Bugsnag.notify(e);
			finish();
		}
	}
	
	public void doOnCreatePostChecks() {
        // Looked up again here, in case the subclass changed the layout after setContentView.
        smoothProgressBar = (SmoothProgressBar)findViewById(com.telrovan.R.id.smoothprogressbar);

		ViewGroup contentFrame = (ViewGroup) findViewById(android.R.id.content);
		
		if (animateContent) {
			Animation slideHome = AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left); 
			contentFrame.startAnimation(slideHome);

		}
	}
	
	protected void doHouseKeeping() {		
	}
	
	
	/**
	 * Releases the Rx subscriptions and any wait dialog before the window goes away.
	 */
	@Override
	protected void onDestroy() {
        if (this.compositeSubscription != null) {
            this.compositeSubscription.unsubscribe();
        }
        if (dialog != null && dialog.isShowing()) {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; that is ignored and the reference is cleared either way.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            dialog = null;
        }
        super.onDestroy();
    }
	
	/** Log lines of a screen, under one tag. */
	public static final class ScreenLog {
		private final String tag;

		ScreenLog(String tag) {
			this.tag = tag;
		}

		public void d(String msg) {
			Log.d(tag, msg);
		}

		/**
		 * This overload logs under the given tag and ignores the stored one.
		 */
		public void d(String tag, String msg) {
			Log.d(tag, msg);
		}

		public void e(String msg) {
			Log.e(tag, msg);
		}
	}

	/**
	 * The tag is the runtime subclass's simple name, so each screen logs under its own class name;
	 * internalLogger is the same object.
	 */
	protected final ScreenLog log = new ScreenLog(getClass().getSimpleName());
	protected final ScreenLog internalLogger = log;

	protected void logd(String msg) {
		log.d(msg);
	}

	protected void logd(String tag, String msg) {
		log.d(tag, msg);
	}

	protected void loge(String msg) {
		log.e(msg);
	}

	protected void Logger(String msg) {
		log.d(msg);
	}

	@Override
	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Number of startWait calls not yet matched by stopWait; all wait calls share it.
	 */
	private AtomicInteger waitCount = new AtomicInteger();
	@Override
	public void startWait() {
    	// Only the change from 0 to 1 shows the indicator. For example, two startWait calls
    	// followed by one stopWait leave the count at 1, and the indicator stays up.
    	if (waitCount.incrementAndGet() == 1) {
    		showWait(true);
    	}
	}
	
	@Override
	public void stopWait() {
		int count = waitCount.decrementAndGet();
		// More stops than starts pushes the count below zero. For example, a stopWait at 0 gives
		// -1, the indicator is hidden and the count is reset to 0, so the next startWait shows it
		// again.
		if (count <= 0) {
			showWait(false);
		}
		if (count < 0) {
			Log.wtf(TAG, "something not right.. check");
			waitCount.set(0);
		}
	}

	/**
	 * Determinate progress: any value other than 100 shows progressbarParent at that value and
	 * hides both smooth bars, and 100 hides it. It does nothing when the layout has no
	 * progressbarParent.
	 */
	public void showWait(int progress) {
		if(progressbarParent != null){
			if(progress!=100) {
				if (progressbarParent.getVisibility() != View.VISIBLE) {
					progressbarParent.setVisibility(View.VISIBLE);
				}
				progressbarParent.setProgress(progress);
				if (smoothProgressBar != null && smoothProgressBar.getVisibility() == View.VISIBLE) {
					smoothProgressBar.setVisibility(View.GONE);
				}
				if (smoothprogressbarParent != null && smoothprogressbarParent.getVisibility() == View.VISIBLE) {
					smoothprogressbarParent.setVisibility(View.GONE);
				}
			}else{
				progressbarParent.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void showWait(boolean show) {
		
		if(smoothprogressbarParent==null && smoothProgressBar==null){
			useDialogForWait = true;
		}
		
		if (show) {
			// Orientation stays locked from show until the hide branch calls resetOrientation.
			UiUtils.lockOrientation(this);
			if (useDialogForWait) {
				dialog = UiUtils.showProgressDialog(
						this, "",
						getString(R.string.label_progress_wait));
			} else {
				// When both bars exist, smoothProgressBar is preferred and the parent bar is kept
				// hidden.
				if (smoothProgressBar != null) {
					smoothProgressBar.setVisibility(View.VISIBLE);
					smoothProgressBar.progressiveStart();
					if (smoothprogressbarParent != null) {
						smoothprogressbarParent.setVisibility(View.GONE);
					}
				} else if(smoothprogressbarParent!=null) {
					smoothprogressbarParent.setVisibility(View.VISIBLE);
					smoothprogressbarParent.progressiveStart();
					if (smoothProgressBar != null) {
						smoothProgressBar.setVisibility(View.INVISIBLE);
					}
				}
			}

		} else {
			// The dialog is cleared first, and then whichever smooth bar is present is stopped, in
			// the same order of preference as in the show branch.
			if (dialog!=null && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch(IllegalArgumentException e) {
				}
				dialog = null;
			}


			if (smoothProgressBar != null) {
				smoothProgressBar.progressiveStop();
				smoothProgressBar.setVisibility(View.INVISIBLE);
				if (smoothprogressbarParent != null) {
					smoothprogressbarParent.setVisibility(View.GONE);
				}
			} else if(smoothprogressbarParent!=null) {
				smoothprogressbarParent.progressiveStop();
				smoothprogressbarParent.setVisibility(View.GONE);
				if (smoothProgressBar != null) {
					smoothProgressBar.setVisibility(View.INVISIBLE);
				}
			}

			UiUtils.resetOrientation(this);
		}
	}
	

	/**
	 * Needs setupCustomActionBar to have run, since titleText is null before that. A null title
	 * moves the activity's own title into the custom view and clears the activity title.
	 */
	public void setActionBarTitle(String title){

        if(title != null) {
            titleText.setText(title);
        }else
        {
            titleText.setText(getActivity().getTitle());
            getActivity().setTitle("");
        }
	}

    public void setActionBarSubTitle(String subTitle){

        if(subTitle != null) {
            subTitleText.setText(subTitle);
            subTitleText.setVisibility(View.VISIBLE);
        }else
        {
            subTitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Sets two separate icons. iconNav is the home-as-up indicator, and navIcon is the right icon.
     * With logo style "2", the program's up, ham or bank icon goes on the left and the default
     * icon stays on the right. With other styles, the default up, ham or action bar icon (the set
     * depends on the current theme) goes on the left and the bank icon on the right. The flags
     * programIconInActionbar and wibmoIconInActionbar swap either side to bank_icon_only.
     */
    private void setNavigateIcon(boolean isUp,boolean isHam) {
        int navIcon =  R.drawable.wibmo_aciton_bar_icon;
        if (this.wibmoProgram != null) {
            if (this.wibmoProgram.getLogoStyleId().equals("2")) {
                if (programIconInActionbar)
                {
                    if (isUp) {
                        iconNav = BankLogoHelper.getUpIcon(this, this.wibmoProgram);
                    } else if (isHam) {
                        iconNav = BankLogoHelper.getHamIcon(this, this.wibmoProgram);
                    } else {

                        iconNav = BankLogoHelper.getBankIcon(this, this.wibmoProgram);
                    }
                }else
                {
                    iconNav = R.drawable.bank_icon_only;
                }

                if (!wibmoIconInActionbar) {
                    navIcon = R.drawable.bank_icon_only;
                }
            } else {
                if (wibmoIconInActionbar)
                {
                    if (isUp) {
                        iconNav = "HDFC".equals(ThemeHelper.getCurrentTheme()) ? R.drawable.wibmo_up : R.drawable.wibmot_up;
                    } else if (isHam) {
                        iconNav = "HDFC".equals(ThemeHelper.getCurrentTheme()) ? R.drawable.wibmo_ham : R.drawable.wibmot_ham;
                    } else {
                        iconNav = "HDFC".equals(ThemeHelper.getCurrentTheme()) ? R.drawable.wibmo_aciton_bar_icon : R.drawable.wibmo_wname_action_bar_icon;
                    }
                }else
                {
                    iconNav = R.drawable.bank_icon_only;
                }

                if (programIconInActionbar) {
                    navIcon = BankLogoHelper.getBankIcon(this, this.wibmoProgram);
                } else {
                    navIcon = R.drawable.bank_icon_only;
                }
            }
        } else {
            // With no program, the BankLogoHelper calls resolve a program themselves from the
            // context.
            if (programIconInActionbar)
            {
                if (isUp) {
                    iconNav = BankLogoHelper.getUpIcon(this, this.wibmoProgram);
                } else if (isHam) {
                    iconNav = BankLogoHelper.getHamIcon(this, this.wibmoProgram);
                } else {
                    iconNav = BankLogoHelper.getBankIcon(this, this.wibmoProgram);
                }
            }else
            {
                iconNav = R.drawable.bank_icon_only;
            }

            if (!wibmoIconInActionbar) {
                navIcon = R.drawable.bank_icon_only;
            }
        }

        rightIcon.setImageResource(navIcon);

        if (getSupportActionBar() != null) {
            // bank_icon_only is treated as no indicator, so home-as-up is disabled instead of
            // showing that drawable.
            if(iconNav != R.drawable.bank_icon_only) {
                getSupportActionBar().setHomeAsUpIndicator(iconNav);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            else
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        if(!rightIconVisibility)
        {
            rightIcon.setVisibility(View.GONE);
        }
    }

    private void setupCustomActionBar() {
        mCustomActionBar =  LayoutInflater.from(this).inflate(
                R.layout.custom_actionbar, null);
        titleText = (TextView) mCustomActionBar.findViewById(R.id.title_text);
        subTitleText = (TextView) mCustomActionBar.findViewById(R.id.subtitle_text);
        rightIcon = (ImageView) mCustomActionBar.findViewById(R.id.rightIcon);
    }
    /**
     * The arguments reach setNavigateIcon in the other order, isUp first. The views must exist
     * before the icon and title are set.
     */
    public void initCustomActionBar(boolean isHam,boolean isUp) {

        // The views must exist before setNavigateIcon and setActionBarTitle use them, and the
        // toolbar must be set before the custom view is attached.
        setupCustomActionBar();
        setNavigateIcon(isUp, isHam);
        setActionBarTitle(null);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(mCustomActionBar, new ActionBar.LayoutParams(-1));
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            // After setCustomView the custom view's parent is the toolbar; zero insets let it span
            // the full width. This relies on that parent being a Toolbar.
            Toolbar parent = (Toolbar) mCustomActionBar.getParent();
            parent.setContentInsetsAbsolute(0, 0);
        }
    }


	public void initActionBar() {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            // Makes the action bar background transparent so the base layout's background image
            // shows through.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        }

    }
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Returning true keeps the menu shown after its icons are tinted.
    	OptionsMenuHelper.tintMenuIcons(this, menu);
        return true;
    }
}
