/*
 * Declares what a shareable model offers: whether it was sent or received, and its ILPSharing
 * records as an ORMLite foreign collection. It also gives its sharing type both as a stored
 * integer and as the SharingType enum, and the sharing that belongs to a given transaction.
 * SharingType maps the integer codes 0, 1 and 2 to none, sent and received.
 */
package ch.miretec.ilp.book.mo;

import com.j256.ormlite.dao.ForeignCollection;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public interface SharingModel {

    boolean isSent();

    boolean isReceived();

    ForeignCollection<ILPSharing> getSharings();

    void addSharingsObject(ILPSharing sharing);

    void removeSharingsObject(ILPSharing sharing);

    void setSharings(ForeignCollection<ILPSharing> sharings);

    Integer getSharingType();

    void setSharingType(Integer sharedStateInteger);

    SharingType getSharingTypeEnum();

    void setSharingTypeEnum(SharingType sharingType);

    public ILPSharing sharingInTransaction(ILPSharingTransaction sharingTransaction);

    public enum SharingType {
        SHARING_TYPE_NONE(0),
        SHARING_TYPE_SENT(1),
        SHARING_TYPE_RECEIVED(2);

        private static final Map<Integer, SharingType> lookup = new HashMap<>();

        static {
            for (SharingType s : EnumSet.allOf(SharingType.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        private int code;

        SharingType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static SharingType get(int code) {
            return lookup.get(code);
        }

        public static SharingType get(String code) {
            // A string that is not a decimal integer throws NumberFormatException, and a number
            // with no constant, for example "5", gives null.
            int codeInt = Integer.parseInt(code);
            return lookup.get(codeInt);
        }
    }

}
