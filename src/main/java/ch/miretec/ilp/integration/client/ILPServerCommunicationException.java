/*
 * Defines a checked exception that records which ServerCommunicationState failed. Its text pairs
 * that state with a localized description found under the state's numeric code in the
 * "ServerCommunication" table. The nested enum maps codes 1 to 3 to states and back through a
 * static map.
 */
package ch.miretec.ilp.integration.client;

import ch.miretec.ilp.base.co.LocalizedString;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ILPServerCommunicationException extends Exception {
    private static final String LOCALIZED_INSTANCE_SERVER_COMMUNICATION = "ServerCommunication";

    /**
     * Each state's code is the key for both the reverse lookup map and the localized description.
     */
    public static enum ServerCommunicationState {
        SERVER_COMMUNICATION_STATE_NO_CONNECTION(1), // no connection to server
        SERVER_COMMUNICATION_STATE_INVALID_PARAMETER(2), // invalid parameters send to server
        SERVER_COMMUNICATION_STATE_INVALID_SERVICE(3); // invalid service

        private int code;
        // initialize reverted lookup map
        private static final Map<Integer, ServerCommunicationState> lookup = new HashMap<>();
        static {
            // Runs once the enum constants exist, so every state is registered under its code.
            for (ServerCommunicationState state : EnumSet.allOf(ServerCommunicationState.class)) {
                lookup.put(state.getCode(), state);
            }
        }

        ServerCommunicationState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for any code without a state, e.g. 0 or 4.
         */
        public static ServerCommunicationState get(int code) {
            return lookup.get(code);
        }

        public static ServerCommunicationState get(String code) {
            // Integer.parseInt throws NumberFormatException for non-numeric text; a number with no
            // state yields null.
            int intcode = Integer.parseInt(code);
            return lookup.get(intcode);
        }

        @Override
        public String toString() {
            return "ServerCommunicationState. " + name() + "(" + code + ")";
        }
    }

    /**
     * May be null, since no constructor checks it; the description then uses code 0.
     */
    private ServerCommunicationState state;

    public ILPServerCommunicationException(ServerCommunicationState state) {
        super();
        this.state = state;
    }

    public ILPServerCommunicationException(ServerCommunicationState state, String message) {
        super(message);
        this.state = state;
    }

    public ILPServerCommunicationException(ServerCommunicationState state, String message, Throwable cause) {
        super(message, cause);
        this.state = state;
    }

    public String localizedStatusDescription(ServerCommunicationState state) {
        // A null state becomes "0". Locale.ENGLISH keeps the digits ASCII, so the lookup key
        // always matches, e.g. "2".
        String errorCode = String.format(Locale.ENGLISH, "%d", state != null ? state.getCode() : 0);
        return LocalizedString.getInstance(LOCALIZED_INSTANCE_SERVER_COMMUNICATION).lookup(errorCode);
    }

    @Override
    public String toString() {
        // getMessage is null after the state-only constructor, so the text then ends in "null".
        return "ILPServerCommunicationException(" + state + "):" + localizedStatusDescription(state) + ". "
                + this.getMessage();
    }
}
