/*
 * Host authentication policies, each pairing a display translation key with two flags: whether the
 * server requires account authentication, and whether peers may fall back to offline identities.
 */
package ru.zensanex.auth;

import net.minecraft.network.chat.Component;

public enum AuthenticationMode {
    ONLINE("zensanex.auth_online", true, false),
    OFFLINE("zensanex.auth_offline", false, true),
    /**
     * The UUID-fixer mode is the only one with both flags set, so authentication stays on while
     * offline fallback is still allowed.
     */
    OFFLINE_UUID_FIXER("zensanex.auth_offline_uuid_fixer", true, true);

    private final String translationKey;
    private final boolean authenticationRequired;
    private final boolean offlineFallbackAllowed;

    AuthenticationMode(String translationKey, boolean authenticationRequired, boolean offlineFallbackAllowed) {
        this.translationKey = translationKey;
        this.authenticationRequired = authenticationRequired;
        this.offlineFallbackAllowed = offlineFallbackAllowed;
    }

    public Component displayName() {
        return Component.translatable(translationKey);
    }

    public boolean authenticationRequired() {
        return authenticationRequired;
    }

    public boolean offlineFallbackAllowed() {
        return offlineFallbackAllowed;
    }

    /**
     * Note keys come from an exhaustive switch, so adding a constant without a case here fails to
     * compile.
     */
    public String noteTranslationKey() {
        return switch (this) {
            case ONLINE -> "zensanex.auth_online_note";
            case OFFLINE -> "zensanex.auth_offline_note";
            case OFFLINE_UUID_FIXER -> "zensanex.auth_offline_uuid_fixer_note";
        };
    }
}
