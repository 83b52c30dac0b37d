/*
 * Builds and creates the app's folder tree under the external files directory. An app-named root
 * holds log folders and a users area, and each user folder holds Collection, Sent, Received and
 * Bot folders with per-media subfolders, beside a shared Temp area. Most getters build a path from
 * a parent getter, create the folder with mkdirs when it is missing and return the string, so
 * calling one also re-creates the chain above it. Root, logs and users paths are cached in static
 * fields and rebuilt when their folder is gone.
 */
package com.dordavia.sling.util;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.UserSessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StoragePaths {

    /**
     * Read from string resources when the class loads, so UtterApp.appContext must be set before
     * any member of this class is touched.
     */
    public static final String audioNamePrefix = UtterApp.appContext.getString(R.string.str_audio_file_name_initial);
    public static final String noteNamePrefix = UtterApp.appContext.getString(R.string.str_note_file_name_initial);
    public static final String imageNamePrefix = UtterApp.appContext.getString(R.string.str_image_file_name_initial);
    public static final String videoNamePrefix = UtterApp.appContext.getString(R.string.str_video_file_name_initial);


    /**
     * Cached paths; appDir and utterLogsDir are filled by the static block, usersDir only by
     * getUsersRootDir or initUsersDir.
     */
    public static String appDir, utterLogsDir, usersDir;

    static {
        // Order matters: the logs path is built through getAppDir, which reads appDir and would
        // fail on a null value if this ran second.
        initAppDir();
        initUtterLogsDir();
    }

    public static String getFileName(String fileName) {
        return new File(fileName).getName();
    }

    /**
     * Splits on the first dot, so a.b.mp4 gives a, and a name that starts with a dot gives an
     * empty string.
     */
    public static String getBaseName(String fileName, boolean withExt) {
        String name = new File(fileName).getName();
        return withExt ? name : name.split("\\.")[0];
    }

    /**
     * The root is the external files directory joined with the app_name string; the mkdirs result
     * is not checked.
     */
    public static void initAppDir() {
        appDir = new StringBuilder().append(getExternalStorageDir())
                .append(File.separator).append(UtterApp.appContext.getString(R.string.app_name)).toString();
        new File(appDir).mkdirs();
    }

    public static void initUtterLogsDir() {
        utterLogsDir = new StringBuilder(getAppDir()).append(File.separator).append("Utter_Logs").toString();
        new File(utterLogsDir).mkdirs();
    }

    private static String getExternalStorageDir() {
        return UtterApp.appContext.getExternalFilesDir(null).toString();
    }

    /**
     * Day, month and two-digit year only, so names made on the same day with the same prefix are
     * equal.
     */
    public static String getDatedName(String prefix) {
        return getTimestampedName(prefix, "dd_MM_yy");
    }

    public static String getCrashLogsDir() {
        String path = new StringBuilder(getUtterLogsDir()).append(File.separator).append("Crash_Logs").toString();
        File crashLogsDir = new File(path);
        if (!crashLogsDir.exists()) {
            crashLogsDir.mkdirs();
        }
        return path;
    }


    /**
     * Gets the top Utter_Logs directory.
     */
    public static String getUtterLogsDir() {
        // Rebuilds the path and the folder when the folder is missing.
        if (!new File(utterLogsDir).exists())
            initUtterLogsDir();
        return utterLogsDir;
    }

    public static void initUsersDir() {
        usersDir = new StringBuilder(getAppDir()).append(File.separator).append("users").toString();
        new File(usersDir).mkdirs();
    }
    public enum FolderType {
        COLLECTION("Collection"),
        SENT("Sent"),
        RECEIVED("Received"),
        BOT("Bot");

        private String value;

        FolderType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
    public enum MediaType {
        IMAGE("images"),
        AUDIO("audio"),
        NOTE("doc"),
        VIDEO("videos");

        private String value;

        MediaType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * The .nomedia marker is written only when this call creates the folder, and never for
     * COLLECTION; a folder that already exists is left as it is.
     */
    public static String getFolderTypeDir(FolderType folderType) {
        String folderTypeDir = new StringBuilder(getUserDirectory())
                .append(File.separator)
                .append(folderType.toString()).toString();

        File folderTypeFile = new File(folderTypeDir);
        if (!folderTypeFile.exists()) {
            folderTypeFile.mkdirs();

            if (folderType != FolderType.COLLECTION) {
                File nomediaFile = new File(folderTypeDir + File.separator + ".nomedia");
                if (!nomediaFile.exists()) {
                    try {
                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return folderTypeDir.toString();
    }

    public static String getUserProfileDir(String userName) {
        String profileDir = new StringBuilder(getUserDir(userName))
                .append(File.separator)
                .append("profile").toString();

        File profileDirFile = new File(profileDir);
        if (!profileDirFile.exists()) {
            profileDirFile.mkdirs();
        }
        return profileDir.toString();
    }

    /**
     * Yields users/user/folder/media; for example, SENT with IMAGE gives a path ending in
     * Sent/images.
     */
    public static String getMediaDir(FolderType folderType, MediaType mediaType) {
        StringBuilder mediaDir = new StringBuilder(getFolderTypeDir(folderType));
        mediaDir.append(File.separator).append(mediaType.toString());

        File mediaDirFile = new File(mediaDir.toString());
        if (!mediaDirFile.exists()) {
            mediaDirFile.mkdirs();
        }
        return mediaDir.toString();
    }

    /**
     * Each case picks its prefix and extension: audio and video end in .mp4, notes in .txt and
     * images in .png. Two calls for one type within the same millisecond return the same path.
     */
    public static String newMediaFilePath(FolderType folderType, MediaType mediaType) {
        StringBuilder mediaFilePath = new StringBuilder(getMediaDir(folderType, mediaType));
        mediaFilePath.append(File.separator);
        switch (mediaType) {
            case AUDIO:
                mediaFilePath.append(getTimestampedName(audioNamePrefix, "dd_MM_yy_HH_mm_ss_SSS")).append(".mp4");
                break;
            case NOTE:
                mediaFilePath.append(getTimestampedName(noteNamePrefix, "dd_MM_yy_HH_mm_ss_SSS")).append(".txt");
                break;
            case IMAGE:
                mediaFilePath.append(getTimestampedName(imageNamePrefix, "dd_MM_yy_HH_mm_ss_SSS")).append(".png");
                break;
            case VIDEO:
                mediaFilePath.append(getTimestampedName(videoNamePrefix, "dd_MM_yy_HH_mm_ss_SSS")).append(".mp4");
                break;
        }

        return mediaFilePath.toString();
    }

    /**
     * Creates only the folders; the file itself is neither checked nor created.
     */
    public static String getMediaFilePath(FolderType folderType, MediaType mediaType, String fileName) {
        StringBuilder mediaFilePath = new StringBuilder(getMediaDir(folderType, mediaType));
        mediaFilePath.append(File.separator).append(fileName);

        return mediaFilePath.toString();
    }

    /**
     * Same names as newMediaFilePath, but with no folder and no extension.
     */
    public static String newMediaFileName(MediaType mediaType) {
        StringBuilder mediaFileName = new StringBuilder();
        switch (mediaType) {
            case AUDIO:
                mediaFileName.append(getTimestampedName(audioNamePrefix, "dd_MM_yy_HH_mm_ss_SSS"));
                break;
            case NOTE:
                mediaFileName.append(getTimestampedName(noteNamePrefix, "dd_MM_yy_HH_mm_ss_SSS"));
                break;
            case IMAGE:
                mediaFileName.append(getTimestampedName(imageNamePrefix, "dd_MM_yy_HH_mm_ss_SSS"));
                break;
            case VIDEO:
                mediaFileName.append(getTimestampedName(videoNamePrefix, "dd_MM_yy_HH_mm_ss_SSS"));
                break;
        }

        return mediaFileName.toString();
    }

    public static String getLogsDir() {
        String path = new StringBuilder(getUtterLogsDir()).append(File.separator).append("Logs").toString();
        File logsDir = new File(path);
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        return path;
    }

     public static String getNetworkLogsDir() {
        String path = new StringBuilder(getUtterLogsDir()).append(File.separator).append("Network_Logs").toString();
        File networkLogsDir = new File(path);
        if (!networkLogsDir.exists()) {
            networkLogsDir.mkdirs();
        }
        return path;
    }

    /**
     * Gets the top users directory.
     */
    public static String getUsersRootDir() {
        // Covers both a field that was never set and a folder that has been deleted.
        if (StringUtils.isEmpty(usersDir)) {
            initUsersDir();
        } else if (!new File(usersDir).exists())
            initUsersDir();
        return usersDir;
    }

    /**
     * Appends the names of every direct child, files and folders alike. When names is null and
     * nothing is found, null is returned.
     */
    public static ArrayList<String> listFileNames(String dir, ArrayList<String> names) {
        File dirFile = new File(dir);
        if (dirFile.exists()) {

            File[] files = dirFile.listFiles();
            if (files != null){
                for (File f : files) {
                    if (names == null)
                        names = new ArrayList<>();
                    names.add(f.getName());
                }
            }
        }
        return names;
    }

    /**
     * Walks folders depth-first, collecting file paths and skipping .nomedia markers. Files
     * directly in sling_collection/images/MyCollectionImages under the app root are inserted at
     * index 0, so they come first but in reverse of listing order. The list is created on the
     * first file, so null comes back when no file is found and paths was null.
     */
    public static ArrayList<String> listMediaPaths(String dir, ArrayList<String> paths) {
        File dirFile = new File(dir);
        if (dirFile.exists()) {

            File[] files = dirFile.listFiles();
            if (files != null){

                for (File f : files) {
                    if (f.isFile() && !f.getName().equals(".nomedia")) {
                        if (paths == null)
                            paths = new ArrayList<>();

                        // images of the own collection are listed first
                        if (f.getParent().equals(StoragePaths.getAppDir()+
                                File.separator + "sling_collection" + File.separator + "images"+File.separator+"MyCollectionImages"))
                           paths.add(0, f.getPath());
                        else
                           paths.add(f.getPath());

                    } else if (f.isDirectory()) {
                        paths = listMediaPaths(f.getAbsolutePath(), paths);
                    }
                }
            }

        }
        return paths;
    }

    /**
     * Takes the folder name as given, unlike getUserDirectory, which resolves it from settings.
     */
    public static String getUserDir(String name) {
        String userDir = new StringBuilder(getUsersRootDir())
                .append(File.separator)
                .append(name).toString();

        File userDirFile = new File(userDir);
        if (!userDirFile.exists()) {
            userDirFile.mkdirs();
        }
        return userDir;
    }

    public static String getUserDirectory() {
        // A non-empty USERS_DIRECTORY setting overrides the session user name.
        String dirName = SettingsManager.getInstance().getString("USERS_DIRECTORY", "");
        if(dirName.isEmpty()) {
            dirName = UserSessionManager.getInstance().getUserName();
        }
        String userDir = new StringBuilder(getUsersRootDir())
                .append(File.separator)
                .append(dirName).toString();

        File userDirFile = new File(userDir);
        if (!userDirFile.exists()) {
            userDirFile.mkdirs();
        }
        return userDir;
    }

    public static String getProfileDir() {
        String profileDir = new StringBuilder(getUserDirectory())
                .append(File.separator)
                .append("profile").toString();

        File profileDirFile = new File(profileDir);
        if (!profileDirFile.exists()) {
            profileDirFile.mkdirs();
        }
        return profileDir;
    }

    /**
     * Prefix and formatted time are joined with no separator between them.
     */
    public static String buildTimestampedName(String prefix, long timeInMillis, String format) {
        StringBuilder timestampedName = new StringBuilder();
        timestampedName.append(prefix).append(TimeUtils.formatMillis(format, timeInMillis));
        return timestampedName.toString();
    }

    public static String getTimestampedName(String prefix, String format) {
        return buildTimestampedName(prefix, TimeUtils.now(), format);
    }

    public static String getTempProfileDir() {
        String tempProfileDir = new StringBuilder(getTempDirectory())
                .append(File.separator)
                .append("profile").toString();
        File tempProfileFile = new File(tempProfileDir);
        if (!tempProfileFile.exists()) {
            tempProfileFile.mkdirs();
        }
        return tempProfileDir;
    }

    /**
     * Returns the path only and does not create the folder; for a name of abc the path ends in
     * profile/abcTemp under the users Temp area.
     */
    public static String getNamedProfileTempDir(String name) {
        return getTempProfileDir() + File.separator + name + "Temp";
    }

    public static String getProfileTempDir() {
        return getTempProfileDir() + File.separator + "Temp";
    }

    /**
     * Lives under the users root next to the user folders, not inside any one user's folder.
     */
    public static String getTempDirectory() {
        String subDescDir = new StringBuilder(getUsersRootDir())
                .append(File.separator)
                .append("Temp").toString();

        File subDescFile = new File(subDescDir);
        if (!subDescFile.exists()) {
            subDescFile.mkdirs();
        }
        return subDescDir;
    }


    /**
     * Gets the top app directory.
     */
    public static String getAppDir() {
        // Rebuilds the path and the folder when the folder is missing, as getUtterLogsDir does.
        if (!new File(appDir).exists())
            initAppDir();
        return appDir;
    }

}
