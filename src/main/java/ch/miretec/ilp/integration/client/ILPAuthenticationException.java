package ch.miretec.ilp.integration.client;

import ch.miretec.ilp.base.co.LocalizedString;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Description of an authentication exception.
 */
public class ILPAuthenticationException extends Exception {

    private static final String LOCALIZED_INSTANCE_AUTHENTICATION = "Authentication";

    /**Localized string for a given {@link AuthenticationState}
     *
     * @param state can be null, in this case a generic code is returned.
     * @return The localized string based on current locale.
     */
    public String localizedStatusDescription(AuthenticationState state) {

        // A null state maps to the generic code 0. An English locale keeps the digits ASCII, so
        // NO_CONNECTION looks up the key "1" under any default locale.
        String code = String.format(Locale.ENGLISH, "%d",
                (state == null ? 0 : state.getCode()));

        return LocalizedString.getInstance(LOCALIZED_INSTANCE_AUTHENTICATION).lookup(code);
    }

    /**A status indicating the outcome of the authentication on the remote server.
     *
     */
    public static enum AuthenticationState {

        // The value is used as id for the localized status description.
        // The state value cannot be 0, as 0 is the generic code.
        /** The client does not have a valid connection. */
        AUTHENTICATION_STATE_NO_CONNECTION(1);

        private static final Map<Integer, AuthenticationState> lookup
                = new HashMap<>();

        static {
            // Built once when the class initializes. If two constants shared a code, the later one
            // would overwrite the earlier one in the lookup.
            for (AuthenticationState authenticationState : EnumSet.allOf(AuthenticationState.class)) {
                lookup.put(authenticationState.getCode(), authenticationState);
            }

        }

        private int code;

        private AuthenticationState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Retrieves the {@link AuthenticationState} for a given code.
         *
         * @param code to retrieve state for.
         * @return a {@link AuthenticationState}, the status associated
         * with the given code, or <code>null</code> for an unknown code.
         */
        public static AuthenticationState get(int code) {

            return lookup.get(code);
        }

        /**
         * Retrieves the {@link AuthenticationState} for a given code.
         *
         * @param codeText The string representation of a code to retrieve state for.
         * @return a {@link AuthenticationState}, the status associated
         * with the given code, or <code>null</code> for an unknown code.
         */
        public static AuthenticationState get(String codeText) {

            // Text that is not a number, or is null, throws NumberFormatException instead of
            // returning null.
            int code = Integer.parseInt(codeText);

            return lookup.get(code);
        }

        @Override
        public String toString() {
            return "AuthenticationState. " + this.name() + "(" + this.code + ")";
        }
    }
}
