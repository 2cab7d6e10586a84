package pub.soapbox.tenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import com.getcapacitor.Bridge;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pub.soapbox.tenna.stubs.AndroidKeyStoreStandIn;
import pub.soapbox.tenna.stubs.TennaHost;

/** Keys, signing and the two ciphers through the TennaSigner plugin, as the web front end calls it. */
@RunWith(RobolectricTestRunner.class)
public class TennaSignerTest {
    private static final String SEC1 = "0000000000000000000000000000000000000000000000000000000000000001";
    private static final String SEC2 = "0000000000000000000000000000000000000000000000000000000000000002";
    /** Beyond the field prime, so the x of no curve point. */
    private static final String NOT_A_POINT = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff";

    private Bridge bridge;

    @Before
    public void start() {
        TennaHost.prepare();
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @After
    public void stop() {
        AndroidKeyStoreStandIn.uninstall();
    }

    private JSONObject call(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        return TennaHost.call(bridge, "TennaSigner", method, o);
    }

    /** The resolved data, failing the test on a rejection. */
    private JSONObject ok(String method, Object... options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private String rejection(String method, Object... options) throws Exception {
        JSONObject answer = call(method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void isAvailableAnswersTrue() throws Exception {
        assertTrue(ok("isAvailable").getBoolean("available"));
    }

    @Test
    public void keysAreGeneratedImportedListedAndRetained() throws Exception {
        JSONObject made = ok("generate");
        String madePub = made.getString("pubkey");
        assertEquals(madePub, NostrCrypto.pubkeyOf(NostrCipher.hexToBytes(made.getString("secretKey"))));
        String sealed = RuntimeEnvironment.getApplication()
                .getSharedPreferences("tenna-keys", 0).getString(madePub, null);
        assertFalse(sealed.contains(made.getString("secretKey")));

        // The published BIP-340 x of the key 3.
        String imported = ok("importKey", "secretKey",
                "0000000000000000000000000000000000000000000000000000000000000003").getString("pubkey");
        assertEquals("f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9", imported);
        assertEquals("secretKey must be 32 bytes of hex", rejection("importKey", "secretKey", "abcd"));
        assertEquals("secretKey must be 32 bytes of hex", rejection("importKey", "secretKey", SEC1.replace('0', 'x')));

        JSONArray listed = ok("listKeys").getJSONArray("pubkeys");
        assertEquals(2, listed.length());
        assertTrue(listed.toString().contains(madePub) && listed.toString().contains(imported));

        String accounts = new JSONArray().put(new JSONObject().put("pubkey", imported)
                .put("name", "Three").put("type", TennaAccounts.TYPE_NATIVE_KEY)).toString();
        ok("setAccounts", "accounts", accounts);
        assertEquals("Three", TennaAccounts.find(RuntimeEnvironment.getApplication(), imported).name);

        assertEquals(1, ok("retainKeys", "pubkeys", new JSONArray().put(imported)).getInt("forgotten"));
        assertEquals(new JSONArray().put(imported).toString(), ok("listKeys").getJSONArray("pubkeys").toString());
    }

    @Test
    public void signEventGivesTheNip01IdAndAVerifyingSignature() throws Exception {
        String pubkey = ok("importKey", "secretKey", SEC2).getString("pubkey");
        // org.json would write "<\/b>" and escape U+2028 and U+0001; NIP-01 keeps them verbatim.
        String content = "a</b>\u2028\u0001\"\\\n\t";
        JSONObject unsigned = new JSONObject().put("kind", 1).put("content", content).put("created_at", 1700000000)
                .put("tags", new JSONArray().put(new JSONArray().put("t").put("x</y")));
        JSONObject signed = new JSONObject(ok("signEvent", "pubkey", pubkey, "event", unsigned.toString())
                .getString("event"));

        String serial = "[0,\"" + pubkey + "\",1700000000,1,[[\"t\",\"x</y\"]],\"a</b>\u2028\u0001\\\"\\\\\\n\\t\"]";
        byte[] id = MessageDigest.getInstance("SHA-256").digest(serial.getBytes(StandardCharsets.UTF_8));
        assertEquals(NostrCrypto.bytesToHex(id), signed.getString("id"));
        assertEquals(pubkey, signed.getString("pubkey"));
        assertEquals(content, signed.getString("content"));
        assertTrue(NostrCrypto.verifyEvent(signed));

        // Any changed field, a foreign signature or a missing one fails verification.
        assertFalse(NostrCrypto.verifyEvent(new JSONObject(signed.toString()).put("content", "b")));
        assertFalse(NostrCrypto.verifyEvent(new JSONObject(signed.toString()).put("created_at", 1700000001)));
        JSONObject other = NostrCrypto.finalizeEvent(1, content, new JSONArray(), 1700000000,
                NostrCipher.hexToBytes(SEC1));
        assertFalse(NostrCrypto.verifyEvent(new JSONObject(signed.toString()).put("sig", other.getString("sig"))));
        JSONObject noSig = new JSONObject(signed.toString());
        noSig.remove("sig");
        assertFalse(NostrCrypto.verifyEvent(noSig));

        assertEquals("No key on this device for that account",
                rejection("signEvent", "pubkey", NostrCrypto.pubkeyOf(NostrCrypto.generateSecretKey()),
                        "event", unsigned.toString()));
    }

    @Test
    public void bothCiphersRoundTripBetweenTwoKeptKeys() throws Exception {
        String alice = ok("generate").getString("pubkey");
        String bob = ok("generate").getString("pubkey");
        String message = "hello \u00e9\u4e16 \ud83d\ude00";
        for (String nip : new String[] {"nip44", "nip04"}) {
            String sealed = ok(nip + "Encrypt", "pubkey", alice, "peer", bob, "plaintext", message).getString("result");
            assertNotEquals(message, sealed);
            assertEquals(message, ok(nip + "Decrypt", "pubkey", bob, "peer", alice, "ciphertext", sealed)
                    .getString("result"));
            assertEquals("peer is not a valid public key",
                    rejection(nip + "Encrypt", "pubkey", alice, "peer", NOT_A_POINT, "plaintext", message));
            assertEquals("peer is not a valid public key",
                    rejection(nip + "Decrypt", "pubkey", alice, "peer", "abcd", "ciphertext", sealed));
        }
    }

    @Test
    public void nip44MatchesThePublishedV2Vector() throws Exception {
        // From the NIP-44 v2 test vectors: sec1 = 1, sec2 = 2, nonce = 1, plaintext "a".
        String payload = "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNa"
                + "CXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb";
        String pub1 = ok("importKey", "secretKey", SEC1).getString("pubkey");
        String pub2 = ok("importKey", "secretKey", SEC2).getString("pubkey");
        byte[] conv = NostrCrypto.conversationKey(NostrCipher.hexToBytes(SEC1), pub2);
        assertEquals("c41c775356fd92eadc63ff5a0dc1da211b268cbea22316767095b2871ea1412d", NostrCrypto.bytesToHex(conv));
        assertTrue(Arrays.equals(conv, NostrCrypto.conversationKey(NostrCipher.hexToBytes(SEC2), pub1)));
        byte[] nonce = NostrCipher.hexToBytes(SEC1);
        assertEquals(payload, Base64.encodeToString(NostrCipher.encrypt44Bytes(conv, "a", nonce), Base64.NO_WRAP));
        assertEquals("a", ok("nip44Decrypt", "pubkey", pub2, "peer", pub1, "ciphertext", payload).getString("result"));
    }
}
