/*
 * Packs every regular file below a folder, including subfolders, into one UTF-8 zip archive,
 * storing each under its path relative to that folder. listFiles collects the files first.
 * zipFolder then creates missing parent directories of the target and streams each file into its
 * own entry. It reports success as a boolean after logging any error.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;

public class Zip {
  
  private static ILogger logger = ILPLogManager.getLogger(Zip.class);
  
  public boolean zipFolder(final File folder, final File targetZip) {
    logger.info("Start to ZIP files");

    final List<File> fileList = this.listFiles(folder);
    File targetDir = targetZip.getParentFile();
    ZipOutputStream zos = null;
    try {
      if (targetDir != null && !targetDir.exists()) {
        targetDir.mkdirs();
      }
      final FileOutputStream fos = new FileOutputStream(targetZip);
      zos = new ZipOutputStream(fos, Charset.forName("UTF-8"));

      final byte[] buffer = new byte[1024];
      for (final File file : fileList) {
        String path = file.getAbsolutePath();
        // Turns an absolute path into a relative entry name with forward slashes:
        // /data/out/a/b.txt under /data/out becomes /a/b.txt and then a/b.txt, and C:\out\a\b.txt
        // under C:\out becomes a/b.txt.
        path = StringUtils.removeStart(path, folder.getAbsolutePath());
        path = StringUtils.removeStart(path, "\\");
        path = StringUtils.replace(path, "\\", "/");
        path = StringUtils.removeStart(path, "/");
        final ZipEntry zipEntry = new ZipEntry(path);
        zos.putNextEntry(zipEntry);
        final FileInputStream in = new FileInputStream(file);
        try {
          int len;
          // Copies in 1 KB chunks into the current entry; the same buffer is reused for every
          // file.
          while ((len = in.read(buffer)) > 0) {
            zos.write(buffer, 0, len);
          }
        } finally {
          in.close();
        }
        zos.closeEntry();
      }
    } catch (final FileNotFoundException ex) {
      logger.error("Could not find file", ex);
      return false;
    } catch (final Exception ex) {
      logger.error("Could not compress file, reason: " + ex);
      return false;
    } finally {
      try {
        zos.closeEntry();
        zos.close();
        logger.info("Saved ZIP File successfully to " + targetZip.getAbsolutePath());
      } catch (final Exception ex) {
        logger.error("Could not close Zip output stream, reason: " + ex);
      }
    }
    return true;
  }

  /**
   * Both filters accept everything, so all subdirectories are searched. Only files are returned,
   * which means empty directories get no entry in the archive.
   */
  private List<File> listFiles(final File directory) {
    final List<File> fileList = new ArrayList<File>();
    for (final Iterator<File> it = FileUtils.iterateFiles(directory,
        TrueFileFilter.INSTANCE, TrueFileFilter.TRUE); it.hasNext();) {
      fileList.add(it.next());
    }
    return fileList;
  }
  
}
