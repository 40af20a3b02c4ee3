package com.meltelix.wibmo.wallet.mvisa;

/**
 * CRC of an EMV merchant QR payload (tag 63): CRC-16/CCITT, polynomial 0x1021, start 0xFFFF.
 */
public final class Crc {

    private Crc() {
    }

    public static int checksum(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
