/*
 * Computes an 8-bit CRC of a string's bytes with polynomial 7, a zero start value and no bit
 * reflection, using a 256-entry lookup table that the constructor fills once.
 */
package com.qualelio.geckogripper.util;

public class CRC8 {

	private static final long POLY = 7; // Polynom
	private static final long INIT = 0x00;

	private static final  boolean REF_IN = false; // Einzellne Bytes invertieren

	private static final  boolean REF_OUT = false; // Resultatbetrachtung
	private static final byte HASH_SIZE = 8;
	private static final long MASK = 0xFF; // 2^n - 1;

	private long[] table = new long[256];

    public CRC8() {
        createTable();
	}

    public String getHexChecksum(String value){
        return Long.toHexString(getChecksum(value));
    }

    public long getChecksum(String value){
        // getBytes uses the platform default charset, so text that is not ASCII can give different
        // checksums on different systems.
        byte[] data = value.getBytes();
        return compute(INIT, data, data.length) & MASK;
    }

    private void createTable() {

		for (int i = 0; i < table.length; i++) {

			table[i] = createTableEntry(i);

		}

	}

	private long createTableEntry(int index) {

		long r = index;

		long lastBit = 0x80;

		// Runs eight shift steps and XORs in the polynomial whenever the top bit is set. For
		// example, index 1 reaches 0x80 after seven shifts, then becomes 0x100 ^ 7, which the mask
		// cuts to 7.
		for (int i = 0; i < 8; i++) {

			if ((r & lastBit) != 0) {

				r = (r << 1) ^ POLY;

			} else {

				r <<= 1;

			}

		}

		return r & MASK;

	}

	private long compute(long init, byte[] data, int length) {

		long crc = init;

        int toRight = REF_IN ? 0 : HASH_SIZE - 8;

		for (int i = 0; i < length; i++) {

			// HASH_SIZE is 8, so toRight is 0, and the & 0xFF removes the sign extension of
			// negative Java bytes before the table lookup.
			crc = (table[(int) ((((crc >> toRight) ^ data[i]) & 0xFF))] ^ (crc << 8));

			crc &= MASK;


		}

		return REF_OUT ? reverseBits(crc, 8) : crc;

	}

	private long reverseBits(long ul, int valueLength) {

        long newValue = 0;

        for (int i = valueLength - 1; i >= 0; i--) {

			newValue |= (ul & 1) << i;

			ul >>= 1;

		}

        return newValue;

	}

}
