/*
 * Reports a failed WebView load with a dialog whose text depends on whether UiUtils sees a
 * network. With a network, Try again reloads the WebView for connection, SSL handshake, host
 * lookup and timeout errors, and otherwise runs onCancel. Without one, Try again calls this method
 * again with a null message, so the network is checked again without repeating the toast. Cancel
 * dismisses the dialog and runs onCancel when one is given.
 */
package com.meltelix.wibmo.core.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.meltelix.wibmo.core.android.UiUtils;
import com.telrovan.R;

public final class ErrorDialogHelper {

    public static void showNetworkErrorDialog(
            final Activity activity,
            final WebView webView,
            final int errorCode,
            String errorMessage,
            final String failingUrl,
            final Runnable onCancel)
    {
        // A null message skips the toast, and the offline retry passes exactly that.
        if(null != errorMessage){
            UiUtils.showErrorToast(activity, "Oh no! " + errorMessage);
        }

        boolean network = UiUtils.isNetworkAvailable(activity);
        String msg = null;
        if(network){
            msg = activity.getString(R.string.msg_servers_issue);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // With setCancelable(false) the back key cannot close the dialog, so it closes only
            // through its buttons.
            builder.setMessage(msg).setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.label_try_again), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            boolean reload = false;
                            // Only these four codes trigger a reload of the current page; any
                            // other code, such as a file-not-found error, runs onCancel instead.
                            switch(errorCode){
                                case WebViewClient.ERROR_CONNECT:
                                    reload = true;
                                    break;
                                case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                                    reload = true;
                                    break;
                                case WebViewClient.ERROR_HOST_LOOKUP:
                                    reload = true;
                                    break;
                                case WebViewClient.ERROR_TIMEOUT:
                                    reload = true;
                                    break;
                                default:
                                    reload = false;
                            }
                            if(reload){
                                Toast.makeText(activity, activity.getString(R.string.label_pl_wait_reloading), Toast.LENGTH_SHORT).show();
                                Toast.makeText(activity, activity.getString(R.string.label_pl_wait_reloading), Toast.LENGTH_SHORT).show();
                                webView.reload();
                            }else{
                                if(null != onCancel) onCancel.run();
                            }
                        }
                    }).setNegativeButton(activity.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(null != dialog){
                                try{
                                    // An IllegalArgumentException from dismiss is logged, and
                                    // onCancel still runs afterwards.
                                    dialog.dismiss();
                                }catch (IllegalArgumentException e){
                                    Logger.e("Error: ", e);
                                }
                            }
                            if(null != onCancel) onCancel.run();
                        }
                    });
            Dialog dialog = builder.create();// create the alert dialog
            // A failure to show is only logged; in that case no button can be pressed and onCancel
            // is never called.
            try{
                dialog.show();
            }catch(Throwable t){
                Logger.e("Error: ", t);
            }
        }else{
            msg = activity.getString(R.string.msg_internet_issue);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg).setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.label_try_again), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Each press builds a fresh dialog, and the recursion goes only as
                            // deep as the number of retries made while offline.
                            showNetworkErrorDialog(activity, webView, errorCode, null, failingUrl, onCancel);
                        }
                    }).setNegativeButton(activity.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(null != dialog){
                                try{
                                    dialog.dismiss();
                                }catch (IllegalArgumentException e){
                                    Logger.e("Error: ", e);
                                }
                            }
                            if(null != onCancel) onCancel.run();
                        }
                    });
            Dialog dialog = builder.create();// create the alert dialog
            try{
                dialog.show();
            }catch(Throwable t){
                Logger.e("Error: ", t);
            }
        }
    }

}
