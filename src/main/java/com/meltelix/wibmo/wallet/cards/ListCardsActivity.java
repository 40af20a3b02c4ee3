/*
 * Shows the user's saved cards, lets them make one card the default payment card or clear that
 * default, delete any card that is not the default, or open the add-card screen, and returns the
 * list to the caller. The list comes either from an intent extra or from a background fetch that
 * also loads the user preferences. bindCardList copies the shared cards field into the cardItems
 * array that the row adapter reads by position. Every change goes through reloadCards, which sets
 * hasChanged. On exit, hasChanged decides whether the caller gets RESULT_OK with the list or
 * RESULT_CANCELED.
 */
package com.meltelix.wibmo.wallet.cards;

import rx.schedulers.Schedulers;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.UserPreferenceService2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ListCardsActivity extends WibmoLoggedinNonTopLevelActivity {

    private View headerView = null;

    /**
     * Null until the intent extra or a fetch fills it; the background fetch replaces it wholesale,
     * and it is sent back under the QCOCardDataList key when hasChanged is true.
     */
    private List<QCOCardData> cards;
    private TextView noCardText;

    /**
     * Only the defaultPaymentCard entry is read here: it holds the cardId of the default card, or
     * the string "0" after the default is cleared. loadCards replaces the map, and the
     * default-toggle tasks change it in place before saving it.
     */
    Map<String, String> cardSettings = new HashMap<String, String>();

    /**
     * Array snapshot of cards that CardListAdapter indexes directly, so it must always be rebuilt
     * together with the adapter, as bindCardList does.
     */
    private QCOCardData[] cardItems = null;
    private ListView listView = null;
    private CardListAdapter cardAdapter = null;

    /**
     * Set only by reloadCards and by a successful add, and never reset, so once true every later
     * exit returns RESULT_OK with the current list.
     */
    private boolean hasChanged = false;


    public ListCardsActivity()
    {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        doOnCreatePreChecks();

        new StringBuilder("getTheme: ").append(ThemeHelper.getCurrentTheme());
        new StringBuilder("isChanged ").append(ThemeHelper.isThemeChanged());

        setContentView(R.layout.activity_list_cards);

        doOnCreatePostChecks();

        // custom top bar
        initCustomActionBar(false, true);

        // find the content views
        noCardText = (TextView) findViewById(R.id.nocard_text);
        listView = (ListView) findViewById(R.id.cardListView);

        // A list passed in by the caller is shown without a fetch. With no list, reloadCards
        // fetches it and also sets hasChanged, so the caller then gets the fetched list back on
        // exit even if the user changes nothing.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            cards = (List<QCOCardData>) bundle.getSerializable("QCOCardDataList");
        }

        if (cards == null) {
            reloadCards();
        }
        else {
            bindCardList();
        }

        doHouseKeeping();
    }

    /**
     * Marks the result as changed before fetching, so after a default change, a delete or an
     * initial fetch the caller receives the fresh list instead of a cancel.
     */
    final void reloadCards() {
        hasChanged = true;
        loadCards();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_add_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        new StringBuilder("onOptionsItemSelected: ").append(item.getItemId());

        // Home and close follow the same result rule as the back button: the list goes back only
        // when hasChanged is set, otherwise the result is RESULT_CANCELED with no data.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.menu_close) {
            // set result
            Intent returnIntent = new Intent();

            if (hasChanged == true) {
                // Uses the same QCOCardDataList key that onCreate reads its input from.
                returnIntent.putExtra("QCOCardDataList", (ArrayList) cards);
                setResult(Activity.RESULT_OK, returnIntent);
            }
            else {
                setResult(Activity.RESULT_CANCELED);
            }
            // close this activity
            finish();
        }
        else if (item.getItemId() == R.id.menu_new) {
            Intent intentNewCard = new Intent(this, AddCardActivity.class);
            // Request code 10 is matched in onActivityResult, where only RESULT_OK from the add
            // screen triggers a refresh.
            startActivityForResult(intentNewCard, 10);
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Finishes directly with the same result logic as the home and close items.
     */
    @Override
    public void onBackPressed() {

        // set result
        Intent returnIntent = new Intent();

        if (hasChanged == true) {
            returnIntent.putExtra("QCOCardDataList", (ArrayList) cards);
            setResult(Activity.RESULT_OK, returnIntent);
        }
        else {
            setResult(Activity.RESULT_CANCELED);
        }

        // close this activity
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ADD CARD
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            hasChanged = true;
            loadCards();
        }
    }

    /**
     * Builds a new array and a new adapter from cards on every call instead of updating the old
     * adapter. A null cards list becomes an empty array, so the screen shows no rows and the
     * empty-state text. It touches views, so it is only called from onCreate and from main-thread
     * onNext callbacks.
     */
    private void bindCardList() {

        if (cards != null) {
            cardItems = cards.toArray(new QCOCardData[0]);
        }
        else {
            cardItems = new QCOCardData[0];
        }

        cardAdapter = new CardListAdapter(this, cardItems);

        new StringBuilder("getAdapter: ").append(listView.getAdapter());
        listView.setAdapter(cardAdapter);

        if (cardItems == null || cardItems.length == 0) {
            // INVISIBLE and VISIBLE toggle only the text's visibility; the text keeps its place in
            // the layout either way.
            noCardText.setVisibility(View.VISIBLE);
        }
        else {
            noCardText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the cards first and then the preferences, writing both fields from the io thread.
     * onNext then rebinds the list on the main thread. If the card fetch throws, the preferences
     * are not reloaded and onError reports the failure with true, while the save and delete paths
     * pass false. The wait indicator is shown before subscribing and hidden only in onNext or
     * onError, because onCompleted does nothing.
     */
    private void loadCards() {

        final Observable<Boolean> cardsObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                try {

                    // first load cards
                    cards = CardRepository.fetchCards(ListCardsActivity.this, false);

                    // now load settings for display - primary card
                    cardSettings = UserPreferenceService2.getUserPreferences2(ListCardsActivity.this);

                    // The emitted value is never read; it only signals that both fields are
                    // filled.
                    subscriber.onNext(new Boolean(true));

                } catch (Throwable t) {
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });


        showWait(true);

        final Activity dcontext = this;

        // subscribeOn runs the repository calls on the io scheduler, and observeOn brings the
        // callbacks back to the main thread, where showWait and bindCardList may touch views.
        compositeSubscription.add( cardsObservable
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public final void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public final void onError(Throwable t) {
                        showWait(false);
                        UiUtils.handleError(dcontext, t, true);
                    }

                    @Override
                    public final void onNext(Boolean result) {
                        showWait(false);
                        bindCardList();
                    }
                }));

    }


    /**
     * getView reads the outer cardItems array rather than the adapter's own items. The two agree
     * only because bindCardList creates the array and this adapter together.
     */
    final class CardListAdapter extends ArrayAdapter<QCOCardData> {

        private Context context;

        public CardListAdapter(Context context, QCOCardData[] items) {
            super(context, R.layout.view_settings_card_list_row, items);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given. Inflating with a null parent means the
            // layout's root layout params are not applied.
            View rowView = convertView;
            if(rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.view_settings_card_list_row, null);
            }

            // populate the values
            QCOCardData valueItem = cardItems[position];
            if (valueItem != null) {
                TextView textViewAlias = (TextView) rowView.findViewById(R.id.card_alias);
                textViewAlias.setText(valueItem.aliasName);

                TextView textViewPanMasked = (TextView) rowView.findViewById(R.id.card_pan_masked);
                textViewPanMasked.setText(ServiceApiClient.maskCardNumber(valueItem.cardNumber));

                TextView textViewExpDate = (TextView) rowView.findViewById(R.id.card_exp_masked);
                textViewExpDate.setText(valueItem.expiryDate());
            }

            // used in onClick
            final QCOCardData card = valueItem;
            // The card is kept as the row's tag, but the click handlers below use the captured
            // card variable instead.
            rowView.setTag(card);

            // primary card image
            ImageView imgViewPrimary = (ImageView) rowView.findViewById(R.id.card_img_primary);

            // The tint compares this row's cardId with the stored default. A match is tinted
            // green; everything else is grey, including missing settings or a cleared default.
            String primaryIdLocal = null;

            if (ListCardsActivity.this.cardSettings != null) {
                primaryIdLocal = ListCardsActivity.this.cardSettings.get("defaultPaymentCard");
            }

            // The default id is captured per row when the row is bound. Both click handlers decide
            // from this snapshot, so a row's behaviour changes only after the list is rebound.
            final String primaryId = primaryIdLocal;

            if (primaryId != null && primaryId.equals(card.cardId)) {
                imgViewPrimary.setColorFilter(Color.argb(255, 0, 255, 0));// green tint
            }
            else {
                imgViewPrimary.setColorFilter(Color.argb(255, 169, 169, 169)); // grey tint
            }

            // on click listener for primary
            imgViewPrimary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new StringBuilder("make primary ").append(v.getTag());

                    // Tapping the icon of a non-default card makes that card the default; tapping
                    // the current default's icon clears the default.
                    if (primaryId == null || !primaryId.equals(card.cardId)) {
                        // make the card as primary
                        Observable<Boolean> savePreferences = Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {

                                try {
                                    // The settings are null if preferences were never loaded. A
                                    // fresh map is then created, and the save writes only the
                                    // defaultPaymentCard entry.
                                    if (cardSettings == null) {
                                        cardSettings = new HashMap<String, String>();
                                    }
                                    cardSettings.put("defaultPaymentCard", card.cardId);
                                    // Passes the whole map, so any other entries loaded by
                                    // loadCards are saved along with the changed key.
                                    UserPreferenceService2.saveUserPreferences(ListCardsActivity.this, cardSettings);
                                    subscriber.onNext(new Boolean(true));

                                } catch (Throwable t) {
                                    subscriber.onError(t);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });

                        showWait(true);

                        compositeSubscription.add( savePreferences
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Boolean>() {
                                    @Override
                                    public final void onCompleted() {
                                        // do nothing
                                    }

                                    @Override
                                    public final void onError(Throwable t) {
                                        showWait(false);
                                        UiUtils.handleError(ListCardsActivity.this, t, false);
                                    }

                                    @Override
                                    public final void onNext(Boolean result) {
                                        // The tints change only after reloadCards fetches the
                                        // preferences again and rebinds the list.
                                        showWait(false);
                                        UiUtils.showLongToast(ListCardsActivity.this, getString(R.string.label_card_primary));
                                        // refresh the cards list
                                        reloadCards();
                                    }
                                }));
                    }
                    else {
                        // remove the card from primary
                        Observable<Boolean> savePreferences = Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {

                                try {
                                    if (cardSettings == null) {
                                        cardSettings = new HashMap<String, String>();
                                    }
                                    // remove from primary
                                    cardSettings.put("defaultPaymentCard", "0");
                                    // Clearing writes "0" instead of removing the key, so the
                                    // entry stays present but matches no card in the tint and
                                    // delete checks.
                                    UserPreferenceService2.saveUserPreferences(ListCardsActivity.this, cardSettings);
                                    subscriber.onNext(new Boolean(true));

                                } catch (Throwable t) {
                                    subscriber.onError(t);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });

                        showWait(true);

                        compositeSubscription.add( savePreferences
                                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Boolean>() {
                                    @Override
                                    public final void onCompleted() {
                                        // do nothing
                                    }

                                    @Override
                                    public final void onError(Throwable t) {
                                        showWait(false);
                                        UiUtils.handleError(ListCardsActivity.this, t, false);
                                    }

                                    @Override
                                    public final void onNext(Boolean result) {
                                        showWait(false);
                                        UiUtils.showLongToast(ListCardsActivity.this, getString(R.string.label_remove_card_primary));
                                        // refresh the cards list
                                        reloadCards();
                                    }
                                }));
                    }
                }
            });

            // Delete the cards
            ImageView imgViewDelete = (ImageView) rowView.findViewById(R.id.card_img_delete);
            imgViewDelete.setOnClickListener(new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {

                                                     new StringBuilder("delete ").append(v.getTag());

                                                     // Uses the same snapshot as the tint, so the card
                                                     // shown as default cannot be deleted until the
                                                     // default is cleared or moved and the list is
                                                     // rebound.
                                                     if (primaryId != null && primaryId.equals(card.cardId)) {
                                                         UiUtils.showLongToast(context, getString(R.string.label_can_not_delete_primary_card));
                                                     }
                                                     else {
                                                         // Other cards need confirmation first.
                                                         // setCancelable(false) means only the yes or no
                                                         // button closes the dialog.
                                                         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                         builder.setMessage(activity.getString(R.string.confirm_delete))
                                                                 .setCancelable(false)
                                                                 .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
                                                                         new DialogInterface.OnClickListener() {
                                                                             @Override
                                                                             public void onClick(DialogInterface dialog, int which) {
                                                                                 Observable<Boolean> deleteObservable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                                                                     @Override
                                                                                     public void call(Subscriber<? super Boolean> subscriber) {

                                                                                         try {
                                                                                             boolean result = CardRepository.deleteCard(ListCardsActivity.this, card);
                                                                                             // The repository's boolean is passed on unchanged.
                                                                                             // The deleted toast and the reload in onNext run
                                                                                             // only when it is true.
                                                                                             subscriber.onNext(new Boolean(result));
                                                                                         } catch (Throwable t) {
                                                                                             subscriber.onError(t);
                                                                                         } finally {
                                                                                             subscriber.onCompleted();
                                                                                         }
                                                                                     }
                                                                                 });

                                                                                 showWait(true);

                                                                                 compositeSubscription.add( deleteObservable
                                                                                         .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                                                                         .subscribe(new Observer<Boolean>() {
                                                                                             @Override
                                                                                             public final void onCompleted() {
                                                                                                 // do nothing
                                                                                             }

                                                                                             @Override
                                                                                             public final void onError(Throwable t) {
                                                                                                 showWait(false);
                                                                                                 UiUtils.handleError(ListCardsActivity.this, t, false);
                                                                                             }

                                                                                             @Override
                                                                                             public final void onNext(Boolean result) {
                                                                                                 showWait(false);
                                                                                                 if (result != null && result.booleanValue()) {
                                                                                                     UiUtils.showLongToast(ListCardsActivity.this, getString(R.string.label_card_deleted));
                                                                                                     // refresh the cards list
                                                                                                     reloadCards();
                                                                                                 }
                                                                                             }
                                                                                         }));
                                                                             }
                                                                         })
                                                                 .setNegativeButton(activity.getString(com.telrovan.R.string.label_no),
                                                                         new DialogInterface.OnClickListener() {
                                                                             public void onClick(DialogInterface dialog, int which) {
                                                                                 if (dialog != null) {
                                                                                     try {
                                                                                         dialog.dismiss();
                                                                                     } catch (IllegalArgumentException iae) {
                                                                                     }
                                                                                 }
                                                                             }
                                                                         });
                                                         final AlertDialog alert = builder.create();
                                                         // If the dialog fails to show, the error is reported
                                                         // to Bugsnag and not rethrown, and nothing is
                                                         // deleted.
                                                         try {
                                                             alert.show();
                                                         } catch (Throwable t2) {
                                                             Bugsnag.notify(t2);
                                                         }
                                                     }
                                                 }
                                             });

            return rowView;
        }
    }


}
