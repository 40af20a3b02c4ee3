/*
 * Shows a pull-to-refresh list of programs for the user to pick from. Each load refreshes the
 * program list and the secret questions on an io thread, then reads the list from UserSession on
 * the main thread. Ids named in a restricted-ids resource are dropped before the list is bound.
 * Tapping a row returns that program to the caller as RESULT_OK. Unless the caller passes
 * "skip_auto_select", a program resolved by BankLogoHelper is themed and opened after every load.
 * That program goes to registration options or pre-registration depending on whether its
 * registration is open.
 */
package com.meltelix.wibmo.core.android.reg;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;
import com.meltelix.wibmo.setting.SecretQuestionApi;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class SelectWibmoProgram extends WibmoNonLoggedinActivity {
    /**
     * Its refreshing state is driven by showWait and its gesture triggers loadPrograms.
     */
    private SwipeRefreshLayout refreshLayout = null;
    ListView listView = null;
    ProgramAdapter adapter = null;
    /**
     * callbackClass and dataUri are read in onCreate only when the intent has extras; dataUri
     * comes from the intent's data, not from the extras.
     */
    private Class callbackClass = null;
    private Bundle savedExtras = null;
    private Uri dataUri = null;
    TextView emptyView = null;
    /**
     * When false, a program resolved by BankLogoHelper is opened for registration automatically
     * after each load.
     */
    boolean skipAutoSelect = false;
    /**
     * Read from the "requestCode" extra, default 0; onActivityResult checks its own parameter of
     * the same name, not this field.
     */
    private int requestCode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_select_wibmoprogram);

        doOnCreatePostChecks();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            new StringBuilder("Intent extras: ").append(extras.keySet());
            // The default of false means auto-select runs unless the caller explicitly opts out.
            skipAutoSelect = extras.getBoolean("skip_auto_select", false);
        }

        initCustomActionBar(false, true);

        extras = getIntent().getExtras();
        if (extras != null) {
            new StringBuilder("Intent extras: ").append(extras.keySet());
            requestCode = extras.getInt("requestCode",0);
        }

        if (extras != null) {
            callbackClass = (Class) extras.getSerializable("callback");
            dataUri = getIntent().getData();
        }

        listView = (ListView)findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Shown when the session has no programs after a load, hidden otherwise.
        emptyView = (TextView) findViewById(R.id.norecord_text);
        refreshLayout.setColorSchemeResources(
                com.telrovan.R.color.logo_color_blue,
                com.telrovan.R.color.logo_color_green,
                com.telrovan.R.color.logo_color_orange);
        // A pull gesture reruns the full load, including the secret questions fetch and the
        // auto-select step.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPrograms();
            }
        });

        // A missing network only produces a toast; the load still runs, and its failure is
        // reported through handleError.
        if (!UiUtils.isNetworkAvailable(this)) {
            UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
        }

        loadPrograms();

        doHouseKeeping();
    }
    /**
     * Runs both remote refreshes in one background job and rebuilds the list from the session
     * afterwards. The emitted Boolean is always true and is ignored; the data comes from
     * UserSession. It may run again on each swipe refresh.
     */
    private void loadPrograms() {
        startWait();

        Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // Both calls share one try block, so if either throws, onError is delivered
                    // and the list and auto-select are left untouched.
                    WibmoApi.refreshProgramList(SelectWibmoProgram.this);

                    SecretQuestionApi.fetchSecretQuestions(SelectWibmoProgram.this);
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        })
        .subscribeOn(rx.schedulers.Schedulers.io())
        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {}

            @Override
            public void onError(Throwable e) {
                stopWait();
                UiUtils.handleError(SelectWibmoProgram.this, e);
            }

            @Override
            public void onNext(Boolean nothing) {
                stopWait();

                // The adapter is reset first so that an empty result binds null and clears any
                // previously shown rows.
                adapter = null;
                if (UserSession.getProgramList() != null && !UserSession.getProgramList().isEmpty()) {
                    emptyView.setVisibility(View.INVISIBLE);
                    // The session list is copied so that removals do not change it; the loop walks
                    // the session list while removing from the copy. For example, with programs
                    // P1, P2, P3 and a restricted id "P2", the rows shown are P1 and P3.
                    List<WibmoProgram> list1=new ArrayList<WibmoProgram>();
                    list1.addAll(UserSession.getProgramList());
                    new StringBuilder("list1: ").append(list1.size());

                    String [] selectedPrograms = getResources().getStringArray(R.array.reg_ristricted_program_ids);
                    if(selectedPrograms.length > 0) {
                        for (WibmoProgram w : UserSession.getProgramList()) {
                            for(int i = 0; i < selectedPrograms.length; i++) {
                                if(w.getProgramId().equals(selectedPrograms[i])) {
                                    list1.remove(w);
                                }
                            }
                        }
                    }

                    new StringBuilder("list2: ").append(list1.size());
                    adapter = new ProgramAdapter(SelectWibmoProgram.this, list1.toArray(new WibmoProgram[0]));
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                listView.setAdapter(adapter);
                // Auto-select needs both a resolved id and a matching session program. The theme
                // is applied first; then registration not open leads to RegOptionsActivity, and
                // open leads to RegisterPreActivity. Both are started without a result and this
                // screen stays open.
                if (!skipAutoSelect) {
                    String wpId = BankLogoHelper.resolveProgramId(SelectWibmoProgram.this);
                    WibmoProgram selProg = UserSession.getProgramById(wpId);
                    if(wpId != null && selProg != null) {
                        ThemeHelper.applyTheme(selProg.getThemeId());
                        if(!selProg.isRegistrationOpen()) {
                            Intent i = new Intent(SelectWibmoProgram.this, RegOptionsActivity.class);
                            i.putExtra("WibmoProgram", selProg);
                            startActivity(i);
                        } else {
                            Intent i = new Intent(SelectWibmoProgram.this, RegisterPreActivity.class);
                            i.putExtra("WibmoProgram", selProg);
                            startActivity(i);
                        }
                    }
                }
            }
        });
        if (s != null) {
            compositeSubscription.add(s);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for these two request codes are passed through unchanged to this screen's
        // caller, and the screen closes.
        if (requestCode==24671 || requestCode == 24672) {
            this.setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true so the home and close branches count as handled without further
        // checks.
        boolean handled = true;
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(SelectWibmoProgram.this, WelcomeActivityV2.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (item.getItemId() == R.id.menu_close) {
            // Closing returns RESULT_CANCELED with no data, unlike a row tap.
            setResult(RESULT_CANCELED);
            finish();
        }
        else {
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) { handled = super.onOptionsItemSelected(item); }
        }
        return handled;
    }

    /**
     * Keeps the swipe spinner in step with the base class's wait indicator before delegating to
     * it.
     */
    @Override
    public void showWait(boolean show) {
        if(show) {
            refreshLayout.setRefreshing(true);
        } else {
            refreshLayout.setRefreshing(false);
        }

        super.showWait(show);
    }

    /**
     * Keeps its own reference to the program array so getView can index it directly by position.
     */
    final class ProgramAdapter extends ArrayAdapter<WibmoProgram> {
        WibmoProgram[] programs = null;

        public ProgramAdapter(Context context, WibmoProgram[] objects) {
            super(context, R.layout.view_wibmo_program_row, objects);
            programs = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused; a new one is inflated only when none is supplied.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)SelectWibmoProgram.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_wibmo_program_row, null);
            }

            WibmoProgram program = programs[position];
            if (program != null) {
                TextView txt = (TextView) view.findViewById(com.facebook.R.id.title);
                txt.setText(program.getProgramName());

                txt = (TextView) view.findViewById(R.id.desc);
                txt.setText(program.getBankName());

                ImageView imgView = (ImageView) view.findViewById(R.id.main_img);
                // The bank icon is computed up front: it is set directly when the program has no
                // logo URL, or passed as fallbackResId to the image loader, with the launcher icon
                // as placeholder.
                int logoResId = BankLogoHelper.getBankIconForLogoId(program.getBankLogoId());

                if (program.getProgramLogo() != null) {
                    ImageSetterPojo imageSetterPojo = new ImageSetterPojo();
                    imageSetterPojo.view = imgView;
                    imageSetterPojo.placeholder = R.drawable.ic_launcher;
                    imageSetterPojo.fallbackResId = logoResId;

                    MyApplication.imageLoader.fetchImage(program.getProgramLogo(), imageSetterPojo);
                } else {
                    imgView.setImageResource(logoResId);
                }
            }
            // The tag is set even when the program is null, and the click handler reads the
            // program back from it.
            view.setTag(program);

            // A fresh listener is set on every bind, so a recycled row returns the program it
            // currently shows, under the "WibmoProgram" extra with RESULT_OK.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StringBuilder("onclick ").append(v.getTag());
                    WibmoProgram p = (WibmoProgram) v.getTag();
                    new StringBuilder("WibmoProgram ").append(p.getProgramId());
                    Intent i = new Intent();

                    i.putExtra("WibmoProgram", p);
                    setResult(RESULT_OK, i);
                    finish();
                }
            });
            return view;
        }
    }
}
