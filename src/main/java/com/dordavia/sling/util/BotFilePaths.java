/*
 * Builds file paths for bot images, audio, zips and scripts under a "bots" folder in the app
 * directory. Absolute paths are built on the app directory, and the relative forms leave it off.
 */
package com.dordavia.sling.util;

import java.io.File;

public class BotFilePaths {

    private static String botsDir, scriptsDir;
    static {
        // Both directories are resolved once, when the class loads, from StoragePaths.getAppDir().
        // If that value changes later, these paths do not follow it.
        botsDir = StoragePaths.getAppDir() + File.separator + "bots";
        scriptsDir = botsDir + File.separator + "scripts";
    }

    public static String imagePath(String imageName) {
        // Same result as imageFilePath. For example, "a.png" gives the app directory followed by
        // /bots/images/a.png.
        return botsDir + File.separator + "images" + File.separator + imageName;
    }

    public static String audioPath(String audioName) {
        return botsDir + File.separator + "audio" + File.separator + audioName;
    }

    public static String imageFilePath(String imageName) {
        return botsDir + File.separator + "images" + File.separator + imageName;
    }

    public static String zipPath(String zipName, String zipExtension) {
        // The caller supplies the extension, whereas relativeZipPath always appends ".zip".
        return botsDir + File.separator + "zips" + File.separator + zipName + zipExtension ;
    }

    public static String getBotsDir() {
        return botsDir;
    }

    public static String relativeImagePath(String imageName) {
        return "bots" + File.separator + "images" + File.separator + imageName ;
    }

    public static String relativeAudioPath(String audioName) {
        return "bots" + File.separator + "audio" + File.separator + audioName ;
    }

    public static String relativeZipPath(String zipFileName) {
        return "bots" + File.separator + "zips" + File.separator + zipFileName + ".zip" ;
    }
    public static String relativeScriptPath(String scriptName) {
        // Appends ".json" itself, whereas scriptPath uses the name as given.
        return "bots" + File.separator + "scripts" + File.separator + scriptName + ".json" ;
    }

    public static String getScriptsDir() {
        return scriptsDir;
    }

    public static String scriptPath(String scriptName) {
        return scriptsDir+ File.separator + scriptName;
    }


    public static String userUploadAudioPath(String audioName) {
        // Relative, and rooted in UserBotUploads rather than bots.
        return "UserBotUploads" + File.separator + "audio" + File.separator + audioName ;
    }
}
