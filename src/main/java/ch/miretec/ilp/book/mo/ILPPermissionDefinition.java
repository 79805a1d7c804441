/*
 * Persists one permission grant that ties a permission product to a typed scope and a value, and
 * decides whether that grant covers a given exercise, issue or course. Every accept method first
 * compares the stored md5 with one rebuilt from the permission value, the scope value and the type
 * name, so the setters for those three fields recompute it. A missing or mismatching md5 rejects
 * every check. A global scope then accepts anything, while the other scopes compare the scope
 * value with references taken from the target, and the exercise check falls back to the issue
 * check. The class also resolves the exercise or issue that a scope value points to through
 * ILPCourseManager, and tracks a sharing type and its sharings collection.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition.ScopeType;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;

@DatabaseTable(tableName = ILPPermissionDefinition.TABLE_NAME)
public class ILPPermissionDefinition extends ILPAbstractDefinition implements SharingModel {

	public static final String  TABLE_NAME = "ZILPPERMISSIONDEFINITION",
			                    PERMISSION_TYPE_DEFINITION_FK_FIELD_NAME = "ZPERMISSIONTYPEDEFINITION",
			                    PERMISSION_PRODUCT_FK_FIELD_NAME = "ZPERMISSIONPRODUCT",
			                    PERMISSION_VALUE_FIELD_NAME = "ZPERMISSIONVALUE",
			                    PERMISSION_SCOPE_VALUE_FIELD_NAME = "ZPERMISSIONSCOPEVALUE",
			                    MD5_FIELD_NAME = "ZMD5",
			                    SHARING_FK_FIELD_NAME = "ZSHARING", 
		                        SHARINGTYPE_FIELD_NAME = "ZSHARINGTYPE";
	
	private static ILogger logger = ILPLogManager.getLogger(ILPPermissionDefinition.class);
	
	@DatabaseField(columnName = PERMISSION_VALUE_FIELD_NAME)
	private String permissionValue;

	@DatabaseField(columnName = PERMISSION_SCOPE_VALUE_FIELD_NAME)
	private String permissionScopeValue;

	/**
	 * Required and indexed; auto-refresh loads the product, and through it the license read by
	 * hasLicenseAuthorized.
	 */
	@DatabaseField(columnName = PERMISSION_PRODUCT_FK_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
	private ILPPermissionProduct permissionProduct;

	/**
	 * Its scope type selects which branch of each accept method applies, and its name is part of
	 * the md5 input.
	 */
	@DatabaseField(columnName = PERMISSION_TYPE_DEFINITION_FK_FIELD_NAME, canBeNull = false, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPPermissionTypeDefinition permissionTypeDefinition;
	
	// Used to store the result of all value fields to enable tamper detection.
	@DatabaseField(columnName = MD5_FIELD_NAME, canBeNull = true)
	private String md5;
	
	/**
	 * Null is read as SHARING_TYPE_NONE by getSharingTypeEnum.
	 */
	@DatabaseField(columnName = SHARINGTYPE_FIELD_NAME, index = true, canBeNull = true)
	protected Integer sharingType;
	
	/**
	 * Sharings come back ordered by the ZCREATIONDATE column of the sharing table.
	 */
	@ForeignCollectionField(orderColumnName = "ZCREATIONDATE")
	protected ForeignCollection<ILPSharing> sharings;
	
	public String getPermissionValue() {
		return this.permissionValue;
	}

	/**
	 * Each setter for a hashed field rebuilds the md5 at once, so a value changed through it still
	 * passes verifyMd5.
	 */
	public void setPermissionValue( final String permissionValue ) {
		this.permissionValue = permissionValue; 
		this.updateMd5();
	}

	public ILPPermissionProduct getPermissionProduct() {
		return this.permissionProduct;
	}

	/**
	 * The product is not part of the md5 input, so no rebuild is needed here.
	 */
	public void setPermissionProduct( final ILPPermissionProduct permissionProduct ) {
		this.permissionProduct = permissionProduct;
	}

	public ILPPermissionTypeDefinition getPermissionTypeDefinition() {
		return this.permissionTypeDefinition;
	}

	public void setPermissionTypeDefinition( final ILPPermissionTypeDefinition permissionTypeDefinition ) {
		this.permissionTypeDefinition = permissionTypeDefinition;
		this.updateMd5();
	}

	public String getPermissionScopeValue() {
		return this.permissionScopeValue;
	}

	public void setPermissionScopeValue( final String permissionScopeValue ) {
		this.permissionScopeValue = permissionScopeValue;
		this.updateMd5();
	}
	
	/**
	 * Returns true on the first matching scope branch. If no scope-specific branch matches, it
	 * falls back to the issue-level rules for the exercise's issue, so a product reference, course
	 * id or mandant id grant also covers all exercises of a matching issue. A null exercise only
	 * passes under the global scope.
	 */
	public boolean accept( final ILPExercise exercise ) {

		// Reject if the stored md5 does not match the values.
		if( this.verifyMd5() == false ) {
			return false;
		}
		// Check if permissionTypeGlobal exists.
		if( ScopeType.PERMISSION_SCOPE_GLOBAL.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
			return true;
		}
		// Check if the given exercise is not null
		if( exercise != null ) {
			// Check if permissionTypeProductReference exists and valid
			if( ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE.equals( this.permissionTypeDefinition.getScopeTypeEnum() )
												&& exercise.getExerciseDefinition().getExerciseProduct().getProductReference().equals( this.permissionScopeValue ) ) {
				return true;
			}

			// Check if permissionTypeExerciseReference exists and valid
			if( ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
				final String issueProductReference = this.getIssueProductReference();
				final ExerciseGroup exerciseGroup = this.getExerciseGroup();
				final String exerciseReference = this.getExerciseReference();

				// The group is compared by its int code; the exercise reference and the issue's
				// product reference must be equal strings.
				if( exercise.getReference() != null && 
						exercise.getReference().equals( exerciseReference ) && 
							exercise.getExerciseGroup().getCode() == exerciseGroup.getCode() && 
								exercise.getIssue().getIssueProduct().getProductReference().equals( issueProductReference ) ) {
					return true;
				}
			}
			// Check if permissionTypeNodeId exists and valid
			if( ScopeType.PERMISSION_SCOPE_NODEID.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
				if( exercise.getNodeId() != null && exercise.getNodeId().equals( this.permissionScopeValue ) ) {
					return true;
				}
				// Second attempt with only the part of the scope value before the first
				// underscore, so a node id stored with a suffix still matches the exercise's short
				// node id.
				final String shortExerciseId = StringHelper.extractStringFrom_until( this.permissionScopeValue, "_" );
				if( exercise.getNodeId() != null && exercise.getNodeId().equals( shortExerciseId ) ) {
					return true;
				}
			}
			// Check if permissionTypeExerciseGroup exists and valid
			if( ScopeType.PERMISSION_SCOPE_EXERCISEGROUP.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
				// A group scope is matched only when the scope value is numeric and equals the
				// exercise's group number, so a value of "3" accepts exercises whose group is 3.
				if( StringHelper.isNumericString( this.permissionScopeValue ) && exercise.getGroup() != null && exercise.getGroup().equals( Integer.valueOf( this.permissionScopeValue ) ) ) {
					return true;
				}
			}
			// Check if issue matches with accept(ILPIssueDef issueDef)
			if( this.accept( exercise.getIssue() ) ) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Applies the product reference, course id and mandant id scopes to an issue; any other
	 * non-global scope returns false here.
	 */
	public boolean accept( final ILPIssueDef issueDef ) {

		// Reject if the stored md5 does not match the values.
		if( this.verifyMd5() == false ) {
			return false;
		}
		// Check if permissionTypeGlobal exists.
		if( ScopeType.PERMISSION_SCOPE_GLOBAL.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
			return true;
		}
		// Check if the given issue is not null
		if( issueDef != null ) {
			// Check if permissionTypeProductReference exists and valid
			if( ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE.equals(
							this.permissionTypeDefinition.getScopeTypeEnum() ) && issueDef.getIssueProduct().getProductReference().equals( this.permissionScopeValue ) ) {
				return true;
			}

			// Check if permissionTypeProductReference exists and valid
			if( ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE.equals(
							this.permissionTypeDefinition.getScopeTypeEnum() ) && issueDef.getCourse().getCourseProduct().getProductReference().equals( this.permissionScopeValue ) ) {
				return true;
			}

			// Check if permissionTypeCourseIdentifier exists and valid
			if( ScopeType.PERMISSION_SCOPE_COURSEID.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) && issueDef.getIssueProduct().getCourseProduct().getCourseIdentifier().equals(
							this.permissionScopeValue ) ) {
				return true;
			}

			// Check if permissionTypeMandantId exists and valid
			if( ScopeType.PERMISSION_SCOPE_MANDANTID.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) && issueDef.getIssueProduct().getCourseProduct().getMandantId().equals(
							this.permissionScopeValue ) ) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Unlike the issue check, each scope branch returns its comparison result directly instead of
	 * falling through to later branches.
	 */
	public boolean accept( final ILPCourseDef courseDef ) {

		// Reject if the stored md5 does not match the values.
		if( this.verifyMd5() == false ) {
			return false;
		}
		// Check if permissionTypeGlobal exists.
		if( ScopeType.PERMISSION_SCOPE_GLOBAL.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
			return true;
		}
		// Check if the given course is not null
		if( courseDef != null ) {
			// Check if permissionTypeProductReference exists and valid

			if( ScopeType.PERMISSION_SCOPE_PRODUCTREFERENCE.equals(
							this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
				return courseDef.getCourseProduct().getProductReference().equals( this.permissionScopeValue );
			}

			// Check if permissionTypeCourseIdentifier exists and valid
			if( ScopeType.PERMISSION_SCOPE_COURSEID.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
				return courseDef.getCourseProduct().getCourseIdentifier().equals( this.permissionScopeValue );
			}

			// Check if permissionTypeMandantId exists and valid
			if( ScopeType.PERMISSION_SCOPE_MANDANTID.equals( this.permissionTypeDefinition.getScopeTypeEnum() ) ) {
				return courseDef.getCourseProduct().getMandantId().equals( this.permissionScopeValue );
			}
		}
		return false;
	}

	/**
	 * False when the product has no license or the license is not authorized.
	 */
	public boolean hasLicenseAuthorized() {
		final ILPLicense license = this.getPermissionProduct().getLicense();
		return (license != null) && license.isLicenseAuthorized();
	}

	public String getMd5() {
		return this.md5;
	}

	public void setMd5( final String md5 ) {
		this.md5 = md5;
	}

	/**
	 * Concatenates fixed text with the permission value, the scope value and the type definition
	 * name, then hashes the result with StringHelper.md5hash. A null scope value contributes an
	 * empty string and a missing type definition contributes 0, so only the order and content of
	 * these three fields change the hash.
	 */
	protected String buildMd5() {

		final StringBuffer plainText = new StringBuffer( "Yj?d#s" );
		plainText.append( String.format( Locale.ENGLISH, "ZH;%s", this.permissionValue ) );
		plainText.append( String.format( Locale.ENGLISH, "q%sPs", this.permissionScopeValue == null ? "" : this.permissionScopeValue ) );
		plainText.append( String.format( Locale.ENGLISH, "$s%sWq", this.permissionTypeDefinition != null ? this.permissionTypeDefinition.getName() : 0 ) );
		plainText.append( "sAls68U" );

		return StringHelper.md5hash( plainText.toString() );
	}

	/**
	 * Call after changing any hashed field by a route other than the setters above; setMd5 stores
	 * a value without recomputing it.
	 */
	public void updateMd5() {
		this.md5 = this.buildMd5();
	}

	/**
	 * Only node id and exercise reference scopes resolve to an exercise; other scopes, a failed
	 * lookup or any exception give null.
	 */
	public ILPExercise getExercise() {

		try {
			// Fetch exercise by nodeId.
			if( this.getPermissionTypeDefinition().getScopeTypeEnum() == ScopeType.PERMISSION_SCOPE_NODEID ) {
				final String nodeId = this.getPermissionScopeValue();
				ILPExercise exercise = ILPCourseManager.instance().fetchExerciseWithNodeId( nodeId, null );
				if( exercise == null ) {
					// Falls back to the node id part before the first underscore, matching the
					// second test in accept(ILPExercise).
					final String shortExerciseId = StringHelper.extractStringFrom_until( this.getPermissionScopeValue(), "_" );
					exercise = ILPCourseManager.instance().fetchExerciseWithNodeId( shortExerciseId, null );
				}
				return exercise;
			}

			// Fetch exercise by reference.
			if( this.getPermissionTypeDefinition().getScopeTypeEnum() == ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE ) {
				final ILPIssueDef issue = this.getIssue();
				final ExerciseGroup exerciseGroup = this.getExerciseGroup();
				final String exerciseReference = this.getExerciseReference();

				// A scope value whose issue product reference finds no issue yields null rather
				// than a query without an issue.
				if( issue != null ) {
					return ILPCourseManager.instance().fetchExerciseWithReferenceLike_issue_exerciseGroup( exerciseReference, issue, exerciseGroup );
				}
			}
		} // Catch all.
		catch( final Exception e ) {
			logger.error( "Could not fetch exercise from permissionDefinition: " + this, e );
		}
		return null;
	}

	/**
	 * Throws unless the scope is the exercise reference scope; a blank scope value gives null.
	 */
	private String getExerciseReference() {
		if( this.getPermissionTypeDefinition() == null || this.getPermissionTypeDefinition().getScopeTypeEnum() == null || this.getPermissionTypeDefinition().getScopeTypeEnum() != ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE ) {
			throw new UnsupportedOperationException( "This method is only suppored on a definition with scopeType: ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE." );
		}
		if( StringHelper.isNotBlank( this.permissionScopeValue ) ) {
			return StringHelper.extractTrailingString_after( this.permissionScopeValue, "-" );
		}
		return null;
	}

	/**
	 * Allowed for the exercise reference and exercise group scopes, and returns the part of the
	 * scope value before the dash, or an empty string when the value is blank.
	 */
	private String getIssueProductReference() {
		if( this.getPermissionTypeDefinition() == null || this.getPermissionTypeDefinition().getScopeTypeEnum() == null || (this.getPermissionTypeDefinition().getScopeTypeEnum() != ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE && this.getPermissionTypeDefinition().getScopeTypeEnum() != ScopeType.PERMISSION_SCOPE_EXERCISEGROUP) ) {
			throw new UnsupportedOperationException( "This method is only suppored on a definition with ScopeType: ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE and PERMISSION_SCOPE_EXERCISEGROUP" );
		}
		if( StringHelper.isNotBlank( this.permissionScopeValue ) ) {
			return StringHelper.extractStringFrom_until( this.permissionScopeValue, "-" );
		}
		return "";
	}

	/**
	 * Resolves the issue through its issue product reference, so it inherits the scope restriction
	 * and throws for any scope other than exercise reference or exercise group.
	 */
	public ILPIssueDef getIssue() {

		final String issueProductReference = this.getIssueProductReference();
		final ILPIssueProduct issueProduct = ILPCourseManager.instance().fetchIssueProductByIssueProductReference( issueProductReference );
		if( issueProduct != null ) {
			return issueProduct.getIssue();
		}
		return null;
	}

	private ExerciseGroup getExerciseGroup() {
		if( this.getPermissionTypeDefinition() == null || this.getPermissionTypeDefinition().getScopeTypeEnum() == null || (this.getPermissionTypeDefinition().getScopeTypeEnum() != ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE && this.getPermissionTypeDefinition().getScopeTypeEnum() != ScopeType.PERMISSION_SCOPE_EXERCISEGROUP) ) {
			throw new UnsupportedOperationException( "This method is only supported on a definition with scopeType: PERMISSION_SCOPE_EXERCISEREFERENCE and PERMISSION_SCOPE_EXERCISEGROUP" );
		}
		final String exerciseGroupCode;

		// In an exercise reference scope the group code lies between dashes; in an exercise group
		// scope it is everything after the dash.
		if( this.getPermissionTypeDefinition().getScopeTypeEnum() == ScopeType.PERMISSION_SCOPE_EXERCISEREFERENCE ) {
			exerciseGroupCode = StringHelper.extractStringFrom_after_until( this.permissionScopeValue, "-", "-" );
		}
		else {
			exerciseGroupCode = StringHelper.extractStringFrom_after( this.permissionScopeValue, "-" );
		}

		// A non-numeric code, for example an empty part, gives null instead of an Integer.valueOf
		// failure.
		if( StringHelper.isNumericString( exerciseGroupCode ) ) {
			return ExerciseGroup.get( Integer.valueOf( exerciseGroupCode ) );
		}
		return null;
	}

	/**
	 * Boolean.valueOf is true only for "true" in any letter case; null or any other text gives
	 * false.
	 */
	public boolean isPermissionValueTrue() {
		return Boolean.valueOf( this.permissionValue );
	}

	/**
	 * A null md5 always fails. A mismatch is logged as a warning and returns false, which makes
	 * each accept method reject.
	 */
	public boolean verifyMd5() {
		if( this.md5 == null ) {
			return false;
		}
		final String checkMd5 = this.buildMd5();
		final boolean result = this.md5.equals( checkMd5 );
		if( !result ) {
			logger.warn( String.format( "Internal verification failed on permissionDefinition: %s", this.permissionProduct ) );
		}
		return result;
	}

	// SharingModel
	public Integer getSharingType() {
		return this.sharingType;
	}

	public void setSharingType( final Integer sharingType ) {
		this.sharingType = sharingType;
	}

	public SharingType getSharingTypeEnum() {
		return this.sharingType != null ? SharingType.get( this.sharingType.intValue() ) : SharingType.SHARING_TYPE_NONE;
	}

	/**
	 * Passing null throws, since getCode is called on it.
	 */
	public void setSharingTypeEnum( final SharingType sharingTypeEnum ) {
		this.sharingType = sharingTypeEnum.getCode();
	}

	/**
	 * Lazily attaches an empty DAO-backed collection, just as ILPOrderSystem does for its SKU
	 * mappings; if that fails, it logs, shows an internal-error notice and may return null.
	 */
	public ForeignCollection<ILPSharing> getSharings() {
		if( this.sharings == null ) {
			try {
				ILPPersistenceManager.instance().getPermissionDefinitionDao().assignEmptyForeignCollection( this, "sharings" );
				this.sharings.refreshCollection();
			}
			catch( final SQLException e ) {
				logger.error( "Could not create empty foreign collection for sharings", e );
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode( "message.internalError" );
			}
		}
		return this.sharings;
	}

	public void setSharings( final ForeignCollection<ILPSharing> sharings ) {
		this.sharings = sharings;
	}

	public void addSharingsObject( final ILPSharing sharings ) {
		this.getSharings().add( sharings );
	}

	public void removeSharingsObject( final ILPSharing sharings ) {
		this.getSharings().remove( sharings );
	}

	/**
	 * Returns the first sharing of this definition that belongs to the given transaction, or null
	 * when none does or iteration fails. The try-with-resources closes the database iterator even
	 * after an early return.
	 */
	public ILPSharing sharingInTransaction( final ILPSharingTransaction sharingTransaction ) {
		try( CloseableIterator<ILPSharing> sharingIterator = this.getSharings().closeableIterator(); ) {
			while( sharingIterator.hasNext() ) {
				final ILPSharing sharing = sharingIterator.next();
				// Refresh to get transaction collection.
				ILPPersistenceManager.instance().refreshSharing( sharing );
				if( sharingTransaction.getSharings().contains( sharing ) ) {
					return sharing;
				}
			}
		}
		catch( final IOException e ) {
			logger.error( "Could not iterate over sharings. ", e );
		}
		return null;
	}

	public boolean isReceived() {
		return this.getSharingTypeEnum() == SharingType.SHARING_TYPE_RECEIVED;
	}

	public boolean isSent() {
		return this.getSharingTypeEnum() == SharingType.SHARING_TYPE_SENT;
	}

	@Override
	public String toString() {
		return "ILPPermissionDefinition [permissionValue=" + this.permissionValue + ", permissionScopeValue=" + this.permissionScopeValue + ", permissionTypeDefinition=" + this.permissionTypeDefinition + "]";
	}

}
