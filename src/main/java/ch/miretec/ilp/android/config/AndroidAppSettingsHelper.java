package ch.miretec.ilp.android.config;

import ch.miretec.ilp.android.base.helper.AndroidApplicationConfig;
import ch.miretec.ilp.android.base.helper.AndroidResourceHelper;
import ch.miretec.ilp.android.base.helper.AndroidViewBuilder;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.PropertyHelper;
import ch.miretec.ilp.co.AbstractAppSettingsHelper;

/**
 * This class covers the android specific configuration of ilp.
 */
public abstract class AndroidAppSettingsHelper extends AbstractAppSettingsHelper {

	private static final ILogger logger = ILPLogManager.getLogger(AndroidAppSettingsHelper.class);

	/**
	 * Set the cluster type to release type.
	 */
	protected void determineClusterType() {
		
		// Always the release cluster here. The test and integration branches below are taken only
		// if a subclass overrides this method.
		ILPBaseTypes.ClusterType clType = ILPBaseTypes.ClusterType.CLUSTER_TYPE_RELEASE;
		ILPBaseSettingsHelper.instance().setClusterType(clType);

	}

	@Override
	/**
	 * Android has one file with all extended settings, so for the optional properties we read the sqm file that fits to the identified cluster
	 */
	public void initializeRegistryAndSettings() {
		// setup the basic possible values
		determineClusterType();

		// The cluster type picks which sqm file supplies the optional properties.
		String sqmFile;
		if (ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_TEST) {
			sqmFile = getTestSqmFile();
		} else if (ILPBaseSettingsHelper.instance().currentClusterType() == ILPBaseTypes.ClusterType.CLUSTER_TYPE_INTEGRATION) {
			sqmFile = getIntegrationSqmFile();
		} else {
			sqmFile = getReleaseSqmFile();
		}

		AndroidAppInitializer initializer = AndroidAppInitializer.instance();
		PropertyHelper hlp = new PropertyHelper();
		// The initializer's activity must already be set, as done in startApplication(activity,
		// ...).
		AndroidResourceHelper resourceHelper = new AndroidResourceHelper(ILPBaseRegistry.instance().getApplicationId(), initializer.getActivity());
		optionalProperties = hlp.loadFromFilename(sqmFile, resourceHelper);

		// optionalProperties is filled before the super call runs.
		super.initializeRegistryAndSettings();
	}

	/**
	 * Initialize view factories that build android specific views
	 */
	@Override
	public void initializeViewFactories() {
		super.initializeViewFactories();

		AndroidApplicationConfig.instance().setAndroidViewBuilder(new AndroidViewBuilder());
	}

	@Override
	protected String getLocalWizardBaseUrl() {
		return null;
	}
}
