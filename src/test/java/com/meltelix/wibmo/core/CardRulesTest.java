package com.meltelix.wibmo.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {
    @Test
    public void luhnAcceptsValidCardAndRefusesOneDigitOff() {
        assertTrue(LuhnValidator.isValidLuhn("4111111111111111"));
        assertFalse(LuhnValidator.isValidLuhn("4111111111111112"));
    }
}
