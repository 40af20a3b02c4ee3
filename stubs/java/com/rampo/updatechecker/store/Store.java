/* Stand-in for UpdateChecker (not served by any registry): the store to check. */
package com.rampo.updatechecker.store;

public enum Store { GOOGLE_PLAY, AMAZON }
