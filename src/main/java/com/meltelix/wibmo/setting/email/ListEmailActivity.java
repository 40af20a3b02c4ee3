/*
 * Shows the signed-in user's email addresses in a list and lets the user add, delete, verify, make
 * primary, or open one for editing. Every remote call follows one pattern: an Observable runs an
 * AccessStringService2 call on the io scheduler, and results are observed on the main thread. A
 * wait indicator is shown before subscribing and hidden in onNext or onError, and the subscription
 * is added to the inherited compositeSubscription. Completed actions call loadEmails, which
 * refetches into the emails field, copies that into emailArray and builds a new ListEmailAdapter,
 * whose rows read emailArray directly. onActivityResult also reloads when request 14 or 15 comes
 * back with RESULT_OK.
 */
package com.meltelix.wibmo.setting.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.qco.QCOEmailData;
import com.meltelix.wibmo.hdfc.R;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ListEmailActivity extends WibmoLoggedinNonTopLevelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // emptyView and listView are looked up before loadEmails is called, because its onNext
        // callback writes to both views.
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_list_email);

        this.rightIconVisibility = false;

        doOnCreatePostChecks();

        initCustomActionBar(false, true);

        this.emptyView = (TextView) this.findViewById(R.id.noemail_text);
        listView = (ListView) findViewById(R.id.emailListView);

        loadEmails();

        this.doHouseKeeping();
    }

    
    
    
    /**
     * The inflated menu supplies the menu_new and menu_close items that onOptionsItemSelected
     * checks for.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_add_close, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result defaults to true, so home and menu_new report the item as handled. For
		// menu_close, finish() runs, and then, because the menu_new test is a separate if, the
		// item also falls through to the superclass, whose answer becomes the return value.
		boolean processed = true;
		if (item.getItemId()==android.R.id.home) {
			finish();
		}else{

		if (item.getItemId() == R.id.menu_close) {
			finish();
		}

		if (item.getItemId() == R.id.menu_new) {

			AlertDialog.Builder alert = new AlertDialog.Builder(ListEmailActivity.this);

			alert.setTitle(getString(R.string.label_add_email));   
			alert.setMessage(getString(R.string.label_add_email_dia));

			// Set an EditText view to get user input
			final EditText input = new EditText(ListEmailActivity.this);
			// The email input type only changes the keyboard; the address is still checked by hand
			// in the OK handler.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			alert.setView(input);

			alert.setPositiveButton(getString(com.telrovan.R.string.label_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// validate stuff here
					String email = input.getText().toString().trim();

					// The check only needs an "@" and a "." anywhere in the trimmed text, so "a@b"
					// is rejected but "a.b@c" passes. Text longer than 50 characters after
					// trimming gets the same toast. Returning here still closes the dialog, as
					// AlertDialog buttons dismiss on click, so the typed address is lost.
					if (email.length()<=0 || email.indexOf("@")==-1 || email.indexOf(".")==-1){
						UiUtils.showLongToast(ListEmailActivity.this, ListEmailActivity.this.getString(R.string.label_email_bad_input));
						return;
					}
					else if (email.length()>50){
						UiUtils.showLongToast(ListEmailActivity.this, ListEmailActivity.this.getString(R.string.label_email_bad_input));
						return;
					}

					// Only emailId is filled in; every other field of the new QCOEmailData keeps
					// its default value.
					final QCOEmailData data = new QCOEmailData();

					data.emailId = email;

					Observable<Boolean> observable = Observable.create(
							new Observable.OnSubscribe<Boolean>() {
								@Override
								public void call(Subscriber<? super Boolean> sub) {
									boolean addResult = false;
									try {
										// The current program is looked up through UserSession on
										// the io thread when the Observable is subscribed, not
										// when the dialog was opened.
										addResult = AccessStringService2.addAccessString2(
												ListEmailActivity.this, data, UserSession.getProgramById(UserSession
														.getProgramIdValue()));
										// Only a thrown exception takes the error path. The
										// returned flag is passed to onNext, which shows the
										// "added" toast only when the flag is true, and reloads
										// either way.
										sub.onNext(new Boolean(addResult));
									} catch (final Throwable error) {
										sub.onError(error);
									} finally {
										// onCompleted runs after either onNext or onError, but
										// every observer in this class leaves onCompleted empty,
										// so it has no visible effect.
										sub.onCompleted();
									}

								}

							});

					// The wait indicator goes up before subscribing; both onNext and onError take
					// it down again, so a failed request does not leave it showing.
					showWait(true);

					// The service call runs off the main thread, and observeOn brings the
					// callbacks back to the main thread so they can touch views and show toasts.
					Subscription subscription = observable.subscribeOn(Schedulers.io())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(
									new Observer<Boolean>() {
										@Override
										public void onCompleted() {

										}

										public void onNext(Boolean arg) {
											showWait(false);

											if (arg) {
												UiUtils.showLongToast(ListEmailActivity.this, getString(R.string.label_email_added));
											}
											loadEmails();
										}

										public void onError(Throwable error) {
											showWait(false);
											UiUtils.handleError(ListEmailActivity.this, error, true);
										}
									});

					// The subscription is kept in the inherited compositeSubscription along with
					// every other request this screen starts.
					compositeSubscription.add(subscription);


				}
			});

			// The Cancel handler does nothing; the button's own dismissal closes the dialog.
			alert.setNegativeButton(getString(com.telrovan.R.string.label_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});

			alert.show();
		}else{
			processed = super.onOptionsItemSelected(item);
		}
		}

		return processed;
	}




    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Requests 14 and 15 lead to the same reload. Any other request code, or a result other
        // than RESULT_OK, leaves the list as it is.
        if (requestCode == 14 && resultCode == RESULT_OK) {
            this.loadEmails();
        }
        
        // 15 is the request code used when starting EditEmailActivity
        if(requestCode == 15 && resultCode == RESULT_OK) {
            this.loadEmails();
        }
    }

    /**
     * Text view shown when the list is empty. It is set INVISIBLE rather than GONE, so it keeps
     * its place in the layout when hidden.
     */
    private TextView emptyView;

    /**
     * Fetches the email list and rebuilds the adapter. The emails field is written on the io
     * thread and read in onNext on the main thread; observeOn hands the result over only after the
     * write has happened. If the fetch throws, emails and the current adapter keep their previous
     * values and only the error is shown.
     */
    final void loadEmails() {
        Observable<Boolean> observable = Observable.create(
                new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> sub) {
                        try {
                        	emails = AccessStringService2.fetchAccessStrings(ListEmailActivity.this);
                            // The true value is only a signal that the fetch finished; onNext
                            // ignores it and reads the emails field instead.
                            sub.onNext(new Boolean(true));
                        } catch (final Throwable error) {
                            sub.onError(error);
                        } finally {
                            sub.onCompleted();
                        }

                    }
                    
                });
        
        showWait(true);
        
        // The activity is captured here so the anonymous observer's onError can pass it to
        // UiUtils.handleError.
        final Activity activity = this;
        
        Subscription subscription = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {

                            }

                            public void onNext(Boolean arg) {
                                showWait(false);
                                if (emails != null) {
                                    // A null list from the service is turned into an empty array,
                                    // so the adapter and the empty-view check below still run;
                                    // toArray sizes the new array to the list.
                                    emailArray = emails.toArray(new QCOEmailData[0]);
                                } else
                                    emailArray = new QCOEmailData[0];
                                // A new adapter is built on each reload instead of updating the
                                // old one. getView indexes the activity's emailArray field, so the
                                // field and the adapter must be replaced together, as they are
                                // here.
                                adapter = new ListEmailAdapter(
                                        ListEmailActivity.this,
                                        emailArray);
                                listView.setAdapter(adapter);
                                    
                                // emailArray cannot be null at this point, so the length test
                                // alone decides whether the empty text is visible.
                                if (emailArray == null || emailArray.length == 0)
                                    emptyView.setVisibility(View.VISIBLE);
                                else
                                    emptyView.setVisibility(View.INVISIBLE);
                            }

                            public void onError(Throwable error) {
                                showWait(false);
                                UiUtils.handleError(activity, error, true);
                            }
                        });
        
        compositeSubscription.add(subscription);

    }

    /**
     * Inner, not static, so its rows can read the activity's emailArray and call showWait,
     * loadEmails, startActivityForResult and compositeSubscription.
     */
    final class ListEmailAdapter extends ArrayAdapter<QCOEmailData> {
        private Context context;

        public ListEmailAdapter(Context context, QCOEmailData[] emailArray) {
            // ArrayAdapter takes its item count from the array passed in, which is the same array
            // getView later reads through the emailArray field.
            super(context, R.layout.view_settings_email_list_row, emailArray);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            // A recycled row is reused as it is, but every listener and icon state below is set
            // again on each call, so a reused row never acts on the email it showed before.
            View rowView = convertView;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflating with a null parent means the row root's layout parameters from XML are
                // not applied against the ListView.
                rowView = inflater.inflate(R.layout.view_settings_email_list_row, null);
            }

            // The position indexes the activity's emailArray, the same array the adapter was built
            // on.
            final QCOEmailData email = emailArray[position];
            if (email != null) {
                final TextView emailView = ((TextView) rowView.findViewById(R.id.data));
            	emailView.setText(email.emailId);

            	// set linked bank (default program)
            	TextView linkedBankName = ((TextView) rowView.findViewById(R.id.linked_bank_name));
            	String defaultProgramId = email.defaultProgramId;
            	// A null or empty default program shows the "auto" label; otherwise the program
            	// name is looked up through UserSession.getProgramById.
            	if (defaultProgramId == null || defaultProgramId.equals("")) {
            		linkedBankName.setText(getString(R.string.label_auto));
            	} else {
            		linkedBankName.setText(UserSession.getProgramById(defaultProgramId).getProgramName());
            	}
            	
            }
            // The row's tag holds its QCOEmailData.
            rowView.setTag(email);

            ImageView img = (ImageView) rowView.findViewById(R.id.card_img_primary);
            // Unverified rows show the account icon with any color filter cleared, since a
            // recycled verified row may still carry a tint, and a tap offers to send a
            // verification email. Verified rows show a star, and a tap makes that address primary.
            if (!email.verified) {
                img.setImageResource(R.drawable.device_access_accounts_dark);
                img.clearColorFilter();
                img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View arg0) {

						AlertDialog.Builder alert = new AlertDialog.Builder(activity);
						// The confirmation cannot be cancelled by back or an outside touch; the
						// user must choose Yes or No.
						alert.setCancelable(false);
						alert.setMessage(activity.getString(R.string.confirm_verification_email)).setPositiveButton(
								activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {

									public void onClick(final DialogInterface dialog, final int id) {

			            		        Observable<Boolean> observable = Observable.create(
			            		                new Observable.OnSubscribe<Boolean>() {
			            		                    @Override
			            		                    public void call(Subscriber<? super Boolean> sub) {
			                        				boolean requestResult = false;
			            		                        try {
			                        				    // The verification request sends the row's email
			                        				    // together with the program currently selected in
			                        				    // UserSession.
			                        				    requestResult = AccessStringService2.sendVerificationEmail(ListEmailActivity.this,
			                        				    		email, UserSession.getProgramById(UserSession.getProgramIdValue()));
			            		                            sub.onNext(new Boolean(requestResult));
			            		                        } catch (final Throwable error) {
			            		                            sub.onError(error);
			            		                        } finally {
			            		                            sub.onCompleted();
			            		                        }

			            		                    }
			            		                    
			            		                });
			            		        
			            		        showWait(true);
			            		        
			            		        Subscription subscription = observable.subscribeOn(Schedulers.io())
			            		                .observeOn(AndroidSchedulers.mainThread())
			            		                .subscribe(
			            		                        new Observer<Boolean>() {
			            		                            @Override
			            		                            public void onCompleted() {

			            		                            }

			            		                            public void onNext(Boolean arg) {
			            		                                showWait(false);
					                        				// This toast is shown whatever flag the service
					                        				// returned, unlike the add, primary and delete
					                        				// paths, which check it first.
					                        				UiUtils.showLongToast(ListEmailActivity.this,getString(R.string.label_email_verification_req));
			            		                                loadEmails();
			            		                            }

			            		                            public void onError(Throwable error) {
			            		                                showWait(false);
					                                            UiUtils.handleError(ListEmailActivity.this, error, true);
			            		                            }
			            		                        });
			            		        
			            		        compositeSubscription.add(subscription);
			            		        
									}
								}).setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										// Dismissal is wrapped so that an IllegalArgumentException
										// from a detached dialog is swallowed instead of crashing.
										if (dialog != null)
											try {
												dialog.dismiss();
											} catch (IllegalArgumentException e) {
			                                    // dialog no longer attached, nothing to dismiss
											}
									}
								});
						final Dialog dialogObj = alert.create();
						try {
							dialogObj.show();
						} catch (Throwable t) {
							// After reporting the failure to Bugsnag, this path sends the
							// verification request at once with no confirmation, using the same
							// calls and callbacks as the Yes button.
							Bugsnag.notify(t);

							// dialog could not be shown, request the verification directly
		            		        Observable<Boolean> observable = Observable.create(
		            		                new Observable.OnSubscribe<Boolean>() {
		            		                    @Override
		            		                    public void call(Subscriber<? super Boolean> sub) {
		                        				boolean requestResult = false;
		            		                        try {
		                        				    requestResult = AccessStringService2.sendVerificationEmail(ListEmailActivity.this,
		                        				    		email, UserSession.getProgramById(UserSession.getProgramIdValue()));
		            		                            sub.onNext(new Boolean(requestResult));
		            		                        } catch (final Throwable error) {
		            		                            sub.onError(error);
		            		                        } finally {
		            		                            sub.onCompleted();
		        		                        }

		            		                    }
		            		                    
		            		                });
		            		        
		            		        showWait(true);
		            		        
		            		        Subscription subscription = observable.subscribeOn(Schedulers.io())
		            		                .observeOn(AndroidSchedulers.mainThread())
		            		                .subscribe(
		            		                        new Observer<Boolean>() {
		            		                            @Override
		            		                            public void onCompleted() {

		            		                            }

		            		                            public void onNext(Boolean arg) {
		            		                                showWait(false);
				                        				UiUtils.showLongToast(ListEmailActivity.this,getString(R.string.label_email_verification_req));
		            		                                loadEmails();
		            		                            }

		            		                            public void onError(Throwable error) {
		            		                                showWait(false);
				                                            UiUtils.handleError(ListEmailActivity.this, error, true);
		            		                            }
		            		                        });
		            		        
		            		        compositeSubscription.add(subscription);
		            		        
						}
					}
                    
                });
            } else {
                img.setImageResource(R.drawable.rating_favorite);
                if (email.primary) {
                    // Opaque green marks the primary address; other verified addresses get an
                    // opaque gray of 169, 169, 169.
                    img.setColorFilter(Color.argb(255, 0, 255, 0));
                } else {
                    img.setColorFilter(Color.argb(255, 169, 169, 169));
                }
                // The primary flag is not checked here, so tapping the star on the address that is
                // already primary also calls the service.
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

						// call service to mark as primary

	            		        Observable<Boolean> observable = Observable.create(
	            		                new Observable.OnSubscribe<Boolean>() {
	            		                    @Override
	            		                    public void call(Subscriber<? super Boolean> sub) {
	                        				boolean primaryResult = false;
	            		                        try {
	                        				    // Making an address primary passes only the email
	                        				    // record, with no program argument.
	                        				    primaryResult = AccessStringService2.makePrimaryAccess2(ListEmailActivity.this, email);
	            		                            sub.onNext(new Boolean(primaryResult));
	            		                        } catch (final Throwable error) {
	            		                            sub.onError(error);
	            		                        } finally {
	            		                            sub.onCompleted();
	        		                        }

	            		                    }
	            		                    
	            		                });
	            		        
	            		        showWait(true);
	            		        
	            		        Subscription subscription = observable.subscribeOn(Schedulers.io())
	            		                .observeOn(AndroidSchedulers.mainThread())
	            		                .subscribe(
	            		                        new Observer<Boolean>() {
	            		                            @Override
	            		                            public void onCompleted() {

	            		                            }

	            		                            public void onNext(Boolean arg) {
	            		                                showWait(false);
				                        				if (arg) {
				                        					UiUtils.showLongToast(ListEmailActivity.this,getString(R.string.label_email_primary));
				                        				}
	            		                                loadEmails();
	            		                            }

	            		                            public void onError(Throwable error) {
	            		                                showWait(false);
			                                            UiUtils.handleError(ListEmailActivity.this, error, true);
	            		                            }
	            		                        });
	            		        
	            		        compositeSubscription.add(subscription);
						
					}
                    
                });
            }

            ImageView imgdelete = (ImageView) rowView.findViewById(R.id.card_img_delete);
            // The delete icon is null-checked, so a row layout without it simply has no delete
            // action.
            if (imgdelete != null) {
                imgdelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

						// call service to delete
						if (email.primary == true) {
							UiUtils.showLongToast(context, getString(R.string.label_can_not_delete_primary));
							return;
						}

						AlertDialog.Builder alert = new AlertDialog.Builder(activity);
						alert.setMessage(activity.getString(R.string.confirm_delete)).setCancelable(false)
								.setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {

									public void onClick(final DialogInterface dialog, final int id) {

			            		        Observable<Boolean> observable = Observable.create(
			            		                new Observable.OnSubscribe<Boolean>() {
			            		                    @Override
			            		                    public void call(Subscriber<? super Boolean> sub) {
			                        				boolean unlinkResult = false;
			            		                        try {
			                        				    // The delete call passes only the row's email
			                        				    // record; a true result adds the "deleted" toast,
			                        				    // and the list is reloaded either way.
			                        				    unlinkResult = AccessStringService2.deleteAccessString2(ListEmailActivity.this, email);
			            		                            sub.onNext(new Boolean(unlinkResult));
			            		                        } catch (final Throwable error) {
			            		                            sub.onError(error);
			            		                        } finally {
			            		                            sub.onCompleted();
			        		                        }

			            		                    }
			            		                    
			            		                });
			            		        
			            		        showWait(true);
			            		        
			            		        Subscription subscription = observable.subscribeOn(Schedulers.io())
			            		                .observeOn(AndroidSchedulers.mainThread())
			            		                .subscribe(
			            		                        new Observer<Boolean>() {
			            		                            @Override
			            		                            public void onCompleted() {

			            		                            }

			            		                            public void onNext(Boolean arg) {
			            		                                showWait(false);
					                        				if (arg) {
					                        					UiUtils.showLongToast(ListEmailActivity.this,getString(R.string.label_email_deleted));
					                        				}
			            		                                loadEmails();
			            		                            }

			            		                            public void onError(Throwable error) {
			            		                                showWait(false);
					                                            UiUtils.handleError(ListEmailActivity.this, error, true);
			            		                            }
			            		                        });
			            		        
			            		        compositeSubscription.add(subscription);
			            		        
									}
								}).setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
									public void onClick(final DialogInterface dialog, final int id) {
										if (dialog != null)
											try {
												dialog.dismiss();
											} catch (IllegalArgumentException e) {
			                                    // dialog no longer attached, nothing to dismiss
											}
									}
								});
						final Dialog dialogObj = alert.create();
						try {
							dialogObj.show();
						} catch (Throwable t) {
							// If the confirmation cannot be shown, the failure is reported to
							// Bugsnag and nothing is deleted; unlike the verification path, there
							// is no direct request here.
							Bugsnag.notify(t);
						}
					}
                });
            }

            ImageView imgedit = (ImageView) rowView.findViewById(R.id.card_img_edit);
            // The edit listener is set with no null check on the icon. EditEmailActivity receives
            // the row's record under the "QCOEmailData" key, and its RESULT_OK reply triggers a
            // reload in onActivityResult.
            imgedit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                	Intent intent = new Intent(ListEmailActivity.this, EditEmailActivity.class);
                	intent.putExtra("QCOEmailData", email);
                	startActivityForResult(intent, 15);
                }
            });

            return rowView;
        }


    }

    // ListView for emails
    private QCOEmailData[] emailArray = null;
    /**
     * Assigned once in onCreate and given a new adapter on each successful reload.
     */
    private ListView listView = null;
    /**
     * Replaced on each successful reload, together with emailArray.
     */
    private ListEmailAdapter adapter = null;
    /**
     * Raw list from the last successful fetch. It is null until the first fetch returns and is
     * written on the io thread.
     */
    private List<QCOEmailData> emails = null;

}
