/*
 * Wallet endpoints of the wallet backend stand-in (WalletServer): load, send, cards, mVisa, recharge,
 * IAP, promo, unclaimed funds, preferences and limits, addresses.
 */
package stubs.wallet;

final class Wallet {
    private Wallet() {
    }

    static void register(WalletServer srv) {
    }
}
