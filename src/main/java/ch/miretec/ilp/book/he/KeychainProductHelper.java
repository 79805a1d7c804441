/*
 * Records which products are unlocked in the profile keychain from ILPBookRegistry, under service
 * "Product", with the product id as account and the unlock date as password. A static map caches
 * the last known unlocked state per id. unlockProductId writes the date and stores the keychain,
 * lockProductId removes the entry and stores only on request, and isUnlockedProductId reads the
 * cache before the keychain. The cache stays in step with the keychain only while changes go
 * through these methods.
 */
package ch.miretec.ilp.book.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.Keychain;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

// The product key is stored in the profile keychain with the service "Product"
// The user name is the product id
// The password is the date of unlocking

public class KeychainProductHelper {

    /**
     * Service name shared by every product entry in the keychain.
     */
    public static String KEYCHAIN_PRODUCT_SERVICE = "Product";

    private static Map<String, Boolean> productIdMap;
    private static ILogger logger = ILPLogManager.getLogger(KeychainProductHelper.class);

    /**
     * Created lazily with initial capacity 10; maps product id to the cached unlocked state.
     */
    public static Map<String, Boolean> productIdMap() {
        if (productIdMap == null) {
            productIdMap = new HashMap<String, Boolean>(10);
        }
        return productIdMap;
    }

    // MARK : Helper Functions
    public static String makeProductIdKeychainConform(final String apl) {
        // Returns the trailing part of the id after a "." separator, as computed by StringHelper.
        return StringHelper.extractTrailingString_after(apl, ".");
    }

    public static boolean unlockProductId(final String anId) {
        try {

            Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
            final String now = ConverterUtil.dateNowAsDDMMYYYYString();
            // The old entry is removed first so the stored unlock date becomes the current one.
            profileKeychain.removePassword(anId, KEYCHAIN_PRODUCT_SERVICE);
            profileKeychain.addPassword(anId, KEYCHAIN_PRODUCT_SERVICE, now.toCharArray());
            profileKeychain.store();

            logger.info(String.format(Locale.ENGLISH, "Unlocked product with id: %s", anId));
            // The cache is updated only after store succeeds; on failure it is left unchanged and
            // false is returned.
            KeychainProductHelper.productIdMap().put(anId, true);
            return true;
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Could not store unlock of %s in keychain", anId), e);
            return false;
        }
    }

    public static boolean lockProductId(final String anId, final boolean saveChanges) {
        try {

            Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
            // Logs only when the product was unlocked; this check may also fill the cache from the
            // keychain.
            if (isUnlockedProductId(anId)) {
                logger.info(String.format(Locale.ENGLISH, "Locked product with id: %s", anId));
            }
            profileKeychain.removePassword(anId, KEYCHAIN_PRODUCT_SERVICE);

            // Passing false lets callers remove several entries and persist them once through
            // store().
            if (saveChanges) {
                profileKeychain.store();
            }
            // The cache is set to locked even when the change has not been stored yet.
            KeychainProductHelper.productIdMap().put(anId, false);
            return true;
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Could not store lock of %s in keychain", anId), e);
            return false;
        }
    }

    public static boolean isUnlockedProductId(final String anId) {

        // A cached value, including false, is returned without touching the keychain.
        Boolean isUnlockedCached = KeychainProductHelper.productIdMap().get(anId);
        if (isUnlockedCached != null) {
            return isUnlockedCached;
        }

        boolean isUnlocked = false;
        try {

            final String password = ILPBookRegistry.instance().getProfileKeychain().getPassword(anId, KEYCHAIN_PRODUCT_SERVICE);
            // Any non-empty password counts as unlocked, whatever date it holds.
            if (password != null && password.length() > 0) {
                isUnlocked = true;
            }
            KeychainProductHelper.productIdMap().put(anId, isUnlocked);
        } catch (Exception e) {
            // On error the cache is not updated and false is returned, so the next call reads the
            // keychain again.
            logger.error(String.format(Locale.ENGLISH, "Cannot get info about product: %s", anId));
        }

        return isUnlocked;
    }

    public static String installationDateOfProductId(final String anId) {

        // Returns the date written by unlockProductId, or "not installed" when there is none or
        // the read fails; the cache is not used.
        String password = null;
        try {
            password = ILPBookRegistry.instance().getProfileKeychain().getPassword(anId, KEYCHAIN_PRODUCT_SERVICE);
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Cannot get installationDate of product: %s", anId));
            password = null;
        }
        if (password != null && password.length() > 0) {
            return password;
        } else {
            return "not installed";
        }
    }

    public static boolean store() {

        // Persists pending keychain changes, e.g. after lockProductId was called with saveChanges
        // false.
        Keychain profileKeychain = ILPBookRegistry.instance().getProfileKeychain();
        try {
            profileKeychain.store();
            return true;
        } catch (Exception e) {
            logger.error(String.format(Locale.ENGLISH, "Could not store keychain"), e);
            return false;
        }
    }
}
