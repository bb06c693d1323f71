/*
 * The constructor does all the work: it opens zipBase + ".zip" and walks the source folder
 * recursively, naming each entry by its path below the folder, so sourceDir/b/c.jpg becomes
 * "b/c.jpg". Folders get no entries of their own, so empty folders are absent from the zip.
 * Try-with-resources closes the stream, which writes the zip directory, also when a copy throws.
 */
package velterel.channelplay.easyfix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Zips a folder, sub-folders included, into zipBase + ".zip", which exists once the constructor
 * returns. Entry names are relative to the folder.
 */
public class ZipCreator {

    public ZipCreator(String sourceDir, String zipBase) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipBase + ".zip"))) {
            addFolder(zip, new File(sourceDir), "");
        }
    }

    private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                // The prefix grows by one folder name and a slash at each level, so nested files
                // keep their relative path.
                addFolder(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                // Copies the file's bytes into the open entry; closeEntry must follow before the
                // next putNextEntry.
                FileUtils.copyFile(file, zip);
                zip.closeEntry();
            }
        }
    }
}
