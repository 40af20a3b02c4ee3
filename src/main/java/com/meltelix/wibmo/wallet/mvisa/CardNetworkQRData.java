/*
 * Serializable holder for the values read from a card network QR code, passed between activities
 * as the "CardNetworkQRData" Intent extra; callers in this package set and read its fields
 * directly, and only merchantId is public.
 */
package com.meltelix.wibmo.wallet.mvisa;

import java.io.Serializable;
import java.util.Map;

public class CardNetworkQRData implements Serializable
{
    /**
     * Fixed, so a serialized instance stays readable by this class.
     */
    private static final long serialVersionUID = 1L;

    public String         merchantId;
    String          merchantName;
    String          merchantCity;
    String          merchantCategory;
    String          currencyCode;
    String          countryCode;
    String          postalCode;
    String          terminalId;
    double          latitude;
    String          billNumber;
    String          referenceLabel;
    String          referenceValue;
    double          amount;
    double          tipAmount;
    String          subMerchantId;
    Map<String,String> additionalFields;
    String          subMerchantName;
    String          purposeCode;
    String transactionId;
    String rawPayload;
    
    String version;  
    String network;
    String checksum;
}
