package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.he.ILPLogHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.cl.ILPCloudHelper;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.ia.IAAbstractResult;
import ch.miretec.ilp.book.ia.IADetailResult;
import ch.miretec.ilp.book.ia.atma.ILPAtmaClient;
import ch.miretec.ilp.book.ia.atma.ILPAtmaDownloadResult;
import ch.miretec.ilp.book.ia.atma.ILPFileAccessDTO;
import ch.miretec.ilp.book.ia.lima.ILPLimaClient;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenarioDefinition;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.pa.ILPAbstractExerciseDefinitionStrategy;
import ch.miretec.ilp.book.pa.ILPAbstractTopicDefinitionStrategy;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.syn.ILPProfileSynchronizer;
import ch.miretec.ilp.book.syn.ILPSynchronizer;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class ILPInstallationManager {

	private static ILogger logger = ILPLogManager.getLogger(ILPInstallationManager.class);




	/**
	 * The installation scope determines which type of product is currently installed.
	 * This is necessary because for example if we install a courseProduct, we also install all issues at once,
	 * during that action different installation methods will be called for the issues. If some issues are already
	 * loaded those more specific methods will call the finish-method on the progress indicator which would finish the whole
	 * install action, but some topics of an other issue still need to be processed.
	 */
	public enum InstallationScope {
		/**
		 * Each constant matches one product type handled by the install, uninstall and update
		 * switches; permission products set no scope.
		 */
		COURSE,
		ISSUE,
		TOPIC,
		EXERCISE,
		ASSET
	}

	/**
	 * Written by each public install, uninstall and update call before any nested work and read
	 * later, also inside license callbacks, so it holds whatever the most recent entry call set.
	 * It starts as null, in which case no nested level matches and nothing finalizes or finishes
	 * the indicator.
	 */
	private InstallationScope installationScope;



	/************************************************************************************************************
	 * Helper methods to handle different types of eProducts
	 ************************************************************************************************************/

	/**
	 * Install the given eProduct.
	 * If the eProduct is free or has an excerpt and has no license yet, a license order will be sent first
	 * to obtain a license of the eProduct.
	 * After that the license usage for the eProduct's license has to be obtained, which
	 * enables us to download the secured files from ATMA.
	 */
	public void installEProduct(ILPEProduct product, ILPProgressIndicator indicator) {
		indicator.showProgressBar();
		indicator.scrollTo();
		// The product type decides both the scope and which license and install chain runs; only
		// the chosen branch touches the indicator further.
		ILPEProduct.ProductType productTypeEnum = product.getProductTypeEnum();
		switch (productTypeEnum) {

		case PRODUCT_TYPE_COURSE_PRODUCT:
			installationScope = InstallationScope.COURSE;
			// A free or excerpt course without any license gets a license order first. Otherwise
			// installation needs an existing license read through getLicense(); if neither branch
			// matches, no installation starts and the indicator is left as shown.
			if ((product.getCourseProduct().isAvailableForFree() || product.getCourseProduct().hasExcerpt()) && product.determineLicense() == null) {
				createLicenseOrderAndInstallCourse(product.getCourseProduct(), indicator);
			} else if (product.getLicense() != null) {
				obtainLicenseUsageAndInstallCourse(product.getCourseProduct(), indicator);
			}
			break;

		case PRODUCT_TYPE_ISSUE_PRODUCT:
			installationScope = InstallationScope.ISSUE;
			// Issues use the same free-or-excerpt test as courses, but the fallback branch tests
			// determineLicense() instead of getLicense().
			if ((product.getIssueProduct().isAvailableForFree() || product.getIssueProduct().hasExcerpt()) && product.determineLicense() == null) {
				createLicenseOrderAndInstallIssue(product.getIssueProduct(), indicator);
			} else if (product.determineLicense() != null) {
				obtainLicenseUsageAndInstallIssue(product.getIssueProduct(), indicator);
			}
			break;

		case PRODUCT_TYPE_EXERCISE_PRODUCT:
			installationScope = InstallationScope.EXERCISE;
			// For exercise, asset and topic products a null availableForFree counts as free, so a
			// product without a price flag and without a license still gets a license order.
			if ((product.getAvailableForFree() == null || product.getAvailableForFree()) && product.determineLicense() == null) {
				createLicenseOrderAndInstallExercise(product.getExerciseProduct(), indicator);
			} else if (product.determineLicense() != null) {
				obtainLicenseUsageAndInstallExercise(product.getExerciseProduct(), indicator);
			}
			break;

		case PRODUCT_TYPE_ASSET_PRODUCT:
			installationScope = InstallationScope.ASSET;
			if ((product.getAvailableForFree() == null || product.getAvailableForFree()) && product.determineLicense() == null) {
				createLicenseOrderAndInstallAsset(product.getAssetProduct(), indicator);
			} else if (product.determineLicense() != null) {
				obtainLicenseUsageAndInstallAsset(product.getAssetProduct(), indicator);
			}
			break;

		case PRODUCT_TYPE_TOPIC_PRODUCT:
			installationScope = InstallationScope.TOPIC;
			if ((product.getAvailableForFree() == null || product.getAvailableForFree()) && product.determineLicense() == null) {
				createLicenseOrderAndInstallTopic(product.getTopicProduct(), indicator);
			} else if (product.determineLicense() != null) {
				obtainLicenseUsageAndInstallTopic(product.getTopicProduct(), indicator);
			}
			break;

		// Permission products carry no content, so installing one does nothing beyond showing the
		// progress bar.
		case PRODUCT_TYPE_PERMISSION_PRODUCT:
			break;
		default:
			logger.error("No product type defined to install eproduct: " + product);
			break;
		}
	}

	/**
	 * Progress is set to halfway while the order runs. Control continues only inside the callback:
	 * success moves on to license usage for the same product and indicator, failure ends the whole
	 * operation with the server result, so nothing after this call may assume the license exists
	 * yet.
	 */
	private void createLicenseOrderAndInstallIssue(final ILPIssueProduct issueProduct, final ILPProgressIndicator progressIndicator) {
		progressIndicator.setActivity(LocalizedString.getInstance().lookup("installation.manager.label.generateLicense"));
		progressIndicator.setProgress(0.5f);
		ILPOrderSystemManager orderSystemManager = new ILPOrderSystemManager();
		orderSystemManager.createLicenseOrderAndGetLicense(issueProduct.getEProduct(), new ILPOrderSystemManager.OnCreateLicenseOrderCallback() {
			@Override
			public void onSuccess(IAAbstractResult result) {
				logger.info("Successfully created a license for free eProduct. ");
				obtainLicenseUsageAndInstallIssue(issueProduct, progressIndicator);
			}
			@Override
			public void onFailure(IAAbstractResult result) {
				logger.error("Could not create license order for issueProduct: " + issueProduct + ". Abort issue installation: " + result);
				progressIndicator.finishWithFailure(result);
			}
		});
	}

	/**
	 * Same order-then-usage chain as the issue variant, applied to a course product; failure
	 * finishes the indicator with the order result.
	 */
	private void createLicenseOrderAndInstallCourse(final ILPCourseProduct courseProduct, final ILPProgressIndicator progressIndicator) {
		progressIndicator.setActivity(LocalizedString.getInstance().lookup("installation.manager.label.generateLicense"));
		progressIndicator.setProgress(0.5f);
		ILPOrderSystemManager orderSystemManager = new ILPOrderSystemManager();
		orderSystemManager.createLicenseOrderAndGetLicense(courseProduct.getEProduct(), new ILPOrderSystemManager.OnCreateLicenseOrderCallback() {
			@Override
			public void onSuccess(IAAbstractResult result) {
				logger.info("Successfully created a license for free eProduct. ");
				obtainLicenseUsageAndInstallCourse(courseProduct, progressIndicator);
			}
			@Override
			public void onFailure(IAAbstractResult result) {
				logger.error("Could not create license order for courseProduct: " + courseProduct + ". Abort course installation: " + result);
				progressIndicator.finishWithFailure(result);
			}
		});
	}

	/**
	 * Same order-then-usage chain, for an asset product; on success it continues with license
	 * usage and the asset install.
	 */
	private void createLicenseOrderAndInstallAsset(final ILPAssetProduct assetProduct, final ILPProgressIndicator progressIndicator) {
		progressIndicator.setActivity(LocalizedString.getInstance().lookup("installation.manager.label.generateLicense"));
		progressIndicator.setProgress(0.5f);
		ILPOrderSystemManager orderSystemManager = new ILPOrderSystemManager();
		orderSystemManager.createLicenseOrderAndGetLicense(assetProduct.getEProduct(), new ILPOrderSystemManager.OnCreateLicenseOrderCallback() {
			@Override
			public void onSuccess(IAAbstractResult result) {
				logger.info("Successfully created a license for free eProduct. ");
				obtainLicenseUsageAndInstallAsset(assetProduct, progressIndicator);
			}
			@Override
			public void onFailure(IAAbstractResult result) {
				logger.error("Could not create license order for exerciseProduct: " + assetProduct + ". Abort exerciseProduct installation: " + result);
				progressIndicator.finishWithFailure(result);
			}
		});
	}

	/**
	 * Same order-then-usage chain, for an exercise product.
	 */
	private void createLicenseOrderAndInstallExercise(final ILPExerciseProduct exerciseProduct, final ILPProgressIndicator progressIndicator) {
		progressIndicator.setActivity(LocalizedString.getInstance().lookup("installation.manager.label.generateLicense"));
		progressIndicator.setProgress(0.5f);
		ILPOrderSystemManager orderSystemManager = new ILPOrderSystemManager();
		orderSystemManager.createLicenseOrderAndGetLicense(exerciseProduct.getEProduct(), new ILPOrderSystemManager.OnCreateLicenseOrderCallback() {
			@Override
			public void onSuccess(IAAbstractResult result) {
				logger.info("Successfully created a license for free eProduct. ");
				obtainLicenseUsageAndInstallExercise(exerciseProduct, progressIndicator);
			}
			@Override
			public void onFailure(IAAbstractResult result) {
				logger.error("Could not create license order for exerciseProduct: " + exerciseProduct + ". Abort exerciseProduct installation: " + result);
				progressIndicator.finishWithFailure(result);
			}
		});
	}

	/**
	 * Same order-then-usage chain, for a topic product.
	 */
	private void createLicenseOrderAndInstallTopic(final ILPTopicProduct topicProduct, final ILPProgressIndicator progressIndicator) {
		progressIndicator.setActivity(LocalizedString.getInstance().lookup("installation.manager.label.generateLicense"));
		progressIndicator.setProgress(0.5f);
		ILPOrderSystemManager orderSystemManager = new ILPOrderSystemManager();
		orderSystemManager.createLicenseOrderAndGetLicense(topicProduct.getEProduct(), new ILPOrderSystemManager.OnCreateLicenseOrderCallback() {
			@Override
			public void onSuccess(IAAbstractResult result) {
				logger.info("Successfully created a license for free eProduct. ");
				obtainLicenseUsageAndInstallTopic(topicProduct, progressIndicator);
			}
			@Override
			public void onFailure(IAAbstractResult result) {
				logger.error("Could not create license order for topicProduct: " + topicProduct + ". Abort topic installation: " + result);
				progressIndicator.finishWithFailure(result);
			}
		});
	}

	/**
	 * Gets the course license and, if its usage is already granted, installs at once; otherwise
	 * requests usage and lets the callback decide. Unlike the other levels a null license stops
	 * here with an internal-error warning and no call to the indicator's finish methods.
	 */
	private void obtainLicenseUsageAndInstallCourse(final ILPCourseProduct courseProduct, final ILPProgressIndicator progressIndicator) {
		ILPLicense license = courseProduct.determineLicense();
		if(license == null) {
			logger.error("Cannot get licenseUsage for null license of eProduct: " + courseProduct);
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
		} else if(license.isLicenseUsageGranted()) {
			installCourseProduct(courseProduct, progressIndicator);
		} else {
			logger.info("Obtain license usage for course product: " + courseProduct);
			// Success installs the course; a failure or a warning with details of usages that were
			// not all granted ends the operation with the matching indicator state and installs
			// nothing.
			obtainLicenseUsage(license, new IALicenseManager.LicenseManagerCallBack() {
				@Override
				public void onSuccess() {
					installCourseProduct(courseProduct, progressIndicator);
				}
				@Override
				public void onFailure(IAAbstractResult result) {
					logger.error("Could not obtain license usage for courseProduct: " + courseProduct + ". Abort course installation: " + result);
					progressIndicator.finishWithFailure(result);
				}
				@Override
				public void onWarning(List<IADetailResult> details) {
					logger.error("Could not obtain all license usage for courseProduct: " + courseProduct + ". Abort course installation: " + details);
					progressIndicator.finishWithWarning(details);
				}
			});

		}
	}

	private void obtainLicenseUsageAndInstallIssue(final ILPIssueProduct issueProduct, final ILPProgressIndicator progressIndicator) {
		ILPLicense license = issueProduct.determineLicense();
		// Only a license whose usage is already granted skips the request; a null license is also
		// handed to obtainLicenseUsage, which then reports through the callback.
		if(license != null && license.isLicenseUsageGranted()) {
			installIssueProduct(issueProduct, progressIndicator);
		} else {
			logger.info("Obtain license usage for issue product: " + issueProduct);
			obtainLicenseUsage(license, new IALicenseManager.LicenseManagerCallBack() {
				@Override
				public void onSuccess() {
					installIssueProduct(issueProduct, progressIndicator);
				}
				@Override
				public void onFailure(IAAbstractResult result) {
					logger.error("Could not obtain license usage for issueProduct: " + issueProduct + ". Abort issue installation: " + result);
					progressIndicator.finishWithFailure(result);
				}
				@Override
				public void onWarning(List<IADetailResult> details) {
					logger.error("Could not obtain all license usage for issueProduct: " + issueProduct + ". Abort issue installation: " + details);
					progressIndicator.finishWithWarning(details);
				}
			});
		}
	}

	/**
	 * Same grant check and usage request as the issue variant, leading to the asset install.
	 */
	private void obtainLicenseUsageAndInstallAsset(final ILPAssetProduct assetProduct, final ILPProgressIndicator progressIndicator) {
		ILPLicense license = assetProduct.determineLicense();
		if(license != null && license.isLicenseUsageGranted()) {
			installAssetProduct(assetProduct, progressIndicator);
		} else {
			logger.info("Obtain license usage for asset product: " + assetProduct);
			obtainLicenseUsage(license, new IALicenseManager.LicenseManagerCallBack() {
				@Override
				public void onSuccess() {
					installAssetProduct(assetProduct, progressIndicator);
				}
				@Override
				public void onFailure(IAAbstractResult result) {
					logger.error("Could not obtain license usage for assetProduct: " + assetProduct + ". Abort asset installation: " + result);
					progressIndicator.finishWithFailure(result);
				}
				@Override
				public void onWarning(List<IADetailResult> details) {
					logger.error("Could not obtain all license usage for assetProduct: " + assetProduct + ". Abort asset installation: " + details);
					progressIndicator.finishWithWarning(details);
				}
			});
		}
	}

	/**
	 * Same grant check and usage request, leading to the exercise install.
	 */
	private void obtainLicenseUsageAndInstallExercise(final ILPExerciseProduct exerciseProduct, final ILPProgressIndicator progressIndicator) {
		ILPLicense license = exerciseProduct.determineLicense();
		if(license != null && license.isLicenseUsageGranted()) {
			installExerciseProduct(exerciseProduct, progressIndicator);
		} else {
			logger.info("Obtain license usage for exercise product: " + exerciseProduct);
			obtainLicenseUsage(license, new IALicenseManager.LicenseManagerCallBack() {
				@Override
				public void onSuccess() {
					installExerciseProduct(exerciseProduct, progressIndicator);
				}
				@Override
				public void onFailure(IAAbstractResult result) {
					logger.error("Could not obtain license usage for exerciseProduct: " + exerciseProduct + ". Abort exercise installation: " + result);
					progressIndicator.finishWithFailure(result);
				}
				@Override
				public void onWarning(List<IADetailResult> details) {
					logger.error("Could not obtain all license usage for exerciseProduct: " + exerciseProduct + ". Abort exercise installation: " + details);
					progressIndicator.finishWithWarning(details);
				}
			});
		}

	}

	/**
	 * Same grant check and usage request, leading to the topic install.
	 */
	private void obtainLicenseUsageAndInstallTopic(final ILPTopicProduct topicProduct, final ILPProgressIndicator progressIndicator) {
		ILPLicense license = topicProduct.determineLicense();
		if(license != null && license.isLicenseUsageGranted()) {
			installTopicProduct(topicProduct, progressIndicator);
		} else {
			logger.info("Obtain license usage for topic product: " + topicProduct);
			obtainLicenseUsage(license, new IALicenseManager.LicenseManagerCallBack() {
				@Override
				public void onSuccess() {
					installTopicProduct(topicProduct, progressIndicator);
				}
				@Override
				public void onFailure(IAAbstractResult result) {
					logger.error("Could not obtain license usage for topicProduct: " + topicProduct + ". Abort issue installation: " + result);
					progressIndicator.finishWithFailure(result);
				}
				@Override
				public void onWarning(List<IADetailResult> details) {
					logger.error("Could not obtain all license usage for topicProduct: " + topicProduct + ". Abort issue installation: " + details);
					progressIndicator.finishWithWarning(details);
				}
			});
		}

	}



	/**
	 * Installs children that are not yet loaded, in order issues, course-level exercises, then
	 * assets. While scope is COURSE those nested calls skip their own finalize steps, so the
	 * indicator is finished once, at the end of this method.
	 */
	private void installCourseProduct(ILPCourseProduct product, ILPProgressIndicator indicator) {
		logger.info("Starting install course: " + product);
		indicator.showProgressBar();
		indicator.scrollTo();


		List<ILPIssueProduct> issueProducts = ILPCourseManager.instance().fetchAllUnloadedIssueProductsOfCourseProduct(product);
		// A null or empty list means every issue is already loaded and the step is skipped.
		if(issueProducts != null && !issueProducts.isEmpty()) {
			installIssueProducts(issueProducts, indicator);
		}

		List<ILPExerciseProduct> exerciseProducts = ILPCourseManager.instance().fetchAllUnloadedExerciseProductsOfCourseProduct(product);
		if(exerciseProducts != null && !exerciseProducts.isEmpty()) {
			installExerciseProducts(exerciseProducts, indicator);
		}

		List<ILPAssetProduct> assetProducts = ILPCourseManager.instance().fetchAllUnloadedAssetProductsOfCourseProduct(product);
		if(assetProducts != null && !assetProducts.isEmpty()) {
			installAssetProducts(assetProducts, indicator);
		}

		// Resource links are built only after all children exist in the database, and before
		// finalizing, because embedding in the finalize step relies on those links.
		if(installationScope == InstallationScope.COURSE) {
			//build all relations
			ILPInitializer.instance().linkResourcesOfCourse(product.getCourse(), indicator);

			finalizeCourseInstallation(product, indicator);
		}

	}

	/**
	 * Refreshes the product and course, embeds resources unless the course inherits
	 * disableResourceEmbedder, rebuilds the content states of the whole course tree, synchronizes,
	 * writes the profile to the cloud and finishes by the stored content state. Embedding and
	 * profile-write exceptions are only logged, so they never change the outcome.
	 */
	private void finalizeCourseInstallation(ILPCourseProduct product, ILPProgressIndicator indicator) {
		ILPEProduct eProduct = product.getEProduct();

		try {
			ILPPersistenceManager.instance().refreshCourseProduct(product);
			ILPPersistenceManager.instance().refreshCourse(product.getCourse());

			//do after linking resources
			if(!ILPBookHelper.hasPropertyInherited_forCourse("disableResourceEmbedder", product.getCourse(), false)) {
				ILPInitializer.instance().embedResourcesOfCourse(product.getCourse(), indicator);
			}

		} catch (Exception e) {
			logger.error("Could not resource embedd installed course: " + product.getCourse(), e);
		}

		// Content states are rebuilt before the eProduct refresh below, which reloads the state
		// that decides success or failure.
		this.rebuildContentStates(eProduct);

		indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.synchronizing"));
		ILPSynchronizer.instance().synchronizeCourse(product.getCourse(), true, true);
		ILPSynchronizer.instance().synchronizeMediaEditFiles(true);
		indicator.hideProgressBar();

		// The refresh picks up the content state that rebuildContentStates stored, not the value
		// held in this object from before.
		ILPPersistenceManager.instance().refreshEProduct(eProduct);;
		try {
			ILPProfileSynchronizer.instance().writeCurrentProfileToCloud();
		} catch (Exception e) {
			logger.error("Could not write profile to cloud after installing course: " + product, e);
		}
		// Fully or partially loaded counts as success; any other state ends with a failure
		// carrying an empty result, for example when no issue could be loaded.
		if(eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED || eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED) {
			indicator.finishWithSuccess();
		} else {
			indicator.finishWithFailure(new IAAbstractResult());
		}


	}

	/**
	 * Install the given list of issueProducts
	 */
	private void installIssueProducts(List<ILPIssueProduct> issueProducts, ILPProgressIndicator indicator) {
		// Each issue installs on its own; under COURSE scope none of them finalizes, so the course
		// finalize step runs once after all of them.
		for (ILPIssueProduct issueProduct : issueProducts) {
			installIssueProduct(issueProduct, indicator);
		}
	}

	/**
	 * Installs the issue's unloaded topics, exercises and assets in that order. Linking and
	 * finalizing run only when the issue itself was requested, which is also the case when
	 * updateEProduct reinstalls an issue under ISSUE scope.
	 */
	private void installIssueProduct(ILPIssueProduct product, ILPProgressIndicator indicator) {
		List<ILPTopicProduct> topicProducts = ILPCourseManager.instance().fetchAllUnloadedTopicProductsOfIssueProduct(product);
		if(topicProducts != null && !topicProducts.isEmpty()) {
			installTopicProducts(topicProducts, indicator);
		}

		List<ILPExerciseProduct> exerciseProducts = ILPCourseManager.instance().fetchAllUnloadedExerciseProductsOfIssueProduct(product);
		if(exerciseProducts != null && !exerciseProducts.isEmpty()) {
			installExerciseProducts(exerciseProducts, indicator);
		}

		List<ILPAssetProduct> assetProducts = ILPCourseManager.instance().fetchAllUnloadedAssetProductsOfIssueProduct(product);
		if(assetProducts != null && !assetProducts.isEmpty()) {
			installAssetProducts(assetProducts, indicator);
		}

		if(installationScope == InstallationScope.ISSUE) {
			//build all relations
			ILPInitializer.instance().linkResourcesOfIssue(product.getIssue(), indicator);

			finalizeIssueInstallation(product, indicator);
		}

	}

	/**
	 * Mirrors the course finalize step for one issue, without the profile write to the cloud. A
	 * state other than fully or partially loaded is logged as a warning and ends in failure with
	 * an empty result.
	 */
	private void finalizeIssueInstallation(ILPIssueProduct product, ILPProgressIndicator indicator) {
		ILPEProduct eProduct = product.getEProduct();


		try {
			ILPPersistenceManager.instance().refreshIssueProduct(product);
			ILPPersistenceManager.instance().refreshIssue(product.getIssue());

			//do after linking resources
			if(!ILPBookHelper.hasPropertyInherited_forIssue("disableResourceEmbedder", product.getIssue(), false)) {
				ILPInitializer.instance().embedResourcesOfIssue(product.getIssue(), indicator);
			}
		} catch (Exception e) {
			logger.error("Could not resource embedd installed issue: " + product.getIssue(), e);
		}

		this.rebuildContentStates(eProduct);

		indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.synchronizing"));
		ILPSynchronizer.instance().synchronizeIssue(product.getIssue(), true, true);
		ILPSynchronizer.instance().synchronizeMediaEditFiles(true);
		indicator.hideProgressBar();

		ILPPersistenceManager.instance().refreshEProduct(eProduct);;
		if(eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED || eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED) {
			indicator.finishWithSuccess();
		} else {
			logger.warn("Issue is not fully loaded: " + product);
			indicator.finishWithFailure(new IAAbstractResult());
		}
	}


	/**
	 * Collects one file-access request per topic definition that is not yet loaded and has a
	 * license with valid usage, asks ATMA for all tokenized URLs in one batch, then downloads and
	 * imports each epub through its definition's strategy. Results are matched back to definitions
	 * by file reference, so of two definitions sharing a reference only the last one stays in the
	 * map. Single-file errors are logged and the loop goes on; the caller gets no result.
	 */
	private void installTopicProducts(List<ILPTopicProduct> topicProducts, ILPProgressIndicator indicator) {

	    Map<String, ILPTopicDefinition> definitionsByFileReference = new HashMap<String, ILPTopicDefinition>();
	    List<ILPFileAccessDTO> fileAccessDtos = new ArrayList<ILPFileAccessDTO>();

	    for (ILPTopicProduct product : topicProducts) {

	    	// Products whose eProduct is already fully loaded contribute no requests.
	    	if(product.getEProduct().isFullyLoaded()) {
	    	    continue;
	    	}


	    	//reset product, because the collection might already be loaded
	    	product.setTopicDefinitions(null);

	    	ForeignCollection<ILPTopicDefinition> topicDefinitions = product.getTopicDefinitions();

	    	// A product without topic definitions is skipped after logging a warning and the
	    	// current stack trace.
	    	if(topicDefinitions == null || topicDefinitions.isEmpty()) {
	    		logger.warn("Topic product has no topicDefinition: " + product);
	    		logger.warn("This should not happen on a book that has topicDefinisions defined in pros. Maybe the courseConfig is not loaded.");
	    		ILPLogHelper.printStackTrace(Thread.currentThread(), logger);
	    		continue;
	    	}

	    	for (ILPTopicDefinition definition : topicDefinitions) {
	    		// Definitions already marked as loaded are not downloaded again, so a partly
	    		// installed product downloads only its missing files.
	    		if(definition.getContentLoaded()) {
	    			continue;
	    		}

	    	    // The license is looked up for every definition, and a missing one skips only that
	    	    // definition; the product's other definitions are still checked.
	    	    ILPLicense license = product.determineLicenseWithValidUsage();
	    	    if(license == null) {
	    	    	logger.warn("No license with a valid usage found for topicProduct: " + product);
	    	    	continue;
	    	    }

				fileAccessDtos.add(new ILPFileAccessDTO(definition, license));
	    		definitionsByFileReference.put(definition.getFileReference(), definition);
	    	}
		}

		// When nothing was collected the method returns before creating a client, leaving the
		// indicator untouched.
		if(fileAccessDtos.isEmpty()) {
			logger.warn("Nothing to download for topic products (might already be loaded): " + topicProducts);
			return;
		}

	    ILPAtmaClient client = new ILPAtmaClient();
	    List<ILPAtmaDownloadResult> tokenizedUrls = client.getTokenizedUrls(fileAccessDtos);
		// A null or empty batch result ends the method silently; no file is imported.
		if(tokenizedUrls == null || tokenizedUrls.isEmpty()) {
			return;
		}

		for (ILPAtmaDownloadResult result : tokenizedUrls) {
			// A result without a tokenized URL is logged with its error code and skipped, while
			// the others still import.
			if(!result.hasTokenizedUrl()) {
				logger.error("Could not download topic file: " + result.getLocalFileName() + ", errorCode: " + result.getErrorCode());
				continue;
			}

			ILPTopicDefinition definition = null;
			try {
				definition = definitionsByFileReference.get(result.getFileAccessDTO().getFileReference());
				// Building the URL or running the strategy may throw; the catch below logs it with
				// the definition and continues with the next result.
				downloadAndImportEPub(definition, new URL(result.getTokenizedUrl()), indicator);
			} catch (Exception e) {
				logger.error("Could not import epub: " + result.getLocalFileName() + " of topicDefinition: " + definition, e);
			}
		}

	}

	/**
	 * Wraps one product in a list to reuse the batch logic, then finalizes only when a single
	 * topic was the requested scope.
	 */
	private void installTopicProduct(ILPTopicProduct product, ILPProgressIndicator indicator) {
		ArrayList<ILPTopicProduct> topicProducts = new ArrayList<ILPTopicProduct>();
		topicProducts.add(product);
		installTopicProducts(topicProducts, indicator);
		if(installationScope == InstallationScope.TOPIC) {
			finalizeTopicInstallation(product, indicator);
		}
	}

	/**
	 * For each exercise definition of the product, links the resources of its exercises and embeds
	 * them unless disableResourceEmbedder is inherited. Then it rebuilds content states,
	 * synchronizes the owning issue or course, and finishes by the refreshed content state.
	 */
	private void finalizeExerciseInstallation(ILPExerciseProduct product, ILPProgressIndicator indicator) {
		ILPEProduct eProduct = product.getEProduct();

		for (ILPExerciseDefinition definition : ILPCourseManager.instance().fetchAllExerciseDefinitionsOfExerciseProduct(product)) {
			List<ILPExercise> exercises = ILPCourseManager.instance().fetchAllExercisesOfExerciseDefinition(definition);
			//build all relations
			ILPInitializer.instance().linkResourcesOfExercises(exercises, indicator);

			// The embedder setting is read from the issue when the product belongs to one, and
			// otherwise from the course found through the eProduct.
			if(product.getIssueProduct() != null ? !ILPBookHelper.hasPropertyInherited_forIssue("disableResourceEmbedder",
					product.getIssueProduct().getIssue(), false)
					: !ILPBookHelper.hasPropertyInherited_forCourse("disableResourceEmbedder", product.getEProduct().determineCourseProduct().getCourse(), false)) {
				ILPInitializer.instance().embedResourcesOfExercises(exercises, indicator);
			}

		}


		this.rebuildContentStates(eProduct);

		indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.synchronizing"));

		// Synchronizes the issue if there is one, else the course; when neither exists only the
		// media-edit files are synchronized.
		if(product.getIssueProduct() != null) {
			ILPSynchronizer.instance().synchronizeIssue(product.getIssueProduct().getIssue(), true, true);
		} else if(product.getEProduct() != null && product.getEProduct().determineCourseProduct() != null) {
			ILPSynchronizer.instance().synchronizeCourse(product.getEProduct().determineCourseProduct().getCourse(), true, true);
		}
		ILPSynchronizer.instance().synchronizeMediaEditFiles(true);
		indicator.hideProgressBar();

		ILPPersistenceManager.instance().refreshEProduct(eProduct);;
		if(eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED || eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED) {
			indicator.finishWithSuccess();
		} else {
			indicator.finishWithFailure(new IAAbstractResult());
		}

	}

	/**
	 * Expects the topic product to belong to an issue product, since both the embedder setting and
	 * the synchronization are taken from that issue. Links and embeds resources per topic
	 * definition, then rebuilds states and finishes like the other finalize steps.
	 */
	private void finalizeTopicInstallation(ILPTopicProduct product, ILPProgressIndicator indicator) {
		ILPEProduct eProduct = product.getEProduct();

		for (ILPTopicDefinition definition : product.getTopicDefinitions()) {
			List<ILPTopic> topics = ILPCourseManager.instance().fetchAllTopicsOfTopicDefinition(definition);
			//build all relations
			ILPInitializer.instance().linkResourcesOfTopics(topics, indicator);

			if(!ILPBookHelper.hasPropertyInherited_forIssue("disableResourceEmbedder", product.getIssueProduct().getIssue(), false)) {
				ILPInitializer.instance().embedResourcesOfTopics(topics, indicator);
			}
		}

		this.rebuildContentStates(eProduct);

		indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.synchronizing"));
		ILPSynchronizer.instance().synchronizeIssue(product.getIssueProduct().getIssue(), true, true);
		ILPSynchronizer.instance().synchronizeMediaEditFiles(true);
		indicator.hideProgressBar();

		ILPPersistenceManager.instance().refreshEProduct(eProduct);
		if(eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED || eProduct.getContentStateEnum() == ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED) {
			indicator.finishWithSuccess();
		} else {
			indicator.finishWithFailure(new IAAbstractResult());
		}
	}

	/**
	 * Batch-installs exercise definitions the same way topics are installed, with two differences:
	 * products are not skipped when fully loaded, and after each successful import the definition
	 * is marked loaded, its current version set to the latest and the row updated.
	 */
	private void installExerciseProducts(List<ILPExerciseProduct> exerciseProducts, ILPProgressIndicator indicator) {

	    Map<String, ILPExerciseDefinition> definitionsByFileReference = new HashMap<String, ILPExerciseDefinition>();
	    List<ILPFileAccessDTO> fileAccessDtos = new ArrayList<ILPFileAccessDTO>();

		for (ILPExerciseProduct product : exerciseProducts) {
	    	//reset product, because the collection might already be loaded
	    	product.setExerciseDefinitions(null);
			// Definitions are fetched through the course manager after the collection on the
			// product was reset, so the list reflects the database.
			List<ILPExerciseDefinition> definitions = ILPCourseManager.instance().fetchAllExerciseDefinitionsOfExerciseProduct(product);
			if(definitions == null || definitions.isEmpty()) {
				continue;
			}

			for (ILPExerciseDefinition definition : definitions) {
	    		if(definition.getContentLoaded()) {
	    			continue;
	    		}

				// The license with valid usage goes into the request as returned, even when it is
				// null, and no definition is skipped for lacking one.
				fileAccessDtos.add(new ILPFileAccessDTO(definition, product.determineLicenseWithValidUsage()));
	    		definitionsByFileReference.put(definition.getFileReference(), definition);
			}
		}
		// The map is empty exactly when no definition needed loading, so nothing is downloaded.
		if(definitionsByFileReference.isEmpty()) {
			return;
		}

	    ILPAtmaClient client = new ILPAtmaClient();

	    //download exerciseFiles
	    indicator.setActivity(LocalizedString.getInstance().lookup("resourceDetail.label.download"));
	    List<ILPAtmaDownloadResult> tokenizedUrls = client.getTokenizedUrls(fileAccessDtos);
		if(tokenizedUrls == null || tokenizedUrls.isEmpty()) {
			return;
		}

		for (ILPAtmaDownloadResult result : tokenizedUrls) {
			if(!result.hasTokenizedUrl()) {
				logger.error("Could not download exercise file: " + result.getLocalFileName() + ", errorCode: " + result.getErrorCode());
				continue;
			}

			ILPExerciseDefinition definition = null;
			try {
				definition = definitionsByFileReference.get(result.getFileAccessDTO().getFileReference());
				// The loaded flag and version are set only after the import returns without
				// throwing, so a failed import leaves the definition unloaded and it is requested
				// again on the next install.
				importExercisesFromDefinition(definition, new URL(result.getTokenizedUrl()), indicator);
				definition.setContentLoaded(true);
				definition.setCurrentVersion(definition.getLatestVersion());
				ILPPersistenceManager.instance().getExerciseDefinitionDao().update(definition);
			} catch (Exception e) {
				logger.error("Could not import exercises from: " + result.getLocalFileName() + " of exerciseDefinition: " + definition, e);
			}
		}
	}

	/**
	 * Wraps one product in a list and finalizes only when a single exercise product was the
	 * requested scope.
	 */
	private void installExerciseProduct(ILPExerciseProduct product, ILPProgressIndicator indicator) {
		ArrayList<ILPExerciseProduct> exerciseProducts = new ArrayList<ILPExerciseProduct>();
		exerciseProducts.add(product);
		installExerciseProducts(exerciseProducts, indicator);
		if(installationScope == InstallationScope.EXERCISE) {
			finalizeExerciseInstallation(product, indicator);
		}
	}






	/**
	 * Install all given assetProducts
	 */
	private void installAssetProducts(List<ILPAssetProduct> assetProducts, ILPProgressIndicator indicator) {
		// Each asset product is installed and finalized on its own terms; only ASSET scope
		// finalizes, so inside a course or issue install these calls finish nothing.
		for (ILPAssetProduct assetProduct : assetProducts) {
			installAssetProduct(assetProduct, indicator);
		}
	}

	/**
	 * Turns each asset definition into a resource row, reusing the resource with the same
	 * identifier in the owning issue or creating one, copies media type, path, size and title,
	 * marks the definition loaded, and sets the eProduct's content state from how many succeeded.
	 * Resources of preload asset types are then downloaded and processed by their type's strategy.
	 */
	private void installAssetProduct(ILPAssetProduct product, ILPProgressIndicator indicator) {
		// reset product so we are sure assetDefinitions are not yet fetched due to old data
		product.setAssetDefinitions(null);

		indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.installing") + " " + product.getEProduct().getTitle());

		ForeignCollection<ILPAssetDefinition> assetDefinitions = product.getAssetDefinitions();
		// The total is compared with the success count below: with 5 definitions and 5 successes
		// the state becomes fully loaded, with 4 partially loaded, and with 0 it stays as it was.
		int size = assetDefinitions.size();
		Map<ILPResource, ILPAssetDefinition> resourceDefinitions = new HashMap<ILPResource, ILPAssetDefinition>();
		if(assetDefinitions != null && !assetDefinitions.isEmpty()) {

			int installedCount = 0;

			//create or update a resource for each asset definition
			for (ILPAssetDefinition assetDefinition : assetDefinitions) {
				try {
					ILPIssueDef issue = null;
					// The issue comes from the owning issue product, or for a course-level asset
					// product from the course's first issue; with neither it stays null and the
					// lookup and new resource use a null issue.
					if(assetDefinition.getAssetProduct().getIssueProduct() != null) {
						issue = assetDefinition.getAssetProduct().getIssueProduct().getIssue();
					} else if(assetDefinition.getAssetProduct().getCourseProduct() != null) {
						issue = assetDefinition.getAssetProduct().getCourseProduct().getCourse().firstIssue();
					}

					ILPResource resource = ILPCourseManager.instance().fetchResourceWithIdentifier_issue(assetDefinition.getIdentifier(), issue);
					if(resource == null) {
						// New resources are placed on the media-edit server location for
						// media-edit assets and on the asset server location otherwise; an
						// existing resource keeps its location.
						if(assetDefinition.isMediaEdit()) {
							resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_MEDIA_EDIT_SERVER);
						} else {
							resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_ASSET_SERVER);
						}
						resource.setIssue(issue);
						resource.setIdentifier(assetDefinition.getIdentifier());
					}
					resource.setMediaType(assetDefinition.getMediaType());
					resource.setAssetDefinition(assetDefinition);
					// The media screen lists an issue's downloadable resources by their local path and the issue
					// reference (ILPCourseManager.fetchResourcesReferencedByTopicsOfIssue_..., ILPResourceFilter).
					resource.setLocalRelativePath(assetDefinition.getRelativeFilePath());
					resource.setResourceReference(ILPResource.ResourceReference.RESOURCE_REFERENCE_ISSUE);
					resource.setSizeBytes(assetDefinition.getFileSizeBytes());
					// The title comes from the label, else from the trailing part of the relative
					// path after "/"; with neither the resource keeps its previous title.
					if(StringUtils.isNotBlank(assetDefinition.getLabel())) {
						resource.setTitle(assetDefinition.getLabel());
					} else if(StringUtils.isNotBlank(assetDefinition.getRelativeFilePath())) {
						resource.setTitle(StringHelper.extractTrailingString_after(assetDefinition.getRelativeFilePath(), "/"));
					}
					// The definition is stored as loaded before the resource is saved, so when
					// saving the resource throws it stays marked loaded while the success count is
					// not raised.
					assetDefinition.setContentLoaded(true);
					assetDefinition.setCurrentVersion(assetDefinition.getLatestVersion());
					ILPPersistenceManager.instance().getAssetDefinitionDao().update(assetDefinition);

					// isInDatabase decides between update and create, so running an install twice
					// updates rows instead of adding duplicates.
					if(resource.isInDatabase()) {
						ILPPersistenceManager.instance().getResourceDao().update(resource);
					} else {
						ILPPersistenceManager.instance().getResourceDao().create(resource);
					}

					// Only definitions whose asset type asks for preloading are queued for
					// download after the loop.
					if(assetDefinition.getAssetTypeDefinition().getPreload()) {
						resourceDefinitions.put(resource, assetDefinition);
					}
					installedCount++;
				} catch (Exception e) {
					logger.error("Could not create resource for assetDefinition: " + assetDefinition, e);
				}
			}

			// No eProduct state is written for 0 successes; the product and eProduct rows are
			// still updated.
			if(installedCount == size) {
				product.getEProduct().setContentState(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED);
			} else if(installedCount > 0) {
				product.getEProduct().setContentState(ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED);
			}

			try {
				ILPPersistenceManager.instance().getAssetProductDao().update(product);
				ILPPersistenceManager.instance().getEProductDao().update(product.getEProduct());
			} catch (SQLException e) {
				logger.error("Could not update eProduct: " + product.getEProduct() + " of assetProduct: " + assetDefinitions, e);
			}
		}


		//download the resources that have to be preloaded
		for (ILPResource resource : resourceDefinitions.keySet()) {
			ILPResourceManager.instance().downloadResource_progressIndicator(resource, indicator);

			//process the downloaded resource with the strategy of its asset type
			ILPAssetDefinition assetDefinition = resourceDefinitions.get(resource);
			// Each preloaded resource is processed with the strategy of its asset type, and only
			// after its download call returns.
			ILPAbstractAssetProcessStrategy.getStrategy(assetDefinition.getAssetTypeDefinition()).processAssetDefinition(assetDefinition, resource);
		}
		if(installationScope == InstallationScope.ASSET) {
			finalizeAssetInstallation(product, indicator);
		}
	}

	/**
	 * Finishes with success regardless of how many asset definitions were installed and without
	 * rebuilding content states.
	 */
	private void finalizeAssetInstallation(ILPAssetProduct product, ILPProgressIndicator indicator) {
		indicator.hideProgressBar();
		indicator.finishWithSuccess();
	}




	/************************************************************************************************************
	 * eproduct-license helper methods
	 ************************************************************************************************************/

	/**
	 * Obtain the licenseUsage for the given license
	 */
	private void obtainLicenseUsage(ILPLicense license, IALicenseManager.LicenseManagerCallBack back) {
		// A new license manager per call; the callback passed in decides how installation
		// continues.
		IALicenseManager manager = new IALicenseManager();
		manager.obtainLicenseUsage(license, back);
	}



	/************************************************************************************************************
	 * Download and import small unit of curricular stuff
	 ************************************************************************************************************/

	private void downloadAndImportEPub(ILPTopicDefinition definition, URL url, ILPProgressIndicator indicator) {
		// The strategy is chosen from the definition itself and both downloads from the tokenized
		// URL and imports the content.
		ILPAbstractTopicDefinitionStrategy strategy = ILPAbstractTopicDefinitionStrategy.createStrategyFrom(definition);

		logger.info("Installing " + definition);
		strategy.process(url, indicator);
	}

	/**
	 * The activity label shows the definition's label while its strategy downloads and imports the
	 * exercises.
	 */
	private void importExercisesFromDefinition(ILPExerciseDefinition definition, URL url, ILPProgressIndicator indicator) throws SQLException {
		indicator.setActivity(definition.getLabel());
		logger.info("Installing " + definition);
		ILPAbstractExerciseDefinitionStrategy strategy = ILPAbstractExerciseDefinitionStrategy.createStrategyFrom(definition);
		strategy.process(url, indicator);
	}




	/************************************************************************************************************
	 * Uninstall eproduct
	 ************************************************************************************************************/



	public void uninstallEProduct(ILPEProduct product, boolean backup, ILPProgressIndicator indicator) {
		// Sets the scope, backs up or deletes synchronized user data of the owning course or
		// issue, uninstalls, and finally prunes this device's license usage. Courses uninstall
		// with deleteData false, which deletes issue definitions, while the other types pass true,
		// which keeps them with their last sync cleared.
		ILPEProduct.ProductType productTypeEnum = product.getProductTypeEnum();
		ILPLicense license = null;
		indicator.showProgressBar();
		indicator.scrollTo();
		switch (productTypeEnum) {
		case PRODUCT_TYPE_COURSE_PRODUCT:
			installationScope = InstallationScope.COURSE;
			backupAndSynchronizeCourseProduct(product.getCourseProduct(), backup, indicator);
			uninstallCourseProduct(product.getCourseProduct(), false, false, backup, indicator);
			// The license is read after uninstalling, and a course, issue, topic, exercise, asset
			// or permission product with a valid-usage license has that usage pruned below.
			license = product.getCourseProduct().determineLicenseWithValidUsage();
			break;

		case PRODUCT_TYPE_ISSUE_PRODUCT:
			installationScope = InstallationScope.ISSUE;
			backupAndSynchronizeIssueProduct(product.getIssueProduct(), backup, indicator);
			uninstallIssueProduct(product.getIssueProduct(), false, true, indicator);
			license = product.getIssueProduct().determineLicenseWithValidUsage();
			break;

		case PRODUCT_TYPE_TOPIC_PRODUCT:
			installationScope = InstallationScope.TOPIC;
			// Topic, exercise and asset products back up their issue; without an issue product the
			// backup step returns at once.
			backupAndSynchronizeIssueProduct(product.getTopicProduct().getIssueProduct(), backup, indicator);
			uninstallTopicProduct(product.getTopicProduct(), false, true, indicator);
			license = product.getTopicProduct().determineLicenseWithValidUsage();
			break;

		case PRODUCT_TYPE_EXERCISE_PRODUCT:
			installationScope = InstallationScope.EXERCISE;
			backupAndSynchronizeIssueProduct(product.getExerciseProduct().getIssueProduct(), backup, indicator);
			uninstallExerciseProduct(product.getExerciseProduct(), false, true, indicator);
			license = product.getExerciseProduct().determineLicenseWithValidUsage();
			break;

		case PRODUCT_TYPE_ASSET_PRODUCT:
			installationScope = InstallationScope.ASSET;
			backupAndSynchronizeIssueProduct(product.getAssetProduct().getIssueProduct(), backup, indicator);
			uninstallAssetProduct(product.getAssetProduct(), false, true, indicator);
			license = product.getAssetProduct().determineLicenseWithValidUsage();
			break;

		// Permission products have no content, so only their license usage is pruned.
		case PRODUCT_TYPE_PERMISSION_PRODUCT:
			license = product.getPermissionProduct().determineLicenseWithValidUsage();
			break;

		default:
			logger.error("No product type defined to uninstall eproduct: " + product);
			break;
		}

		// delete licenseUsage if available
		if(license != null) {
			// The prune runs synchronously on the calling thread, identified by the MD5 hash of
			// the unique device identifier; its result is only logged and never reaches the
			// indicator.
			IAAbstractResult result = new ILPLimaClient().pruneLicenseUsageSynch(license, ILPBaseSettingsHelper.instance().uniqueDeviceIdentifierMd5Hash());
			if(result.getResultState() == IAAbstractResult.ResultState.ResultStateOk) {
				logger.info("Licenses succefully pruned. : " + result);
			} else {
				logger.error("Licenses succefully pruned. : " + result);
			}
		}

	}

	/**
	 * Uninstalls issues, exercises and assets of the course, deletes the resource synch folder and
	 * scenarios, deinstalls the course, then clears the config version, marks the eProduct not
	 * loaded and writes the profile to the cloud. Course settings are removed and the indicator
	 * finished only under COURSE scope; a SQLException on the product update ends with a failure
	 * instead.
	 */
	private void uninstallCourseProduct(ILPCourseProduct product, boolean nested, boolean deleteData, boolean backup, ILPProgressIndicator indicator) {
		indicator.showProgressBar();
		indicator.scrollTo();
		ILPCourseDef course = product.getCourse();
		indicator.setProgress(0.5f);
		indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.deinstalling") + " " + course.getTitle());

		// nested and deleteData are passed down unchanged, so the children follow the same rules
		// as the course for finishing and for keeping issue definitions.
		this.uninstallIssueProducts(ILPCourseManager.instance().fetchAllIssueProductsOfCourseProduct(product), nested, deleteData, indicator);
		this.uninstallExerciseProducts(ILPCourseManager.instance().fetchAllExerciseProductsOfCourseProduct(product), nested, deleteData, indicator);
		this.uninstallAssetProducts(ILPCourseManager.instance().fetchAllAssetProductsOfCourseProduct(product), nested, deleteData, indicator);
		this.uninstallResourceSynch(product);
		this.uninstallScenariosFromEBook(product);

		try {
			// A failure of the course deinstall is logged and the product state is still reset
			// below.
			ILPCourseManager.instance().deinstallCourse(product.getCourse(), indicator);
		} catch (Exception e) {
			logger.error("Could not finish deinstallation of course: " + product.getCourse(), e);
		}

		try {
			product.setConfigCurrentVersion(null);
			product.getEProduct().setContentState(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);
			ILPPersistenceManager.instance().getCourseProductDao().update(product);
			// setContentStateOfEProduct refreshes the eProduct and stores the not-loaded state
			// again, after the product update above.
			this.setContentStateOfEProduct(product.getEProduct(), ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);



			try {
				ILPProfileSynchronizer.instance().writeCurrentProfileToCloud();
			} catch (Exception e) {
				logger.error("Could not write profile to cloud after uninstall course: " + product, e);
			}



			if(this.installationScope == InstallationScope.COURSE) {
				ILPBookSettingsHelper.instance().removeSettingsForCourse(course);
				indicator.hideProgressBar();
				indicator.finishWithSuccess();
			}



		} catch (SQLException e) {
			logger.error("Could update courseProduct. ");
			indicator.finishWithFailure(new IAAbstractResult(e));
		}
	}

	/**
	 * Wraps one issue in a list for the batch method; updateIssueProduct calls it with nested true
	 * so it does not finish the indicator before reinstalling.
	 */
	private void uninstallIssueProduct(ILPIssueProduct product, boolean nested, boolean deleteData, ILPProgressIndicator indicator) {
		ArrayList<ILPIssueProduct> issueProducts = new ArrayList<ILPIssueProduct>();
		issueProducts.add(product);
		uninstallIssueProducts(issueProducts, nested, deleteData, indicator);
		// Settings and finishing apply only to a direct, non-nested issue uninstall. Course
		// settings are removed only when no topics of the course remain loaded.
		if(this.installationScope == InstallationScope.ISSUE && !nested) {
    		// With no topics left loaded in the course, the course settings go too; otherwise they
    		// stay for the remaining issues.
    		ILPCourseDef course = product.getCourseProduct().getCourse();
    		if(course != null && !ILPBookHelper.hasCourseTopicsLoaded(course)) {
				ILPBookSettingsHelper.instance().removeSettingsForCourse(course);
			}
			indicator.hideProgressBar();
			indicator.finishWithSuccess();
		}
	}


	/**
	 * For each issue: deletes notes, resources and local store items, uninstalls its topic,
	 * exercise and asset products, then deletes the issue definition when deleteData is false or
	 * keeps it with lastSync cleared when true, and marks the eProduct not loaded. An exception
	 * for one issue is logged, shows an internal-error warning and the loop continues with the
	 * next issue; it never finishes the indicator.
	 */
	public void uninstallIssueProducts(List<ILPIssueProduct> issueProducts, boolean nested, boolean deleteData, ILPProgressIndicator indicator) {
		if(issueProducts == null || issueProducts.isEmpty()) {
			return;
		}

		for (ILPIssueProduct issueProduct : issueProducts) {
			logger.info("Deleting issue: " + issueProduct);
			try {
				indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.deinstalling") + " " + issueProduct.getTitle());
				indicator.setProgress(0.5f);
				ILPIssueDef issueDef = issueProduct.getIssue();

				// User data of the issue is removed before its products, so notes and local items
				// go even if a product uninstall below throws.
				ILPCourseManager.instance().deleteAllNotesOfIssue(issueDef);
				ILPCourseManager.instance().deleteAllResourcesOfIssue(issueDef);
				ILPCourseManager.instance().deleteAllLocalStoreItemsOfIssue(issueDef);

				ForeignCollection<ILPTopicProduct> topicProducts = issueProduct.getTopicProducts();
				if(topicProducts != null && !topicProducts.isEmpty()) {
					// The foreign collection is copied into an ArrayList because the uninstall
					// methods take a List.
					uninstallTopicProducts(new ArrayList<ILPTopicProduct>(topicProducts), nested, deleteData, indicator);
				}

				ForeignCollection<ILPExerciseProduct> exerciseProducts = issueProduct.getExerciseProducts();
				if(exerciseProducts != null && !exerciseProducts.isEmpty()) {
					uninstallExerciseProducts(new ArrayList<ILPExerciseProduct>(exerciseProducts), nested, deleteData, indicator);
				}

				ForeignCollection<ILPAssetProduct> assetProducts = issueProduct.getAssetProducts();
				if(assetProducts != null && !assetProducts.isEmpty()) {
					uninstallAssetProducts(new ArrayList<ILPAssetProduct>(assetProducts), nested, deleteData, indicator);
				}


				// With deleteData false the issue row itself is removed; with true it stays for a
				// reinstall and only lastSync is reset.
				if(!deleteData) {
					ILPPersistenceManager.instance().getIssueDefDao().delete(issueDef);
				} else {
					issueDef.setLastSync((DateTime)null);
					ILPPersistenceManager.instance().getIssueDefDao().update(issueDef);
				}

				setContentStateOfEProduct(issueProduct.getEProduct(), ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);
			} catch (Exception e) {
				logger.error("Could not delete issueProduct: " + issueProduct, e);
				ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
			}
		}
	}

	/**
	 * With backup the course is synchronized first, then its synchronized data is backed up and
	 * deleted and everything exported; without backup the synchronized data is only backed up and
	 * deleted. The progress is set to 0.3 only on the backup path.
	 */
	private void backupAndSynchronizeCourseProduct(ILPCourseProduct product, boolean backup, ILPProgressIndicator indicator) {
		ILPCourseDef courseDef = product.getCourse();
		if(backup) {
			logger.info(String.format(Locale.ENGLISH, "Exporting user data for course: %s", courseDef.getCourseId()));
			indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.synchronizing"));
			indicator.setProgress(0.3f);
			ILPSynchronizer.instance().synchronizeCourse(courseDef, true, false);
			ILPSynchronizer.instance().backupAndDeleteAllSynchronizedDataForCourse(courseDef);
			ILPSynchronizer.instance().exportAllForCourse(courseDef);
		} else {
			logger.info(String.format(Locale.ENGLISH,"Deleting user data for course: %s",courseDef.getCourseId()));
			ILPSynchronizer.instance().backupAndDeleteAllSynchronizedDataForCourse(courseDef);
		}
	}

	/**
	 * Does nothing for a null product, which is how topic, exercise and asset products without an
	 * issue skip this step. Otherwise it backs up and deletes the issue's synchronized data, with
	 * synchronization and export first when backup is set, and in both cases removes the issue's
	 * eTest settings.
	 */
	private void backupAndSynchronizeIssueProduct(ILPIssueProduct product, boolean backup, ILPProgressIndicator indicator) {
		if(product == null) {
			return;
		}

		ILPIssueDef issue = product.getIssue();

		// One date is used for both the logged folder and the backup call, so the logged folder
		// name comes from the same instant the backup receives.
		Date exportDate = new Date();
		if(backup) {
			logger.info(String.format(Locale.ENGLISH, "Exporting user data for issue: %s", product.getIssueIdentifier()));
			indicator.setActivity(LocalizedString.getInstance().lookup("label.progress.synchronizing"));
			indicator.setProgress(0.3f);

			logger.info("Creating backup of synched data into " + ILPCloudHelper.localBackupSynchFolderWithDate(exportDate));
			ILPSynchronizer.instance().synchronizeIssue(issue, true, false);
			ILPSynchronizer.instance().backupAndDeleteAllSynchronizedDataForIssue(issue, exportDate);
			ILPSynchronizer.instance().exportAllForIssue(issue);
		} else {
			logger.info(String.format(Locale.ENGLISH,"Deleting user data for issue: %s",product.getIssueIdentifier()));
			logger.info("Creating backup of synched data into " + ILPCloudHelper.localBackupSynchFolderWithDate(exportDate));
			ILPSynchronizer.instance().backupAndDeleteAllSynchronizedDataForIssue(issue, exportDate);
		}

		ILPBookSettingsHelper.instance().removeETestSettingsForIssue(issue);
	}


	/**
	 * Delegates the removal to the course manager with the deleteData flag, marks the eProduct not
	 * loaded, and finishes only for a direct, non-nested topic uninstall. A SQLException is only
	 * logged and leaves the indicator unfinished.
	 */
	private void uninstallTopicProduct(ILPTopicProduct product, boolean nested, boolean deleteData, ILPProgressIndicator indicator) {
		try {
			ILPCourseManager.instance().uninstallTopicProduct(product, deleteData);
			setContentStateOfEProduct(product.getEProduct(), ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);
			if(installationScope == InstallationScope.TOPIC && !nested) {
				indicator.hideProgressBar();
				indicator.finishWithSuccess();
			}
		} catch (SQLException e) {
			logger.error("Could not delete topicProduct: " + product, e);
		}
	}

	/**
	 * Uninstall all given topic products
	 */
	private void uninstallTopicProducts(List<ILPTopicProduct> topicProducts, boolean nested,  boolean deleteData, ILPProgressIndicator indicator) {
		// A null or empty list does nothing; each topic product is handled on its own, so one
		// failure does not stop the others.
		if(topicProducts == null || topicProducts.isEmpty()) {
			return;
		}
		for (ILPTopicProduct topicProduct : topicProducts) {
			uninstallTopicProduct(topicProduct, nested, deleteData, indicator);
		}

	}

	/**
	 * Same pattern as the topic uninstall, finishing only for a direct, non-nested exercise
	 * uninstall.
	 */
	private void uninstallExerciseProduct(ILPExerciseProduct product, boolean nested, boolean deleteData, ILPProgressIndicator indicator) {
		try {
			ILPCourseManager.instance().uninstallExerciseProduct(product, deleteData);
			setContentStateOfEProduct(product.getEProduct(), ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);

			if(installationScope == InstallationScope.EXERCISE && !nested) {
				indicator.hideProgressBar();
				indicator.finishWithSuccess();
			}
		} catch (SQLException e) {
			logger.error("Could not delete exercise of exerciseProduct: " + product, e);
		}
	}

	/**
	 * Delete data of given exercise products
	 */
	private void uninstallExerciseProducts(List<ILPExerciseProduct> exerciseProducts, boolean nested, boolean deleteData, ILPProgressIndicator indicator) {
		if(exerciseProducts == null || exerciseProducts.isEmpty()) {
			return;
		}

		for (ILPExerciseProduct exerciseProduct : exerciseProducts) {
			uninstallExerciseProduct(exerciseProduct, nested, deleteData, indicator);
		}
	}

	/**
	 * Uninstall assetproduct and set eProduct back to not-loaded state.
	 */
	private void uninstallAssetProduct(ILPAssetProduct product, boolean nested, boolean deleteData, ILPProgressIndicator indicator) {
		try {
			ILPCourseManager.instance().uninstallAssetProduct(product, deleteData);
			setContentStateOfEProduct(product.getEProduct(), ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);

			if(installationScope == InstallationScope.ASSET && !nested) {
				indicator.hideProgressBar();
				indicator.finishWithSuccess();
			}
		} catch (SQLException e) {
			logger.error("Could not delete assets of assetProduct: " + product, e);
		}
	}

	/**
	 * Uninstall all given assets and set eProduct back to not-loaded state
	 */
	private void uninstallAssetProducts(List<ILPAssetProduct> assetProducts, boolean nested, boolean deleteData, ILPProgressIndicator indicator) {
		if(assetProducts == null || assetProducts.isEmpty()) {
			return;
		}

		for (ILPAssetProduct assetProduct : assetProducts) {
			uninstallAssetProduct(assetProduct, nested, deleteData, indicator);
		}
	}

	private void uninstallResourceSynch(ILPCourseProduct product) {
		// FileUtils.deleteQuietly removes the folder with its contents and does not throw, so a
		// missing folder is no error.
		String resourceSynchDir = ILPBookSettingsHelper.instance().resourceSynchDirForCourse(product);
		FileUtils.deleteQuietly(new File(resourceSynchDir));
	}

	/**
	 * Delete the scenario specifications of the course together with their scenario definitions
	 */
	private void uninstallScenariosFromEBook(ILPCourseProduct product) {
		// Each scenario definition is deleted before its specification; an exception for one
		// specification is logged and the others are still removed. The count is logged only when
		// there is something to remove.
		List<ILPScenarioSpecification> specifications = ILPCourseManager.instance().fetchAllScenarioSpecificationByCourse(product.getCourse());
		int size = specifications.size();
		if(size > 0) {
			logger.info("Remove " + size + " scenario specifications of course.");
		}
		for (ILPScenarioSpecification scenarioSpecification : specifications) {
			try {
				ILPScenarioDefinition scenarioDefinition = scenarioSpecification.getScenarioDefinition();
				if(scenarioDefinition != null) {
					ILPScenarioManager.getInstance().deleteScenarioDefinitionFromDatabase(scenarioDefinition);
				}
				ILPPersistenceManager.instance().getScenarioSpecificationDao().delete(scenarioSpecification);
			} catch (Exception e) {
				logger.error("Could not delete scenario spcecification: " + scenarioSpecification, e);
			}
		}
	}

	/************************************************************************************************************
	 *  Update eproduct
	 ************************************************************************************************************/

	public void updateEProduct(ILPEProduct product, boolean backup, ILPProgressIndicator indicator) {
		indicator.showProgressBar();
		indicator.scrollTo();
		ILPEProduct.ProductType productTypeEnum = product.getProductTypeEnum();
		switch (productTypeEnum) {

		case PRODUCT_TYPE_COURSE_PRODUCT:
			installationScope = InstallationScope.COURSE;
			backupAndSynchronizeCourseProduct(product.getCourseProduct(), backup, indicator);
			updateCourseProduct(product.getCourseProduct(), indicator);
			break;

		case PRODUCT_TYPE_ISSUE_PRODUCT:
			installationScope = InstallationScope.ISSUE;
			backupAndSynchronizeIssueProduct(product.getIssueProduct(), backup, indicator);


			ILPConfigurationManager configurationManager = new ILPConfigurationManager();
			// The course config is updated before the issue when the course product has an update
			// available, so the issue reinstall runs against the newer config.
			if(product.getIssueProduct().getCourseProduct().isUpdateAvailable()) {
				logger.info("Updating courseConfig for course: " + product.getIssueProduct().getCourseProduct());
				configurationManager.downloadAndInstallCourseConfig(product.getIssueProduct().getCourseProduct(), indicator);
			}

			updateIssueProduct(product.getIssueProduct(), indicator);
			break;

		case PRODUCT_TYPE_EXERCISE_PRODUCT:
			installationScope = InstallationScope.EXERCISE;
			backupAndSynchronizeIssueProduct(product.getExerciseProduct().getIssueProduct(), backup, indicator);
			updateExerciseProduct(product.getExerciseProduct(), indicator);
			break;

		case PRODUCT_TYPE_ASSET_PRODUCT:
			installationScope = InstallationScope.ASSET;
			backupAndSynchronizeIssueProduct(product.getAssetProduct().getIssueProduct(), backup, indicator);
			updateAssetProduct(product.getAssetProduct(), indicator);
			break;

		case PRODUCT_TYPE_TOPIC_PRODUCT:
			installationScope = InstallationScope.TOPIC;
			backupAndSynchronizeIssueProduct(product.getTopicProduct().getIssueProduct(), backup, indicator);
			updateTopicProduct(product.getTopicProduct(), indicator);
			break;

		default:
			logger.error("No product type defined to update eproduct: " + product);
			break;
		}

	}

	/**
	 * Downloads and installs the course config first, then updates issues, assets and exercises
	 * and relinks and finalizes the course. Progress runs from i/size per issue, for example 4
	 * issues give 0, 0.25, 0.5 and 0.75, then 0.90 and finally 1.00; with no issues the loop does
	 * not run, so no division by zero happens.
	 */
	private void updateCourseProduct(ILPCourseProduct product, ILPProgressIndicator indicator) {

		int size = product.getIssueProducts().size();
		int i = 0;
		ILPConfigurationManager configurationManager = new ILPConfigurationManager();

		logger.info("Updating courseConfig for course: " + product);
		configurationManager.downloadAndInstallCourseConfig(product, indicator);

		for (ILPIssueProduct issueProduct : product.getIssueProducts()) {
			indicator.setProgress((float) i / size);
			updateIssueProduct(issueProduct, indicator);
			i++;
		}

		indicator.setProgress(0.90f);

		for (ILPAssetProduct assetProduct : product.getAssetProducts()) {
			updateAssetProduct(assetProduct, indicator);
		}

		for (ILPExerciseProduct exerciseProduct : product.getExerciseProducts()) {
			updateExerciseProduct(exerciseProduct, indicator);
		}

		// The finalize step is called here directly, because the nested reinstalls under COURSE
		// scope skip their own finalize steps.
		ILPInitializer.instance().linkResourcesOfCourse(product.getCourse(), indicator);
		indicator.setProgress(1.00f);
		finalizeCourseInstallation(product, indicator);

	}

	private void updateIssueProduct(ILPIssueProduct product, ILPProgressIndicator indicator) {
		// Only products flagged with an update change: they are uninstalled as nested with
		// deleteData true, keeping the issue definition, then installed again; under ISSUE scope
		// the install finalizes and finishes the indicator.
		if(product.isUpdateAvailable()) {
			uninstallIssueProduct(product, true, true, indicator);
			installIssueProduct(product, indicator);
		}
	}

	private void updateTopicProduct(ILPTopicProduct product, ILPProgressIndicator indicator) {
		// The nested uninstall does not finish the indicator, so the reinstall's finalize step is
		// the one that finishes a TOPIC-scope update.
		if(product.isUpdateAvailable()) {
			uninstallTopicProduct(product, true, true, indicator);
			installTopicProduct(product, indicator);
		}
	}

	private void updateExerciseProduct(ILPExerciseProduct product, ILPProgressIndicator indicator) {
		// Same uninstall-then-install pattern; an exercise product without an update available
		// leaves the indicator unfinished.
		if(product.isUpdateAvailable()) {
			uninstallExerciseProduct(product, true, true, indicator);
			installExerciseProduct(product, indicator);
		}
	}

	private void updateAssetProduct(ILPAssetProduct product, ILPProgressIndicator indicator) {
		// Same uninstall-then-install pattern; under ASSET scope the install step's finalize
		// finishes the indicator.
		if(product.isUpdateAvailable()) {
			uninstallAssetProduct(product, true, true, indicator);
			installAssetProduct(product, indicator);
		}
	}


	/************************************************************************************************************
	 * Rebuild contentState of eProducts
	 ************************************************************************************************************/

	public void rebuildContentStates(ILPEProduct product) {
		rebuildContentStateOfCourseProduct(product.determineCourseProduct());
	}

	/**
	 * Rebuild the contentState of both the given courseProduct and all nested eProducts.
	 */
	private void rebuildContentStateOfCourseProduct(ILPCourseProduct product) {
		try {
			ILPPersistenceManager.instance().getCourseProductDao().refresh(product);
		} catch (SQLException e) {
			logger.error("Could not refresh courseProduct: " + product);
		}

		List<ILPIssueProduct> issueProducts = ILPCourseManager.instance().fetchAllIssueProductsOfCourseProduct(product);
		if(issueProducts != null && !issueProducts.isEmpty()) {
			for (ILPIssueProduct issueProduct : issueProducts) {
				rebuildContentStateOfIssueProduct(issueProduct);
			}
		}
		List<ILPExerciseProduct> exerciseProducts = ILPCourseManager.instance().fetchAllExerciseProductsOfCourseProduct(product);
		boolean b = exerciseProducts != null;
		if(b && !exerciseProducts.isEmpty()) {
			for (ILPExerciseProduct exerciseProduct : exerciseProducts) {
				rebuildContentStateOfExerciseProduct(exerciseProduct);
			}
		}

		try {
			ILPPersistenceManager.instance().refreshCourseProduct(product);
			// update eproduct contentState
			ILPBookTypes.ContentState contentState = ILPCourseManager.instance().isCourseProductFullyLoaded(product);
			ILPEProduct eProduct = product.getEProduct();
			eProduct.setContentState(contentState);
			ILPPersistenceManager.instance().getEProductDao().update(eProduct);
			if(contentState != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
				logger.warn("CourseProduct: " + product + ", seems not to be fully loaded: " + contentState);
			}
		} catch (Exception e) {
			logger.error("Could not update eProduct: " + product.getEProduct(), e);
		}
	}

	/**
	 * Rebuild the contentstate of the eProduct of the given issueProduct and all nested topic and exercise products.
	 */

	private void rebuildContentStateOfIssueProduct(ILPIssueProduct product) {

		// A failed refresh is logged without the exception and the rebuild continues with the
		// collections already loaded.
		try {
			ILPPersistenceManager.instance().getIssueProductDao().refresh(product);
		} catch (SQLException e) {
			logger.error("Could not refresh issueProduct: " + product);
		}
		ForeignCollection<ILPTopicProduct> topicProducts = product.getTopicProducts();
		if(topicProducts != null && !topicProducts.isEmpty()) {
			for (ILPTopicProduct topicProduct : topicProducts) {
				rebuildContentStateOfTopicProduct(topicProduct);
			}
		}
		ForeignCollection<ILPExerciseProduct> exerciseProducts = product.getExerciseProducts();
		if(exerciseProducts != null && !exerciseProducts.isEmpty()) {
			for (ILPExerciseProduct exerciseProduct : exerciseProducts) {
				rebuildContentStateOfExerciseProduct(exerciseProduct);
			}
		}

		// update eproduct contentState
		ILPBookTypes.ContentState contentState = ILPCourseManager.instance().isIssueProductFullyLoaded(product);

		ILPEProduct eProduct = product.getEProduct();
		if(contentState != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
			logger.warn("IssueProduct: " + product + ", seems not to be fully loaded: " + contentState);
		}
		eProduct.setContentState(contentState.getType());
		try {
			ILPPersistenceManager.instance().getEProductDao().update(eProduct);
		} catch (SQLException e) {
			logger.error("Could not update eProduct: " + product.getEProduct(), e);
		}
	}


	/**
	 * Refreshes the exercise product, asks the course manager for its state, and stores that state
	 * in its eProduct; only a state other than fully loaded is logged as a warning.
	 */
	private void rebuildContentStateOfExerciseProduct(ILPExerciseProduct product) {

		try {
			ILPPersistenceManager.instance().getExerciseProductDao().refresh(product);
		} catch (SQLException e) {
			logger.error("Could not refresh exerciseProduct: " + product);
		}

		// update eproduct contentState
		ILPBookTypes.ContentState contentState = ILPCourseManager.instance().isExerciseProductFullyLoaded(product);

		ILPEProduct eProduct = product.getEProduct();
		if(contentState != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
			logger.warn("ExerciseProduct: " + product + ", seems not to be fully loaded: " + contentState);
		}
		eProduct.setContentState(contentState);
		try {
			ILPPersistenceManager.instance().getEProductDao().update(eProduct);
		} catch (SQLException e) {
			logger.error("Could not update content state of eProduct: " + product.getEProduct());
		}
	}

	/**
	 * Rebuild the contentState of the given eProduct of a topicProduct.
	 */
	private void rebuildContentStateOfTopicProduct(ILPTopicProduct product) {

		try {
			ILPPersistenceManager.instance().getTopicProductDao().refresh(product);
		} catch (SQLException e) {
			logger.error("Could not refresh topicProduct: " + product);
		}

		// update eproduct contentState
		ILPBookTypes.ContentState contentState = ILPCourseManager.instance().isTopicProductFullyLoaded(product);

		ILPEProduct eProduct = product.getEProduct();
		if(contentState != ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED) {
			logger.warn("TopicProduct: " + product + ", seems not to be fully loaded: " + contentState);
		}
		eProduct.setContentState(contentState);
		try {
			ILPPersistenceManager.instance().getEProductDao().update(eProduct);
		} catch (SQLException e) {
			logger.error("Could not update content state of eProduct: " + product.getEProduct());
		}
	}

	/**
	 * Refreshing first reloads the stored row, so the update writes the new state over current
	 * column values instead of values held in memory. Any exception is logged and swallowed, and
	 * the caller continues.
	 */
	private void setContentStateOfEProduct(ILPEProduct product, ILPBookTypes.ContentState contentState) {
		try {
			ILPPersistenceManager.instance().refreshEProduct(product);
			product.setContentState(contentState);
			ILPPersistenceManager.instance().getEProductDao().update(product);
		} catch (Exception sqlException) {
			logger.error("Could not update eProduct: " + product, sqlException);
		}
	}

}
