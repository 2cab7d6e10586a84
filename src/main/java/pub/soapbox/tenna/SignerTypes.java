package pub.soapbox.tenna;

/**
 * The signing requests an app can make of us: the NIP-46 methods, and the NIP-55 methods reachable over
 * the content provider or the {@code nostrsigner:} intent.
 */
final class SignerTypes {
    private SignerTypes() {
    }

    /**
     * Each method's wire name, its content provider authority name, and the permission name that
     * answers it. A method with no permission is never remembered.
     */
    enum Method {
        GET_PUBLIC_KEY("get_public_key", "GET_PUBLIC_KEY", "getPublicKey"),
        SIGN_EVENT("sign_event", "SIGN_EVENT", "signEvent"),
        NIP04_ENCRYPT("nip04_encrypt", "NIP04_ENCRYPT", "nip04.encrypt"),
        NIP04_DECRYPT("nip04_decrypt", "NIP04_DECRYPT", "nip04.decrypt"),
        NIP44_ENCRYPT("nip44_encrypt", "NIP44_ENCRYPT", "nip44.encrypt"),
        NIP44_DECRYPT("nip44_decrypt", "NIP44_DECRYPT", "nip44.decrypt"),
        DECRYPT_ZAP_EVENT("decrypt_zap_event", "DECRYPT_ZAP_EVENT", "decryptZapEvent"),
        // Not reachable over NIP-55.
        CONNECT("connect", null, null),
        /**
         * PING has an authority and a permission, but isNip55 still excludes it.
         */
        PING("ping", "PING", "ping"),
        SWITCH_RELAYS("switch_relays", null, null),
        LOGOUT("logout", null, null);

        final String wire;
        final String authority;
        final String permission;

        Method(String wire, String authority, String permission) {
            this.wire = wire;
            this.authority = authority;
            this.permission = permission;
        }

        /**
         * Only the four encrypt and decrypt methods name a counterparty. DECRYPT_ZAP_EVENT does
         * not.
         */
        boolean needsPeer() {
            return this == NIP04_ENCRYPT || this == NIP04_DECRYPT
                    || this == NIP44_ENCRYPT || this == NIP44_DECRYPT;
        }

        boolean isNip55() {
            // PING has an authority but is not served as a NIP-55 method.
            return authority != null && this != PING;
        }
    }

    /**
     * Apart from PERM_CONNECT, each value equals a Method's permission name.
     */
    static final String PERM_GET_PUBLIC_KEY = "getPublicKey";
    static final String PERM_SIGN_EVENT = "signEvent";
    static final String PERM_NIP04_ENCRYPT = "nip04.encrypt";
    static final String PERM_NIP04_DECRYPT = "nip04.decrypt";
    static final String PERM_NIP44_ENCRYPT = "nip44.encrypt";
    static final String PERM_NIP44_DECRYPT = "nip44.decrypt";
    static final String PERM_DECRYPT_ZAP_EVENT = "decryptZapEvent";
    static final String PERM_CONNECT = "connect";
    static final String PERM_PING = "ping";

    static Method fromWire(String wire) {
        if (wire == null) {
            return null;
        }
        // Exact, case-sensitive match against the wire names only.
        for (Method m : Method.values()) {
            if (m.wire.equals(wire)) {
                return m;
            }
        }
        return null;
    }

    static Method fromAuthority(String authority) {
        if (authority == null) {
            return null;
        }
        // The method name is whatever follows the last dot of the authority.
        int dot = authority.lastIndexOf('.');
        // For example "pub.soapbox.tenna.SIGN_EVENT" gives "SIGN_EVENT". An authority without a
        // dot is used whole.
        String name = dot >= 0 ? authority.substring(dot + 1) : authority;
        for (Method m : Method.values()) {
            if (name.equals(m.authority)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Reduces a client's permission specification to the method that gates it, and — for {@code signEvent} —
     * the event kind it names.
     *
     * @param spec spec as the client sent it, e.g. {@code "signEvent:1"} or {@code "nip44.decrypt"}
     * @param kind if non-null and non-empty, its first slot is set to the kind suffix for a {@code signEvent}
     *             and cleared otherwise
     * @return the plain permission name, or {@code null} when the spec is not one of ours
     */
    static String permissionFromPerm(String spec, Integer[] kind) {
        if (spec == null) {
            return null;
        }
        spec = spec.trim();
        if (spec.isEmpty()) {
            return null;
        }
        String verb = spec;
        Integer k = null;
        int colon = spec.indexOf(':');
        if (colon >= 0) {
            // The verb is matched against wire names, e.g. "sign_event:1" gives "signEvent" with
            // kind 1.
            verb = spec.substring(0, colon);
            try {
                k = Integer.valueOf(spec.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                // A suffix that is not an integer gives no kind, rather than rejecting the spec.
                k = null;
            }
        }
        Method method = fromWire(verb);
        if (method == null || method.permission == null) {
            return null;
        }
        if (kind != null && kind.length > 0) {
            // Any suffix on methods other than sign_event is dropped.
            kind[0] = method == Method.SIGN_EVENT ? k : null;
        }
        return method.permission;
    }
}
