package com.meltelix.wibmo.wallet.mvisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MerchantQrParserTest {
    // EMV merchant QR: Visa id, MCC, currency, amount, country, name, city, then tag 63 with the
    // CRC-16/CCITT of everything before its value.
    private static final String BODY =
            "000201010211021641111111111111115204541153033565406100.005802IN5905Store6006Mumbai6304";

    @Test
    public void readsMerchantFieldsWhenCrcMatches() {
        CardNetworkQRData data = MVisaQRDataParser.parse(BODY + "3B12", RuntimeEnvironment.getApplication());
        assertEquals("4111111111111111", data.merchantId);
        assertEquals("5411", data.merchantCategory);
        assertEquals(100.0, data.latitude, 0.001);
    }

    /** The CRC is the last field: an amount of 63.00 is not taken for its tag, and a CRC below 1000 keeps its leading zero. */
    @Test
    public void readsQrsOfAmount63AndOfACrcWithALeadingZero() {
        CardNetworkQRData amount63 = MVisaQRDataParser.parse(BODY.replace("5406100.00", "540563.00") + "5F6A", RuntimeEnvironment.getApplication());
        assertEquals(63.0, amount63.latitude, 0.001);
        CardNetworkQRData leadingZero = MVisaQRDataParser.parse(BODY.replace("6006Mumbai", "6006Guntur") + "0578", RuntimeEnvironment.getApplication());
        assertEquals("4111111111111111", leadingZero.merchantId);
    }

    /** Compact format: a tip with decimals is read as the amount is. */
    @Test
    public void readsACompactQrWithADecimalTip() {
        CardNetworkQRData data = MVisaQRDataParser.parse("0G4000123412341234B42.50", RuntimeEnvironment.getApplication());
        assertEquals("4000123412341234", data.merchantId);
        assertEquals(2.5, data.tipAmount, 0.001);
    }

    @Test
    public void refusesQrWhoseDataNoLongerMatchesItsCrc() {
        String tampered = BODY.replace("4111111111111111", "4111111111111112") + "3B12";
        try {
            MVisaQRDataParser.parse(tampered, RuntimeEnvironment.getApplication());
            fail("tampered QR accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("bad CRC", expected.getMessage());
        }
    }
}
