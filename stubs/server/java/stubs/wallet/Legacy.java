/*
 * Legacy form POST operations ("p=<op>") of the wallet backend stand-in (WalletServer), answered in
 * the JSON/key-value forms the app's parsers read.
 */
package stubs.wallet;

final class Legacy {
    private Legacy() {
    }

    static Object handle(WalletServer srv, WalletServer.Req r) {
        throw new WalletServer.Fail(404, "Unknown operation " + r.p("p"));
    }
}
