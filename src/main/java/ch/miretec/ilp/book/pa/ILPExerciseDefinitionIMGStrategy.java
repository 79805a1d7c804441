/*
 * Downloads an image bundle for an exercise definition into its local directory, optionally unzips
 * it, then stores each image file as a database resource of the definition's issue. process runs
 * download, unzip and import in that order; the import runs in one ORMLite transaction while
 * holding the shared connection source's monitor, and then deletes the whole local directory.
 * importImagesFrom walks directories recursively, reusing an existing resource with the same href
 * in the issue or creating one, and decrypts the bytes when a DES decrypter is set.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.he.UnZip;
import ch.miretec.ilp.book.he.ILPProgressIndicator;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

public class ILPExerciseDefinitionIMGStrategy extends ILPAbstractExerciseDefinitionStrategy {
	
	public ILPExerciseDefinitionIMGStrategy(ILPExerciseDefinition exerciseDefinition) {
		super(exerciseDefinition);
	}

	@Override
	public void process(URL url, final ILPProgressIndicator progressIndicatorDelegate) throws SQLException {
		
		logger.info("Downloading images: " + getExerciseDefinition().getFilename());
		progressIndicatorDelegate.setProgress(0.0f);
		final ILPIssueDef issue = this.getIssue();
		final File localDir = this.getExerciseDefinition().getLocalFilePath();
		File file = new File(localDir, this.getExerciseDefinition().getFilename());
		String title = this.getExerciseDefinition().getLabel();
		// Without a definition label, a localized plural label is passed to the download as its
		// title.
		if (title == null)
			title = LocalizedString.nls("label.resourceGroup.plural.3");

		this.grabURL_intoFile(url, file.getAbsolutePath(), title, progressIndicatorDelegate);
		
		// Unzip
		if (this.getExerciseDefinition().getExerciseTypeDefinition().isUnzip()) {
			try {
				progressIndicatorDelegate.setActivity(LocalizedString.getInstance().lookup("label.install"));
				progressIndicatorDelegate.setProgress(0.0f);
				// Extracts into the directory the archive was downloaded to, then deletes the
				// archive so the listing of localDir below does not import it as an image.
				UnZip.unzip(file, localDir);
				file.delete();
			} catch (IOException e) {
				logger.error("Could not unzip file from: " + this.getExerciseDefinition(), e);
				// Rethrown as SQLException because that is the only checked exception process
				// declares.
				throw new SQLException("Could not unzip file from: " + this.getExerciseDefinition(), e);
			} 
		}
		
		// Import
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(),
					new Callable<Void>() {
						public Void call() throws Exception {

							File[] files = localDir.listFiles();
							progressIndicatorDelegate.setProgress(0.5f);
							importImagesFrom(files, localDir, issue);

							// Runs inside the transaction callback, so the downloaded files and
							// localDir itself are removed only after the import returned normally.
							FileUtils.deleteQuietly(localDir);
							
							return null;
						}
					});
		}
		progressIndicatorDelegate.setProgress(1.0f);

	}
	
	protected void importImagesFrom(final File[] files, final File dir, final ILPIssueDef issue) {
		
		if (files != null) {
			for (final File file : files) {
				try {
					String filename = StringHelper.stringByAppendingPathComponent(dir.getAbsolutePath(), file.getName());
					if (file.getName().equals(".DS_Store") || file.getName().equals("__MACOSX")) {
						// Skip macOS housekeeping files
					} else if (FileHelper.isDirectory(filename)) {
						File subDir = new File(filename);
						importImagesFrom(subDir.listFiles(), subDir, issue);
					} else {
						String href = file.getName();
						// Resources are matched by file name within the issue, so a re-import
						// overwrites existing data instead of adding duplicates; equal names in
						// different subdirectories map to the same resource.
						ILPResource resource = ILPCourseManager.instance().fetchResourceWithHRef_issue(href, issue);
						if (resource == null) {	
							resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
							resource.setIssue(issue);
							resource.setExerciseDefinition(this.getExerciseDefinition());
							resource.setHref(href);
							ILPPersistenceManager.instance().getResourceDao().create(resource);		
						}
						resource.setIdentifier(href);
						resource.setMediaType(ConverterUtil.mimeTypeForFilename(file.getAbsolutePath()));
						
						NSMutableData data = NSMutableData.dataWithContentsOfFile(filename);								
						if (this.getDesEncrypter() != null) {
							try {
								// If decryption fails, data still holds the raw file bytes and is
								// stored as is.
								data.setData(this.getDesEncrypter().decryptBytes(data.getData()));
							} catch (Exception e) {
								logger.warn("Could not decrypt image of exercise: " + filename + " load without encryption.");
							}
						}
						resource.setData(data);

						ILPPersistenceManager.instance().getResourceDao().update(resource);
					}
				} catch (Exception e) {
					logger.error("Could not import file: " + file, e);
				}
			}
		}
	}
}
