package gr.cytaza.bikesharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.SecureRandom;

/**
 * Commands for the Bluetooth lock and the frames they travel in.
 *
 * A frame, as omni_decrypt returns it:
 *   [0] 0xA5 header, [1] seed, [2] session key, [3] command, [4] payload length n,
 *   [5 .. 4+n] payload, [5+n] [6+n] CRC-16/CCITT (high, low) over bytes 0 .. 4+n.
 * On the air the header and the seed go in clear; every byte from [2] on is XOR-ed with a
 * keystream drawn from the seed and the fleet's device key. The seed rolls on with every frame, so
 * the same command never goes out twice with the same bytes.
 *
 * To the lock: 0x11 key request (key 0), 0x21 unlock, 0x31 status, and with bit 7 set an
 * acknowledgement of the lock's report with that code (0xA1 unlock result, 0xA2 locked event).
 * From the lock: 0x11 with the new session key in [2], 0x21 with the result in [5] (0 = opened),
 * 0x22 locked, 0x31 with the state in [5] (0 = open) and the battery in [6].
 * Every command but the key request carries the session key; the lock ignores a wrong one.
 */
public class Omni {

    public static final byte HEADER = (byte) 0xA5;
    public static final byte CMD_KEY = 0x11;
    public static final byte CMD_UNLOCK = 0x21;
    public static final byte CMD_LOCKED = 0x22;
    public static final byte CMD_STATUS = 0x31;
    public static final byte ACK = (byte) 0x80;

    private static final byte[] DEVICE_KEY = {
            0x3C, 0x71, (byte) 0xE2, 0x19, (byte) 0x8D, 0x45, (byte) 0xB6, 0x0F,
            0x62, (byte) 0xD8, 0x27, (byte) 0x9A, 0x54, (byte) 0xC3, 0x1E, 0x7B};

    private static Context context;
    private static int seed = -1;

    /**
     * Keeps the application context; the rolling seed is stored in its preferences, so it goes on
     * from where it stopped after the app restarts.
     */
    public static void setupContext(Context c) {
        if (c != null) {
            context = c.getApplicationContext();
        }
    }

    public static byte[] key() {
        return omni_encrypt(new byte[]{0, CMD_KEY});
    }

    public static byte[] unlock(byte key) {
        return omni_encrypt(new byte[]{key, CMD_UNLOCK});
    }

    public static byte[] unlock_confirm(byte key) {
        return omni_encrypt(new byte[]{key, (byte) (CMD_UNLOCK | ACK)});
    }

    public static byte[] lock(byte key) {
        return omni_encrypt(new byte[]{key, (byte) (CMD_LOCKED | ACK)});
    }

    public static byte[] status(byte key) {
        return omni_encrypt(new byte[]{key, CMD_STATUS});
    }

    /**
     * Frames and encrypts {key, command, payload...}: adds header, seed, length and CRC.
     */
    public static byte[] omni_encrypt(byte[] frame) {
        int n = frame.length - 2;
        byte[] f = new byte[n + 7];
        f[0] = HEADER;
        f[1] = nextSeed();
        f[2] = frame[0];
        f[3] = frame[1];
        f[4] = (byte) n;
        System.arraycopy(frame, 2, f, 5, n);
        int crc = crc16(f, n + 5);
        f[n + 5] = (byte) (crc >> 8);
        f[n + 6] = (byte) crc;
        crypt(f);
        return f;
    }

    /**
     * Returns the frame in clear, or an empty array when the header, length or CRC is wrong.
     */
    public static byte[] omni_decrypt(byte[] data) {
        if (data == null || data.length < 7 || data[0] != HEADER) {
            return new byte[0];
        }
        byte[] f = data.clone();
        crypt(f);
        int n = f[4] & 0xFF;
        if (f.length != n + 7) {
            return new byte[0];
        }
        int crc = crc16(f, n + 5);
        if (f[n + 5] != (byte) (crc >> 8) || f[n + 6] != (byte) crc) {
            return new byte[0];
        }
        return f;
    }

    // XOR from byte 2 on with a keystream from a linear congruential generator seeded by the
    // frame's seed, mixed with the device key; applying it twice gives the input back.
    private static void crypt(byte[] f) {
        int s = ((f[1] & 0xFF) << 8) ^ 0x5A17;
        for (int i = 2; i < f.length; i++) {
            s = s * 1103515245 + 12345;
            f[i] ^= (byte) ((s >>> 16) ^ DEVICE_KEY[(i + (f[1] & 0xFF)) % DEVICE_KEY.length]);
        }
    }

    // CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF
    private static int crc16(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static synchronized byte nextSeed() {
        SharedPreferences SP = context == null ? null : PreferenceManager.getDefaultSharedPreferences(context);
        if (seed < 0) {
            seed = new SecureRandom().nextInt(256);
            if (SP != null) {
                seed = SP.getInt("OmniSeed", seed);
            }
        }
        seed = (seed + 1) & 0xFF;
        if (SP != null) {
            SP.edit().putInt("OmniSeed", seed).apply();
        }
        return (byte) seed;
    }
}
