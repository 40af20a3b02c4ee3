package com.meltelix.wibmo.core.android.scan;

/**
 * What a barcode scan returned: the decoded text (under both names its callers read) and the
 * barcode format. contents is null when the scan was cancelled.
 */
public class ScanResult {
    public final String contents;
    public final String content;
    public final String formatName;

    public ScanResult(String contents, String formatName) {
        this.contents = contents;
        this.content = contents;
        this.formatName = formatName;
    }
}
