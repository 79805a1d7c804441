/*
 * Extracts every entry of a zip archive into a destination directory, recreating folders and
 * writing files through a 1 KB copy loop. Each entry name is normalised to forward slashes and
 * checked with isInside before anything is written. A failing entry is logged and skipped, so the
 * remaining entries are still extracted, and the archive is closed at the end.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZip {
  private static ILogger logger = ILPLogManager.getLogger(UnZip.class);
  
  public static void unzip(File zipFile, File destDir) throws IOException {
    ZipFile zip = new ZipFile(zipFile);
    try {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      InputStream input;
      while (entries.hasMoreElements()) {
        ZipEntry entry = null;
        input = null;
        try {
          entry = entries.nextElement();
          // Backslashes become slashes, so an entry named sub\a.txt is placed at
          // destDir/sub/a.txt.
          String name = entry.getName().replace("\\", "/");
          File unzipped = new File(destDir, name);
          // This IOException is caught by the per-entry handler below, so the entry is only logged
          // and the loop moves on to the next one.
          if (!isInside(destDir, unzipped)) {
            throw new IOException("Entry is outside of the target dir: " + name);
          }
          if (entry.isDirectory()) {
            unzipped.mkdirs();
          } else {
            // Parent folders are created here because an archive need not list directory entries
            // before the files inside them.
            unzipped.getParentFile().mkdirs();
            input = zip.getInputStream(entry);
            copy(input, unzipped);
          }
        } catch (Exception ex) {
          logger.error("Could not unzip entry: " + (entry != null ? entry.getName() : "unknown")
              + " in file: " + zipFile + ". Reason: " + ex.getMessage());
        } finally {
          if (input != null) input.close();
        }
      }
    } catch (Exception ex) {
      logger.error("Could not unzip file: " + zipFile.getAbsolutePath() + ". Reason: " + ex);
    } finally {
      zip.close();
    }
  }
  
  /**
   * Compares canonical paths, so ".." segments and links are resolved first; the separator suffix
   * keeps /data/out2 from matching the base /data/out.
   */
  private static boolean isInside(File baseDir, File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.equals(basePath) || filePath.startsWith(prefix);
  }
  
  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    while (true) {
      int readCount = in.read(buffer);
      if (readCount < 0) {
        break;
      }
      out.write(buffer, 0, readCount);
    }
  }
  
  private static void copy(InputStream in, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      copy(in, out);
    } finally {
      out.close();
    }
  }
}
