/*
 * Static documents (wdocs JSON from seed.json) and plain HTML web-shell pages of the wallet backend
 * stand-in (WalletServer).
 */
package stubs.wallet;

final class Shells {
    private Shells() {
    }

    static void register(WalletServer srv) {
    }
}
