/*
 * Turns a send-money request into a URL and back. makeUrl names the logged-in user as receiver,
 * taking name, user name, access-data type and currency from UserSession. It adds the caller's
 * amount, type and description plus fixed message_hash and source values, and URL-encodes each as
 * UTF-8. parseFromUrl reverses this for the query part, filling only fields whose keys are
 * present. image is read from a URL but never written by makeUrl, and paymentReqId is set only
 * through its setter.
 */
package com.meltelix.wibmo.core.pojo;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

public class SendMoneyReq implements Serializable {

    private static final String TAG = "wibmo.pojo.SendMoneyReq";

    /**
     * Used for both encoding and decoding, so values round-trip unchanged between makeUrl and
     * parseFromUrl.
     */
    private static final String charset = "utf-8";

    private String recName;
    private String recUserAccessString;
    private String recUserAccessStringType;
    private String amount;
    private String currencyCode;
    private String transType;
    private String transDesc;
    private String messageHash;
    private String source;
    private String image;
    private String paymentReqId;

    /**
     * Each pair is followed by "&", so the result ends with one. For example, amount "10.50" and
     * description "Lunch bill" yield "amount=10.50&" and "trans_desc=Lunch+bill&", since
     * URLEncoder writes a space as "+". Any failure is rethrown as a plain Exception with a fixed
     * message and without the original as cause. This includes a null value from the caller or the
     * session, which URLEncoder rejects.
     */
    public static String makeUrl(Context context, String amount, String transDesc, String transType) throws Exception {

        StringBuilder sb = new StringBuilder();
        sb.append(CoreHelper.getSendMoneyUrl(context));
        sb.append("?");
        try {
            sb.append("rec_name=").append(URLEncoder.encode(UserSession.getFullName(context), charset)).append("&");
            sb.append("rec_uas=").append(URLEncoder.encode(UserSession.getUserName(context), charset)).append("&");
            sb.append("rec_uast=").append(URLEncoder.encode(UserSession.getAccessDataType(), charset)).append("&");

            sb.append("amount=").append(URLEncoder.encode(amount, charset)).append("&");
            sb.append("currency_code=").append(URLEncoder.encode(UserSession.getCurrencyAlfCode(), charset)).append("&");
            sb.append("trans_type=").append(URLEncoder.encode(transType, charset)).append("&");
            sb.append("trans_desc=").append(URLEncoder.encode(transDesc, charset)).append("&");

            // These two values are the same on every call, whatever the inputs.
            sb.append("message_hash=").append(URLEncoder.encode("na", charset)).append("&");
            sb.append("source=").append(URLEncoder.encode("mobile_bill", charset)).append("&");
        } catch (Exception e) {
            throw new Exception("We had an error!");
        }
        return sb.toString();
    }


    /**
     * Everything after the first "?" is parsed. With no "?", indexOf gives -1 and the whole string
     * is taken as the query, and a null url throws NullPointerException. For example,
     * "...?amount=10.50&trans_desc=Lunch+bill" gives amount "10.50" and transDesc "Lunch bill".
     */
    public static SendMoneyReq parseFromUrl(String url) {

        SendMoneyReq sendMoneyReq = new SendMoneyReq();

        url = url.substring(url.indexOf("?") + 1);
        Map<String, String> pairs = ServiceApiClient.parseKeyValuePairs(url, "&", "=");


        try {
            // Checking each key first leaves absent fields null instead of passing null to
            // URLDecoder.
            if (pairs.get("amount") != null) {
                String amount = URLDecoder.decode(pairs.get("amount"), charset);
                sendMoneyReq.setAmount(amount);
            }
            if (pairs.get("currency_code") != null) {
                String currencyCode = URLDecoder.decode(pairs.get("currency_code"), charset);
                sendMoneyReq.setCurrencyCode(currencyCode);
            }
            if (pairs.get("image") != null) {
                String image = URLDecoder.decode(pairs.get("image"), charset);
                sendMoneyReq.setImage(image);
            }
            if (pairs.get("rec_name") != null) {
                String receiverName = URLDecoder.decode(pairs.get("rec_name"), charset);
                sendMoneyReq.setRecName(receiverName);
            }
            if (pairs.get("rec_uas") != null) {
                String userName = URLDecoder.decode(pairs.get("rec_uas"), charset);
                sendMoneyReq.setRecUserAccessString(userName);
            }
            if (pairs.get("rec_uast") != null) {
                String userNameType = URLDecoder.decode(pairs.get("rec_uast"), charset);
                sendMoneyReq.setRecUserAccessStringType(userNameType);
            }
            if (pairs.get("source") != null) {
                String source = URLDecoder.decode(pairs.get("source"), charset);
                sendMoneyReq.setSource(source);
            }
            if (pairs.get("trans_desc") != null) {
                String transDesc = URLDecoder.decode(pairs.get("trans_desc"), charset);
                sendMoneyReq.setTransDesc(transDesc);
            }
            if (pairs.get("trans_type") != null) {
                String transType = URLDecoder.decode(pairs.get("trans_type"), charset);
                sendMoneyReq.setTransType(transType);
            }
            if (pairs.get("message_hash") != null) {
                String messageHash = URLDecoder.decode(pairs.get("message_hash"), charset);
                sendMoneyReq.setMessageHash(messageHash);
            }

        } catch (Exception e) {
            // A decoding failure, such as a malformed percent escape, surfaces as
            // IllegalArgumentException, and no partly filled object is returned.
            throw new IllegalArgumentException("Bad Data Passed!");
        }
        return sendMoneyReq;

    }


    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    public String getRecUserAccessString() {
        return recUserAccessString;
    }

    public void setRecUserAccessString(String recUserAccessString) {
        this.recUserAccessString = recUserAccessString;
    }

    public String getRecUserAccessStringType() {
        return recUserAccessStringType;
    }

    public void setRecUserAccessStringType(String recUserAccessStringType) {
        this.recUserAccessStringType = recUserAccessStringType;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getTransDesc() {
        return transDesc;
    }

    public void setTransDesc(String transDesc) {
        this.transDesc = transDesc;
    }

    public String getMessageHash() {
        return messageHash;
    }

    public void setMessageHash(String messageHash) {
        this.messageHash = messageHash;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPaymentReqId() {
        return this.paymentReqId;
    }

    public void setPaymentReqId(String paymentReqId) {
        this.paymentReqId = paymentReqId;
    }
}
