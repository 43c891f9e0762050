/*
 * Stand-in for the transit servers (tests and local runs only): client registration and
 * authentication by Diffie-Hellman and AES, and the encrypted live-vehicle feed.
 */
package com.lanvoza.transport.stub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * POST /user/v5/register/ (pub_key, then reg_info), POST /user/v5/auth/ and GET /api/cars_v5/.
 * A session is found by its cookie; it holds the registration key, the user and the vehicle IV.
 */
final class UserApi {

    /** RFC 3526 2048-bit MODP group 14, generator 2 (the app's AppConstants.DH_PARAMS). */
    static final BigInteger P = new BigInteger(
            "ffffffffffffffffc90fdaa22168c234c4c6628b80dc1cd129024e088a67cc74020bbea63b139b22514a0879"
            + "8e3404ddef9519b3cd3a431b302b0a6df25f14374fe1356d6d51c245e485b576625e7ec6f44c42e9a637ed6b"
            + "0bff5cb6f406b7edee386bfb5a899fa5ae9f24117c4b1fe649286651ece45b3dc2007cb8a163bf0598da4836"
            + "1c55d39a69163fa8fd24cf5f83655d23dca3ad961c62f356208552bb9ed529077096966d670c354e4abc9804"
            + "f1746c08ca18217c32905e462e36ce3be39e772c180e86039b2783a2ec07a28fb5c55df06f4c52c9de2bcbf6"
            + "955817183995497cea956ae515d2261898fa051015728e5a8aacaa68ffffffffffffffff", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    /** The registration IV, bytes 0x00..0x0f (the app's AppConstants.IV). */
    static final byte[] IV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /** After this the vehicle feed answers 440 and the app authenticates again. */
    static final Duration SESSION_LIFETIME = Duration.ofHours(1);
    static final String COOKIE = "sessionid";

    static final class User {
        final String clientKey, hash;

        User(String clientKey, String hash) {
            this.clientKey = clientKey;
            this.hash = hash;
        }
    }

    static final class Session {
        byte[] registrationKey, iv;
        Integer userId;
        LocalDateTime authenticated;
    }

    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUserId = new AtomicInteger(1001);
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final TransitServer server;

    UserApi(TransitServer server) {
        this.server = server;
    }

    /**
     * With pub_key: answers the server's DH value and keeps the first 16 bytes of the shared
     * secret for the next step. With reg_info: decrypts the device data with that key, creates a
     * user and answers his id and AES key, encrypted with the device hash key.
     */
    TransitServer.Reply register(TransitServer.Call call) throws GeneralSecurityException {
        Session session = session(call, true);
        String pubKey = call.form("pub_key");
        String regInfo = call.form("reg_info");
        if (pubKey != null) {
            BigInteger peer = peer(pubKey);
            if (peer == null)
                return TransitServer.Reply.status(400);
            BigInteger secret = privateValue();
            session.registrationKey = sharedKey(peer, secret);
            return TransitServer.Reply.text(G.modPow(secret, P).toString(16));
        }
        if (regInfo == null || session.registrationKey == null)
            return TransitServer.Reply.status(400);
        Map<?, ?> info;
        try {
            info = (Map<?, ?>) Json.parse(aes(Cipher.DECRYPT_MODE, session.registrationKey, IV, Base64.getMimeDecoder().decode(regInfo)));
        } catch (GeneralSecurityException | RuntimeException e) {
            return TransitServer.Reply.status(400);
        }
        String hash = (String) info.get("hash");
        Object vendor = info.get("os_vendor_id");
        byte[] expected = MessageDigest.getInstance("SHA-1").digest(
                ("os_name=" + info.get("os_name") + ";os_vendor_id=" + (vendor == null ? "null" : vendor) + ";").getBytes(StandardCharsets.UTF_8));
        if (hash == null || !hash.equals(Base64.getEncoder().encodeToString(expected)))
            return TransitServer.Reply.status(400);
        byte[] key = new byte[16];
        random.nextBytes(key);
        int userId = nextUserId.getAndIncrement();
        users.put(userId, new User(Base64.getEncoder().encodeToString(key), hash));
        session.registrationKey = null;
        // A session that already has an IV keeps it: after a 401 the app registers again without
        // authenticating.
        session.userId = userId;
        String reply = Json.write(Json.obj("user_id", userId, "client_key", users.get(userId).clientKey));
        byte[] hwKey = Arrays.copyOfRange(expected, expected.length - 16, expected.length);
        return TransitServer.Reply.text(Base64.getEncoder().encodeToString(
                aesBytes(Cipher.ENCRYPT_MODE, hwKey, IV, reply.getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Gives the session a new IV from a DH exchange. An unknown user or a wrong hash still gets
     * an IV but no user, so the vehicle feed answers 401 and the app registers again.
     */
    TransitServer.Reply auth(TransitServer.Call call) {
        Session session = session(call, true);
        BigInteger peer = call.form("pub_key") == null ? null : peer(call.form("pub_key"));
        if (peer == null)
            return TransitServer.Reply.status(400);
        Integer userId = null;
        try {
            userId = Integer.valueOf(call.form("user_id"));
        } catch (NumberFormatException e) {
            // stays unknown
        }
        User user = userId == null ? null : users.get(userId);
        session.userId = user != null && user.hash.equals(call.form("hash")) ? userId : null;
        BigInteger secret = privateValue();
        session.iv = sharedKey(peer, secret);
        session.authenticated = call.now();
        return TransitServer.Reply.text(G.modPow(secret, P).toString(16));
    }

    /** The route's vehicles now, as JSON encrypted with the user's key and the session IV. */
    TransitServer.Reply cars(TransitServer.Call call) throws GeneralSecurityException {
        Session session = session(call, false);
        User user = session == null || session.userId == null ? null : users.get(session.userId);
        if (user == null)
            return TransitServer.Reply.status(401);
        if (session.iv == null || session.authenticated.plus(SESSION_LIFETIME).isBefore(call.now()))
            return TransitServer.Reply.status(440);
        int routeId;
        try {
            routeId = Integer.parseInt(call.param("route_id"));
        } catch (NumberFormatException e) {
            return TransitServer.Reply.status(400);
        }
        String marks = Json.write(server.marks(routeId, call.now()));
        return TransitServer.Reply.text(Base64.getEncoder().encodeToString(aesBytes(Cipher.ENCRYPT_MODE,
                Base64.getDecoder().decode(user.clientKey), session.iv, marks.getBytes(StandardCharsets.UTF_8))));
    }

    private Session session(TransitServer.Call call, boolean create) {
        String id = call.cookie(COOKIE);
        Session session = id == null ? null : sessions.get(id);
        if (session == null && create) {
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            id = new BigInteger(1, bytes).toString(16);
            session = new Session();
            sessions.put(id, session);
            call.setCookie(COOKIE + "=" + id + "; Path=/");
        }
        return session;
    }

    private static BigInteger peer(String hex) {
        try {
            BigInteger y = new BigInteger(hex.trim(), 16);
            return y.compareTo(BigInteger.ONE) > 0 && y.compareTo(P.subtract(BigInteger.ONE)) < 0 ? y : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private BigInteger privateValue() {
        BigInteger x;
        do {
            x = new BigInteger(P.bitLength() - 1, random);
        } while (x.compareTo(BigInteger.ONE) <= 0);
        return x;
    }

    /** First 16 bytes of the shared secret written as long as p, zero-padded, as JCE's KeyAgreement gives it. */
    static byte[] sharedKey(BigInteger peer, BigInteger secret) {
        byte[] z = peer.modPow(secret, P).toByteArray();
        byte[] padded = new byte[(P.bitLength() + 7) / 8];
        int n = Math.min(z.length, padded.length);
        System.arraycopy(z, z.length - n, padded, padded.length - n, n);
        return Arrays.copyOf(padded, 16);
    }

    static byte[] aesBytes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static String aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        return new String(aesBytes(mode, key, iv, data), StandardCharsets.UTF_8);
    }
}
