package com.dordavia.sling.util;

import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import core.framework.common.logging.Logger;

public class FileUtils {

    /**
     * If source is a file, it copies it to the target path. If it is a directory, copies its contents into the
     * target directory recursively.
     *
     * @param src  source file or directory
     * @param dest target file or directory
     */
    public static void copyRecursively(File src, File dest) throws IOException {
        // An existing dest file is overwritten. Directory contents are merged into dest without
        // removing files already there.
        if (src.isDirectory()) {
            if (!dest.exists() && !dest.mkdirs()) {
                throw new IOException("Cannot create dir " + dest.getAbsolutePath());
            }

            String[] children = src.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursively(new File(src, children[i]), new File(dest, children[i]));
            }
        } else {
            // make sure the directory exists
            File parentDir = dest.getParentFile();
            // Parents of a single-file target are created first, so FileOutputStream does not fail
            // on a missing folder.
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());
            }
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Create an empty file
     *
     * @param filePath
     * @return <code>true</code> if the file was successfully created, otherwise <code>false</code>
     */
    public static boolean createFile(String filePath) {
        // Parent folders are not created. Returns false both when the file already exists and when
        // creation throws.
        File file = new File(filePath);
        boolean fileCreated = false;
        try {
            fileCreated = file.createNewFile();
        } catch (IOException e) {
        }
        return fileCreated;
    }

    /**
     * Delete a directory recursively.
     *
     * @param dirPath the dir to delete.
     * @return true of false, whether it was a success
     */
    public static boolean deleteRecursively(String dirPath) {
        // Returns false for a plain file and leaves it untouched. Only the final
        // directory.delete() decides the result: if any child could not be removed, the folder
        // stays non-empty and false is returned.
        File directory = new File(dirPath);

        // if the path is not a directory, return false
        if (!directory.isDirectory()) {
            return false;
        } else {

            // go through the directory and delete each file
            if (directory.list().length > 0) {
                String[] children = directory.list();
                for (int i = 0; i < children.length; i++) {
                    File child = new File(directory, children[i]);

                    if (child.isDirectory()) {
                        // recursive delete
                        deleteRecursively(dirPath + File.separator + children[i]);
                    } else {
                        // only delete files
                        child.delete();
                    }

                }
            }

            // The directory is now empty so lets be sure to delete it
            return directory.delete();
        }
    }

    /**
     * Delete a single file
     *
     * @param filepath filepath
     * @return true of false, whether it was a success
     */
    public static boolean deleteFile(String filepath) {
        // Returns true whenever the file existed, whatever delete() returned.
        if (filepath == null) return false;

        File file = new File(filepath);
        if (file.exists()) {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Deletes files named fileName in the directory and its subdirectories
     *
     * @param parentPath
     * @param fileName
     */
    public static void deleteFilesNamed(String parentPath, String fileName) {
        // Searches the whole tree below parentPath. Folders with the given name are descended
        // into, not deleted.
        File dirFile = new File(parentPath);
        if (dirFile.exists()) {

            File[] files = dirFile.listFiles();
            if (files != null)
                for (File f : files) {
                    if (f.isFile()) {
                        if (f.getName().equals(fileName)) {
                            f.delete();
                        }
                    } else if (f.isDirectory()) {
                        FileUtils.deleteFilesNamed(f.getPath(), fileName);
                    }
                }

        }
    }

    /**
     * Write a {@link ZipEntry} to a file.
     *
     * @param zip        zip file stream, where the entry is located
     * @param targetFile target file
     * @throws IOException in case of an I/O error
     */
    private static void ensureInsideFolder(String outputFolder, String targetFilePath) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" lands
        // outside and is rejected before anything is written.
        File baseDir = new File(outputFolder).getCanonicalFile();
        File target = new File(targetFilePath).getCanonicalFile();
        String basePath = baseDir.getPath();
        // The trailing separator keeps sibling folders that share a prefix from passing: with base
        // "/out/data", "/out/dataX/f" must not match.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.equals(baseDir) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target dir: " + targetFilePath);
        }
    }

    /**
     * Reads until -1, which marks the end of the current entry. The parent folder must already
     * exist, so archives need their directory entries ahead of the files inside them, or
     * FileOutputStream throws.
     */
    private static void writeZipEntry(ZipInputStream zip, String targetFile) throws IOException {
        try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(targetFile))) {
            byte[] buffer = new byte[1024];
            int size;
            while ((size = zip.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
        }
    }

    /**
     * Given a file, retrieve the extension without the leading dot.
     *
     * @param file the file to query
     * @return the extension
     */
    public static String getFileExtension(File file) {
        // Returns the text after the last dot: "a.tar.gz" gives "gz", ".nomedia" gives "nomedia"
        // and "a." gives an empty string. A name with no dot gives null.
        String filename = file.getName();
        if (filename.contains(".")) {
            return filename.substring(filename.lastIndexOf(".") + 1);
        }
        return null;
    }

    /**
     * Given a file, retrieve the name without its extension.
     *
     * @param withExtension If true, we get the filename with the extension, otherwise, we get it without
     * @return the base name
     */
    public static String getFileBaseName(String filePath, boolean withExtension) {
        // Without the extension, the name must contain a dot, or substring(0, -1) throws
        // StringIndexOutOfBoundsException. Unlike StoragePaths.getBaseName(), only the last
        // extension is dropped: "a.b.mp4" gives "a.b".
        String name = new File(filePath).getName();
        return withExtension ? name : name.substring(0, name.lastIndexOf("."));
    }

    public static String getParentPath(File file) {
        String filePath = file.getAbsolutePath();
        // The absolute path always holds a separator. A file directly under the root gives an
        // empty string.
        return filePath.substring(0, filePath.lastIndexOf(File.separator));
    }

    public static boolean fileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * @param file the file to query
     * @return The mime type of the file
     */
    public static String getMimeType(File file) {
        String mimeType;
        MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
        // With no dot, the whole name is looked up as an extension. MimeTypeMap returns null for
        // unknown ones.
        String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
        mimeType = mime.getMimeTypeFromExtension(extension);
        return mimeType;
    }

    /**
     * @param filePath
     * @return a byte[] containing the bytes in the file
     * @throws IOException in case of an I/O error
     */
    public static byte[] readBytes(String filePath) throws IOException {
        // opens the file for memory access
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            // it stores the file contents in this byte array
            int fileLength = (int) file.length();
            file.seek(0);
            // The length is cast to int, so the file must be shorter than 2 GiB.
            byte[] content = new byte[fileLength];
            // A single read() may return fewer bytes than asked for; the array is then trimmed to what
            // was read.
            int bytesRead = file.read(content);
            // if fewer bytes were read than the length of the content
            if (bytesRead != fileLength) {
                byte[] reallocated = new byte[bytesRead];
                System.arraycopy(content, 0, reallocated, 0, bytesRead);
                content = reallocated;
            }
            return content;
        }
    }

    public static String readText(String filePath) throws IOException {
        // Decodes with the platform default charset.
        return new String(readBytes(filePath));
    }

    /**
     * Rename file.
     *
     * @param filePath the file to rename
     * @param newName  the new name
     * @return new filepath or null if renaming didn't work
     */
    public static String renameFile(String filePath, String newName) {
        // Returns null for blank arguments, a missing file or a failed rename. The new name is
        // resolved in the same parent folder.
        if (StringUtils.isNotBlank(filePath)
                && StringUtils.isNotBlank(newName)) {
            File file = new File(filePath);
            if (file.exists()) {
                File newFile = new File(file.getParent(), newName);
                boolean renameSuccessful = file.renameTo(newFile);
                if (renameSuccessful) {
                    return newFile.getPath();
                }
            }
        }
        return null;
    }

    /**
     * Moves a file into the folder dirName beside it, creating that folder when missing.
     *
     * @return the new file path, or null if the move didn't work
     */
    public static String moveToDirectory(String filePath, String dirName) {
        File file = new File(filePath);
        File dir = new File(file.getParentFile(), dirName);
        if (file.exists() && (dir.isDirectory() || dir.mkdirs())) {
            File newFile = new File(dir, file.getName());
            if (file.renameTo(newFile)) {
                return newFile.getPath();
            }
        }
        return null;
    }

    /**
     * Rename file and keep its extension.
     *
     * @param filePath the file to rename
     * @param newName  the new name without extension
     * @return new filepath or null if renaming didn't work
     */
    public static String renameFileKeepExtension(String filePath, String newName) {
        File file = new File(filePath);
        String parentPath = FileUtils.getParentPath(file);
        if (file.exists()) {
            File originalFile = new File(parentPath, file.getName());
            // The extension comes from the last dot, so renaming "a.tar.gz" to "b" gives "b.gz". A
            // file without a dot is renamed to newName as given.
            String extension = FileUtils.getFileExtension(file);
            if (extension != null) {
                newName = newName + "." + extension;
            }
            File newFile = new File(parentPath, newName);
            boolean renameSuccessful = originalFile.renameTo(newFile);
            if (renameSuccessful) {
                return newFile.getPath();
            }
        }
        return null;
    }

    public static ArrayList<String> unzipFile(String zipFilePath, String outputFolder) {
        ArrayList<String> unzippedFileNames = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(new File(zipFilePath));
             ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry zipEntry;

            File uDir = new File(outputFolder);
            if (!uDir.exists())
                uDir.mkdirs();

            // Any exception, including an entry rejected by ensureInsideFolder(), ends extraction.
            // The names gathered so far are still returned, and files already written stay on
            // disk.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                String targetFilePath = new StringBuilder(outputFolder).append(File.separator)
                        .append(filename).toString();
                ensureInsideFolder(outputFolder, targetFilePath);
                if (!zipEntry.isDirectory()) {
                    // The name is added before writing, so an entry whose write throws is still
                    // listed.
                    unzippedFileNames.add(filename);
                    writeZipEntry(zipInputStream, targetFilePath);
                } else {
                    File newDir = new File(targetFilePath);
                    newDir.mkdirs();
                }
                zipInputStream.closeEntry();
            }
        } catch (Exception e) {
            Logger.log(Log.ERROR, "Error unzipping file: " + e);
        }
        return unzippedFileNames;
    }

    /**
     * Unzip the file into the sling collection directory.
     *
     * @param zipFilePath The path to the zip file
     * @return True if the operation was successful, false otherwise.
     */
    public static boolean unzipToCollection(String zipFilePath) {
        // This is the folder listMediaPaths() checks when putting MyCollectionImages first.
        String outputFolder = StoragePaths.getAppDir() + File.separator +
                "sling_collection";
        File uDir = new File(outputFolder);
        if (!uDir.exists())
            uDir.mkdirs();

        // Only IOException is caught here. Any such failure returns false and leaves files already
        // extracted in place.
        try (InputStream inputStream = new FileInputStream(new File(zipFilePath));
             ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))) {
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String filename = zipEntry.getName();
                String targetFilePath = new StringBuilder(outputFolder).append(File.separator)
                        .append(filename).toString();
                ensureInsideFolder(outputFolder, targetFilePath);

                if (!zipEntry.isDirectory()) {
                    writeZipEntry(zipInputStream, targetFilePath);
                } else {
                    File newDir = new File(targetFilePath);
                    newDir.mkdirs();
                }
                zipInputStream.closeEntry();
            }
        } catch (IOException e) {
            Logger.log(Log.ERROR, "" + e);
            return false;
        }
        return true;
    }

    public static boolean writeBytes(String filePath, byte[] data, boolean append) {
        boolean result;
        try (FileOutputStream fos = new FileOutputStream(filePath, append)) {
            // With null data the file is still opened, so it is created, or truncated to zero
            // bytes when append is false, and true is returned.
            if (data != null) {
                fos.write(data);
            }
            fos.flush();
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


}
