/*
 * Defines the integer-coded enums for the cloud connection state and the cloud service kind, plus
 * string constants shared by the cloud code. Each enum fills a static map from code to constant
 * when the class loads. Its get(int) reads that map and returns a default constant for codes it
 * does not know. Service types can also be resolved through their localized display names. The
 * path prefix and the pending-list file name are read by ILPCloudService when it resolves local
 * paths and stores its queue of pending actions.
 */
package ch.miretec.ilp.book.cl;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILPCloudTypes {

    private static ILogger logger = ILPLogManager.getLogger(ILPCloudTypes.class);


    /*
     * CloudStatus
     */
    
    public enum CloudState {
        CLOUD_STATE_UNKNOWN(0),
        CLOUD_STATE_NOCLOUD(1),
        CLOUD_STATE_CONNECTED(2),
        CLOUD_STATE_DISCONNECTED(3);

        /**
         * The static block fills this map after all constants exist, so get(2) gives
         * CLOUD_STATE_CONNECTED and get(7) falls back to CLOUD_STATE_UNKNOWN.
         */
        private static final Map<Integer,CloudState> lookup = new HashMap<Integer,CloudState>();
        static {
            for(CloudState s : EnumSet.allOf(CloudState.class))
                 lookup.put(s.getCode(), s);
        }
        private int code;
        private CloudState(int stateCode) {
            this.code = stateCode;
        }

        public int getCode() { return code; }

        public static CloudState get(int code) { 
             CloudState returnValue = lookup.get(code);
             return (returnValue == null ? CLOUD_STATE_UNKNOWN : returnValue);
        }
    }
    
    /*
     * ServiceType
     */

    public enum CloudServiceType {
        
        /**
         * The codes are not contiguous, so get(5) gives CLOUD_SERVICE_OTHER while get(1) falls
         * back to CLOUD_SERVICE_NONE.
         */
        CLOUD_SERVICE_NONE(0),
        CLOUD_SERVICE_OTHER(5),
        CLOUD_SERVICE_AMAZONS3(6);
        
        private static final Map<Integer,CloudServiceType> lookup = new HashMap<Integer,CloudServiceType>();

        static {
            for(CloudServiceType s : EnumSet.allOf(CloudServiceType.class))
                 lookup.put(s.getCode(), s);
        }
        
        private int code;
        private CloudServiceType(int stateCode) {
            this.code = stateCode;
        }

        /**
         * The constant's name, such as "CLOUD_SERVICE_AMAZONS3", is the key for the localized
         * text.
         */
        public String localizedName() {
            return LocalizedString.getInstance().lookup(this.name());
        }
        
        @Override
        public String toString() {
            return "CloudServiceType:" + name();
        }
        public int getCode() { return code; }
        
        public static CloudServiceType get(int code) { 
             CloudServiceType returnValue = lookup.get(code);
             return (returnValue == null ? CLOUD_SERVICE_NONE : returnValue);
        }

        /**
         * This scans every entry and compares the argument with each localized name; a name that
         * matches none logs a warning and yields CLOUD_SERVICE_NONE.
         */
        public static CloudServiceType get(String localizedName) {
            for (int key: lookup.keySet()) {
                if (localizedName.equals(lookup.get(key).localizedName())) {
                    return lookup.get(key);
                }
            }
            logger.warn("No cloud service type found with name " + localizedName);
            return CLOUD_SERVICE_NONE;
       }
    };
    
    /**
     * Translates a service name into the serviceType enum and returns it.
     * @param name
     */
    public static CloudServiceType cloudServiceTypeFromName(String name) {
        // An empty name maps straight to CLOUD_SERVICE_NONE without searching.
        if (0 == name.length()) {
            return CloudServiceType.CLOUD_SERVICE_NONE; 
        }
        
        return CloudServiceType.get(name);
    }
    /**
     * Translates a serviceType enum into its name and returns it.
     * @param aServiceType
     */
    public static String cloudServiceNameFromType(CloudServiceType aServiceType) {
        List<CloudServiceType> typeList = new ArrayList<CloudServiceType>(EnumSet.allOf(CloudServiceType.class));                
        // The index lookup returns the same constant that was passed in, so the result is that
        // constant's localized name, not its raw enum name.
        return typeList.get(typeList.indexOf(aServiceType)).localizedName();
    }
    /**
     * Translates a serviceType enum into its localized name and returns it.
     * @param aServiceType
     */
    public static String cloudServiceLocalizedNameFromType(CloudServiceType aServiceType) {
        String name = cloudServiceNameFromType(aServiceType);
        // The already localized name is used as the key for a second lookup.
        return LocalizedString.getInstance().lookup(name);
    }

   
    /******************************************
     * 
     * 
     * Cloud Constants
     * 
     * 
     ******************************************/
    
    public static final String CLOUD_OBJECT_PROPERTY_DATE = "dateModified";
    public static final String CLOUD_OBJECT_PROPERTY_FILESIZE = "size";
    public static final String CLOUD_OBJECT_PROPERTY_PATH = "path";
    
    /**
     * Each suffix starts with a space, which keeps it apart from the path fragment it is appended
     * to.
     */
    public static final String CLOUD_ACTION_MAP_FILE_DATE_SUFFIX = " {#fileDate}";
    public static final String CLOUD_ACTION_MAP_META_DATA_SUFFIX = " {#meta}";
    public static final String CLOUD_ACTION_MAP_UPLOAD_SUFFIX = " {#upload}";
    public static final String CLOUD_ACTION_MAP_DELETE_SUFFIX = " {#delete}";
    public static final String CLOUD_ACTION_MAP_DOWNLOAD_SUFFIX = " {#download}";
    public static final String CLOUD_ACTION_MAP_CREATE_FOLDER_SUFFIX = " {#createFolder}";
    public static final String CLOUD_ACTION_MAP_FOLDER_SUFFIX = " {#FolderTransfer}";

    /**
     * expandLocalPathFromPathFragment strips this prefix and uses the rest as the local path, so
     * "[fullPath]/tmp/a.dat" becomes "/tmp/a.dat" instead of being joined to the local root
     * folder.
     */
    public static final String CLOUD_PATH_FULLPATH_PREFIX = "[fullPath]";
    
    /**
     * This name is appended directly to the library directory path. The file holds one entry per
     * line in UTF-8 and is deleted once the list is empty.
     */
    public static final String CLOUD_PENDING_ACTION_LIST_FILE_NAME = "pendingCloudActions.txt";


}
