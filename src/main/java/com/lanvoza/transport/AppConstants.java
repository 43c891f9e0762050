package com.lanvoza.transport;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

import org.joda.time.DateTime;

/**
 * Process-wide constants (city region, colours, grid sizes, registration crypto parameters) and
 * the working date the schedules are loaded and shown for.
 */
public final class AppConstants {

    /**
     * The city area; its centre is the map's home point (57.146960113233, 65.548178937072).
     */
    public static final LatLngBounds TYUMEN = new LatLngBounds(
            new LatLng(57.146960113233 - 0.125, 65.548178937072 - 0.25),
            new LatLng(57.146960113233 + 0.125, 65.548178937072 + 0.25));

    /**
     * Diffie-Hellman group agreed with the server: RFC 3526 2048-bit MODP group 14, generator 2.
     */
    public static final DHParameterSpec DH_PARAMS = new DHParameterSpec(new BigInteger(
            "ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a0879"
            + "8e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b"
            + "0bff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece45b3dc2007cb8a163bf0598da4836"
            + "1c55d39a69163fa8fd24cf5f83655d23dca3ad961c62f356208552bb9ed529077096966d670c354e4abc9804"
            + "f1746c08ca18217c32905e462e36ce3be39e772c180e86039b2783a2ec07a28fb5c55df06f4c52c9de2bcbf6"
            + "955817183995497cea956ae515d2261898fa051015728e5a8aacaa68ffffffffffffffff", 16),
            BigInteger.valueOf(2));

    /**
     * Fixed AES/CBC IV of the registration exchange, shared with the server.
     */
    public static final byte[] IV = {
            0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
            0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};

    // Precise predictions and secondary route lines
    public static final int TGT_ACCENT = 0xFFE65100;
    // Primary route lines, same as R.color.main_green
    public static final int TGT_GREEN = 0xFF2E7D32;
    // Bus legs in the route finder
    public static final int TGT_BLUE = 0xFF1565C0;
    // Predictions from a terminal that has been silent for a while
    public static final int NOT_PRECISE_PREDICTION = 0xFF757575;

    /**
     * Times shown per row of a route direction, and rows of times under each checkpoint.
     */
    public static final int timeCount = 4;
    /**
     * Together with timeCount this gives 4 × 2 = 8 time cells per stop: with 3 predictions, 5
     * cells are left for planned times.
     */
    public static final int timesRow = 2;

    /**
     * Set once when the class is loaded and changed only through setDate; a process left running
     * past midnight keeps the earlier day.
     */
    private static DateTime date = DateTime.now();

    private AppConstants() {
    }

    /**
     * The date schedules are loaded and shown for; today unless changed.
     */
    public static DateTime getDate() {
        // Joda DateTime is immutable, so callers cannot alter the stored date through the returned
        // value.
        return date;
    }

    public static void setDate(DateTime newDate) {
        // Not checked: any value, null included, replaces the date for every screen.
        date = newDate;
    }
}
