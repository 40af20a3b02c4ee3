package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meltelix.wibmo.sdk.WibmoSDK;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.core.KiaskDatabase;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A business asks for a payment in the chat; the app's in-app payment pays it and the stand-in charges it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class PaymentTest {

    @After
    public void disconnect() {
        KiaskHost.stop();
    }

    @Test
    public void paymentRequestIsPaidThroughTheWalletAndCharged() throws Exception {
        KiaskHost.start("acct-8001");
        String me = KiaskHost.jid("acct-8001");
        XMPPTCPConnection cafe = KiaskHost.business(ChatTest.CAFE);
        ChatScreenActivity chat = KiaskHost.chatWith(0);

        String payment = "{\"transactionInfo\":{\"txnAmtKnown\":true,\"txnAmount\":\"25000\",\"txnCurrency\":\"356\","
                + "\"supportedPaymentType\":\"*\",\"chargeLater\":false,\"txnDesc\":\"Dinner for two\",\"merTxnId\":\"MT100\"},"
                + "\"merchantInfo\":{},\"customerInfo\":{},\"msgHash\":\"hash-1\"}";
        String detail = "{\"jsonBody\":" + new com.google.gson.Gson().toJson(payment) + ",\"isPaymentDone\":false,"
                + "\"txnDesc\":\"Dinner for two\",\"txnAmount\":\"250\",\"requestGeneratedId\":\"RG100\",\"merTxnId\":\"MT100\"}";
        Message request = new Message(me, Message.Type.chat);
        request.setBody("Transaction Initiated");
        request.addSubject("chatType", "transaction");
        DefaultExtensionElement transaction = new DefaultExtensionElement("x", "transaction");
        transaction.setValue("data", detail);
        request.addExtension(transaction);
        cafe.sendStanza(request);

        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.rvChatMessages);
        KiaskHost.await("the payment request", () -> messages.getChildCount() == 1);
        KiaskHost.idle(100);
        com.meltelix.wibmo.setting.SettingsHost.phone(chat, "chat-payment");
        TextView pay = (TextView) messages.getChildAt(0).findViewById(R.id.tvPayZap);
        assertEquals("250.00", ((TextView) messages.getChildAt(0).findViewById(R.id.tvTransactionAmount)).getText().toString());
        assertTrue(pay.isEnabled());
        pay.performClick();

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        KiaskHost.await("the wallet's payment screen", () -> {
            ShadowActivity.IntentForResult next = shadowOf(chat).getNextStartedActivityForResult();
            if (next != null && next.requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) started[0] = next;
            return started[0] != null;
        });
        assertEquals("MT100", ((com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest) started[0].intent.getSerializableExtra("WPayInitRequest"))
                .getTransactionInfo().getMerTxnId());
        Intent paid = new Intent().putExtra("ResCode", "000").putExtra("ResDesc", "Approved").putExtra("WibmoTxnId", "W555")
                .putExtra("MerTxnId", "MT100").putExtra("MsgHash", "hash-2").putExtra("DataPickUpCode", "P1");
        shadowOf(chat).receiveResult(started[0].intent, Activity.RESULT_OK, paid);
        String messageId = KiaskDatabase.getMessagesForConversation(String.valueOf(chat.conversation.id)).get(0).messageId;
        KiaskHost.await("charged", () -> !KiaskDatabase.hasCompletedTransaction(messageId, "MT100"));
        KiaskHost.idle(100);
        assertFalse(((TextView) messages.getChildAt(0).findViewById(R.id.tvPayZap)).isEnabled());
        assertEquals(View.VISIBLE, messages.getChildAt(0).findViewById(R.id.tvPayZap).getVisibility());
    }
}
