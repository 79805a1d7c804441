/*
 * Maps a row of ZILPMANDANT: a named, identified record with cover image data, an environment
 * config and child collections of configs, properties, destination definitions and agents. Three
 * of those collections are created empty on first access if ORMLite has not set them, while agents
 * are returned as assigned. Agents are looked up by identifier, with a fallback to the one flagged
 * as default. Properties are fetched through the course manager with a default value, and
 * installation downloads the configs that the course manager reports as unsynchronized. Cover
 * images come either from a cached logo set or from the image zip's synchronized workspace folder.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.book.co.ILPAbstractPropertyModel;
import ch.miretec.ilp.book.co.ILPConfigurationManager;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

@DatabaseTable(tableName = ILPMandant.TABLE_NAME)
public class ILPMandant extends ILPAbstractPropertyModel {
	
	// / //////////////////////////////////////////////////////
	// ////////////// Constants (Field-Names) ///////////////////
	// /////////////////////////////////////////////////////////
	public static final String TABLE_NAME = "ZILPMANDANT";
	public static final String NAME_FIELD_NAME = "ZNAME";
	public static final String MANDANT_IDENTIFIER_FIELD_NAME = "ZMANDANTIDENTIFIER";
	public static final String COVER_FILENAME_FIELD_NAME = "ZCOVERFILENAME";
	public static final String INCOGNITO_FIELD_NAME = "ZINCOGNITO";
	public static final String ENVIRONMENT_CONFIG_FIELD_NAME = "ZENVIRONMENTCONFIG";
	public static final String IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME = "ZIMAGEZIPDESCRIPTOR";


	// /////////////////////////////////////////////////////////
	// ///////////////// Variables ///////////////////////////
	// /////////////////////////////////////////////////////////

	@DatabaseField(canBeNull = false, columnName = NAME_FIELD_NAME)
	private String name;

	/**
	 * canBeNull = false makes this column NOT NULL when ORMLite creates the table, as for name,
	 * incognito and environmentConfig.
	 */
	@DatabaseField(canBeNull = false, columnName = MANDANT_IDENTIFIER_FIELD_NAME, index = true)
	private String mandantIdentifier;
	
	/**
	 * Auto-refresh up to three levels loads the descriptor and its own foreign references when a
	 * mandant is queried; the getter still refreshes it again through the persistence manager.
	 */
	@DatabaseField(columnName = IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true,  maxForeignAutoRefreshLevel = 3)
	private ILPImageZipDescriptor imageZipDescriptor;

	@DatabaseField(columnName = COVER_FILENAME_FIELD_NAME)
	private String coverFilename;

	@DatabaseField(canBeNull = false, columnName = INCOGNITO_FIELD_NAME)
	private Boolean incognito;

	@DatabaseField(canBeNull = false, columnName = ENVIRONMENT_CONFIG_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPEnvironmentConfig environmentConfig;

	// ///////////////////////////////////////////////////////////////
	// Coll. of mandant configs (Virtual field in DB table)
	// ///////////////////////////////////////////////////////////////
	@ForeignCollectionField
	private ForeignCollection<ILPMandantConfig> mandantConfigs;

	// /////////////////////////////////////////////////////////////////
	// Collection of properties (Virtual field in the DB table)
	// ////////////////////////////////////////////////////////////////
	@ForeignCollectionField
	private ForeignCollection<ILPProperty> properties;
	
	// /////////////////////////////////////////////////////////////////
	// Collection of Destination Definitions (Virtual field in the DB table)
	// ////////////////////////////////////////////////////////////////
	@ForeignCollectionField
	private ForeignCollection<ILPDestinationDefinition> destinationDefinitions;
	
	//////////////////////////////////////////////////////////
	// Collection of agents (Virtual field in the DB table) //
	//////////////////////////////////////////////////////////
	@ForeignCollectionField
	private ForeignCollection<ILPAgent> agents;
	
	// /////////////////////////////////////////////////////////
	// //////////////////// Logger /////////////////////////////
	// /////////////////////////////////////////////////////////
	private static ILogger logger = ILPLogManager
			.getLogger(ILPMandant.class);

	// /////////////////////////////////////////////////////////
	// ///////////////// Getter / Setter Methods //////////////
	// /////////////////////////////////////////////////////////
	public String getMandantIdentifier() {
		return mandantIdentifier;
	}

	public void setMandantIdentifier(String mandantIdentifier) {
		this.mandantIdentifier = mandantIdentifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCoverFilename() {
		return coverFilename;
	}

	public void setCoverFilename(String coverFileReference) {
		this.coverFilename = coverFileReference;
	}

	public Boolean getIncognito() {
		return incognito;
	}

	public void setIncognito(Boolean incognito) {
		this.incognito = incognito;
	}

	public ILPEnvironmentConfig getEnvironmentConfig() {
		ILPPersistenceManager.instance().refreshEnvironmentConfig(environmentConfig);
		return environmentConfig;
	}

	public void setEnvironmentConfig(ILPEnvironmentConfig environmentConfig) {
		this.environmentConfig = environmentConfig;
	}

	/**
	 * ORMLite leaves the collection null when it has not populated it, e.g. for an instance built
	 * with new. An empty collection is then attached by field name, so the string must match the
	 * field, and it is refreshed from the database. If either call throws, the error is logged,
	 * the user sees an internal-error notice, and whatever the field then holds is returned, null
	 * if the assignment failed.
	 */
	public ForeignCollection<ILPMandantConfig> getMandantConfigs() {
		if (mandantConfigs == null) {
			try {
				ILPPersistenceManager.instance().getMandantDao().assignEmptyForeignCollection(this, "mandantConfigs");
				mandantConfigs.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for mandant.mandantConfigs", e);

				// Show user a message
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}

		return mandantConfigs;
	}

	public void setMandantConfigs(
			ForeignCollection<ILPMandantConfig> mandantConfigs) {
		this.mandantConfigs = mandantConfigs;
	}
	
	/**
	 * A property found for this mandant and key wins even when its value is null; only a missing
	 * property yields defaultValue.
	 */
	@Override
	public String propertyStringById_defaultValue(String propertyKey, String defaultValue) {
	  
		  String returnValue = defaultValue;
		  
		  ILPProperty property = ILPCourseManager.instance().fetchPropertyByMandantAndPropertyKey(this, propertyKey);
		   
	 	  if (property != null) {
	 	  	returnValue = property.getValue();
	     }
	 	  
	 	  return returnValue;
	 }

	/**
	 * Same lazy creation as getMandantConfigs, under the field name properties.
	 */
	public ForeignCollection<ILPProperty> getProperties() {
		if (properties == null) {
			try {
				ILPPersistenceManager.instance().getMandantDao().assignEmptyForeignCollection(this, "properties");
				properties.refreshCollection();
			} catch (SQLException e) {
				logger.error("Could not create empty foreign collection for mandant.properties", e);

				// Show user a message
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return properties;
	}

	public void setProperties(ForeignCollection<ILPProperty> properties) {
		this.properties = properties;
	}

	/**
	 * Same lazy creation as getMandantConfigs, under the field name destinationDefinitions.
	 */
	public ForeignCollection<ILPDestinationDefinition> getDestinationDefinitions() {
	  if (destinationDefinitions == null) {
	    try {
        ILPPersistenceManager.instance().getMandantDao().assignEmptyForeignCollection(this, "destinationDefinitions");
        destinationDefinitions.refreshCollection();
      } catch (SQLException e) {
        logger.error("Could not create empty foreign collection for mandant.destinationDefinitions", e);

        // Show user a message
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
	  }
		return destinationDefinitions;
	}

	public void setDestinationDefinitions(
			ForeignCollection<ILPDestinationDefinition> destinationDefinitions) {
		this.destinationDefinitions = destinationDefinitions;
	}
	
	/**
	 * Refreshes the descriptor through the persistence manager on every read before returning it.
	 */
	public ILPImageZipDescriptor getImageZipDescriptor() {
		ILPPersistenceManager.instance().refreshImageDescriptor(imageZipDescriptor);
		return imageZipDescriptor;
	}

	public void setImageZipDescriptor(
			ILPImageZipDescriptor imageDescriptor) {
		this.imageZipDescriptor = imageDescriptor;
	}

	/**
	 * Unlike the three collection getters above, this returns the field as set, with no lazy
	 * creation.
	 */
	public ForeignCollection<ILPAgent> getAgents() {
		return agents;
	}

	public void setAgents(ForeignCollection<ILPAgent> agents) {
		this.agents = agents;
	}
	
  /**
   * A null or empty id goes straight to defaultAgent. Otherwise the first agent whose identifier
   * equals the id exactly is returned. With no match, a warning is logged and defaultAgent is
   * used, which may itself return null.
   */
  public ILPAgent agentWithId(String agentIdentifier) {
    ILPAgent returnValue = null;
    
    if (StringUtils.isEmpty(agentIdentifier)) {
      returnValue = defaultAgent();
    } else {
      // A closeable iterator can keep a database connection open for ORMLite's lazy collections,
      // so it is closed in finally even when the loop breaks or throws; errors on close are
      // ignored.
      CloseableIterator<ILPAgent> agentsIterator = getAgents().closeableIterator();
      
      try {
        while (agentsIterator.hasNext()) {
          ILPAgent agent = agentsIterator.next();
          
          if (agentIdentifier.equals(agent.getAgentIdentifier())) {
            returnValue = agent;
            break;
          }
        }
          
        // If we don't have a return value so far, check the default agent
        if (null == returnValue) {
          logger.warn("Could not find agent with key: " + agentIdentifier + ". Returning default agent");
          returnValue = defaultAgent();
        }
      } finally {
        try {
          agentsIterator.close();
        } catch (IOException ex) {
          // Ignore it
        }
      }   
    }
    
    return returnValue;
  }
  
  /**
   * Returns the first agent flagged as default in iteration order, or null when none is flagged;
   * the iterator is closed the same way as in agentWithId.
   */
  public ILPAgent defaultAgent() {
    ILPAgent returnValue = null;
    
    CloseableIterator<ILPAgent> agentsIterator = getAgents().closeableIterator();
    
    try {
      while (agentsIterator.hasNext()) {
        ILPAgent agent = agentsIterator.next();
        
        if (agent.isDefaultAgent()) {
          returnValue = agent;
          break;
        }
      }
    } finally {
      try {
        agentsIterator.close();
      } catch (IOException ex) {
        // Ignore it
      }
    }
    
    return returnValue;
  }
  
	/**
	 * Any exception from loading the cached logo is swallowed and yields null, so callers must
	 * handle a missing image.
	 */
	public UIImage getLogoImage() {
	  
	  UIImage returnValue = null;
	  
	  String filename = getCoverFilename();
	  
	  try {
	    UIImage image = UIImage.cachedImage(filename, "logos");
	    returnValue = image;    
	  } catch (Exception ex) {
	    // Ignore this exception. We simple don't show an image here.
	  } 
	  
	  return returnValue;
	}
	
	/**
	 * Inserts the size before the extension: cover.png with size 2x gives cover_2x.png. A name
	 * without an extension, e.g. cover, gives cover_2x. with a trailing dot, and a null cover
	 * filename gives null.
	 */
	public String getCoverImageName(String resourceSize) {
	  String returnValue = null;
	  
	  String orgName = getCoverFilename();
	  
	  if (orgName != null) {
	    returnValue = String.format("%s_%s.%s", FilenameUtils.removeExtension(orgName), resourceSize, FilenameUtils.getExtension(orgName));
	  }
	  
	  return returnValue;
	}
  
	// Same as getCoverFilename(), without a size suffix
	public String getCoverImageName() {
	  return getCoverFilename();
	}
	
	/**
	 * Passes the course manager's unsynchronized configs for this mandant to a new configuration
	 * manager, with both flags false.
	 */
	public void install() {
	  logger.info("Install mandant with identifier: " + this.getMandantIdentifier() + ".");   
	   
	  ILPConfigurationManager configurationManager = new ILPConfigurationManager();
	   
	  List<ILPMandantConfig> configs = ILPCourseManager.instance().fetchAllUnsynchronizedMandantConfigsByMandant(this);
	   
	  configurationManager.downloadAndInstallMandantConfigs(configs, false, false);
	}
	
	/**
	 * Counts as complete when the course manager reports no unsynchronized configs, treating a
	 * null list like an empty one; install uses the same query.
	 */
	public boolean isFullyInstalled() {
	  List<ILPMandantConfig> unsychronizedConfigs = ILPCourseManager.instance().fetchAllUnsynchronizedMandantConfigsByMandant(this);
	   
	  return ((unsychronizedConfigs == null) || unsychronizedConfigs.isEmpty());
	}
	
	public UIImage coverImageForMandant() {
	  return UIImage.imageFromPath(pathCoverImage());
  }
	
	/**
	 * Resolves the cover as installDirectory/coverFilename, where the directory is the workspace
	 * sync folder for the image zip's file reference; the initial empty string is always
	 * overwritten.
	 */
	private String pathCoverImage() {
	  String value = "";
	  
	  ILPImageZipDescriptor descriptor = getImageZipDescriptor();
	  String fileReference = descriptor.getImageZipFileReference();
	  
	  File installDirectory = ILPBaseTypes.getWorkspaceFileSynchFolder(fileReference);
	  String coverFilename = getCoverFilename();
	  
	  File file = new File(installDirectory, coverFilename);
	  value = file.getAbsolutePath();
	  
	  return value;
	}
}
