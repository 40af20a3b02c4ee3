/*
 * Wires the views of a send-money status screen into fields of the activity it is given, and
 * clears those fields again on request. Each view is looked up by resource id under a root view
 * through ButterKnife's Utils helpers. The constructor runs the lookups once. unbind then nulls
 * every field the constructor set and forgets the activity, so only the first unbind call
 * succeeds.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoney2NewAccountStatusActivity_ViewBinding<T extends SendMoney2NewAccountStatusActivity> implements Unbinder {
  /**
   * Kept so unbind can reach the same activity; a null value marks the bindings as already
   * cleared.
   */
  protected T target;

  /**
   * source must be the inflated layout holding every id listed below. A missing id makes the
   * lookup throw, and the quoted field name is used in that error.
   */
  public SendMoney2NewAccountStatusActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.txnInit = Utils.findRequiredViewAsType(source, R.id.txn_init, "field 'txnInit'", ImageView.class);
    target.txnProcess = Utils.findRequiredViewAsType(source, R.id.txn_process, "field 'txnProcess'", ImageView.class);
    target.txnComplete = Utils.findRequiredViewAsType(source, R.id.txn_complete, "field 'txnComplete'", ImageView.class);
    target.txnStatus = Utils.findRequiredViewAsType(source, R.id.sm_status_value, "field 'txnStatus'", TextView.class);
    target.txnSentTo = Utils.findRequiredViewAsType(source, R.id.sm_status_sent_to_value, "field 'txnSentTo'", TextView.class);
    target.txnDescription = Utils.findRequiredViewAsType(source, R.id.sm_status_td_value, "field 'txnDescription'", TextView.class);
    target.txnAmount = Utils.findRequiredViewAsType(source, R.id.sm_status_amt_value, "field 'txnAmount'", TextView.class);
    target.transferredOn = Utils.findRequiredViewAsType(source, R.id.sm_status_on_value, "field 'transferredOn'", TextView.class);
    target.txnRefId = Utils.findRequiredViewAsType(source, R.id.sm_status_ref_value, "field 'txnRefId'", TextView.class);
    target.initTxnFailed = Utils.findRequiredViewAsType(source, R.id.txn_init_failed, "field 'initTxnFailed'", ImageView.class);
    target.processTxnFailed = Utils.findRequiredViewAsType(source, R.id.txn_process_failed, "field 'processTxnFailed'", ImageView.class);
    target.txnCompleteFailed = Utils.findRequiredViewAsType(source, R.id.txn_complete_failed, "field 'txnCompleteFailed'", ImageView.class);
    // These two lookups take no class argument, so they apply no type check to the view found.
    target.initProgressBar = Utils.findRequiredView(source, R.id.initProgressBar, "field 'initProgressBar'");
    target.processProgressBar = Utils.findRequiredView(source, R.id.processProgressBar, "field 'processProgressBar'");
    target.btOkay = Utils.findRequiredViewAsType(source, R.id.sm_status_btnOkay, "field 'btOkay'", Button.class);
    target.myTableLayout = Utils.findRequiredViewAsType(source, R.id.sm_status_tablelayout_more_data, "field 'myTableLayout'", TableLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind call sets this.target to null at its end, so any repeat call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling each field drops the activity's references to the view tree.
    target.txnInit = null;
    target.txnProcess = null;
    target.txnComplete = null;
    target.txnStatus = null;
    target.txnSentTo = null;
    target.txnDescription = null;
    target.txnAmount = null;
    target.transferredOn = null;
    target.txnRefId = null;
    target.initTxnFailed = null;
    target.processTxnFailed = null;
    target.txnCompleteFailed = null;
    target.initProgressBar = null;
    target.processProgressBar = null;
    target.btOkay = null;
    target.myTableLayout = null;

    // Cleared only after the fields, so the guard above trips on any later call.
    this.target = null;
  }
}
