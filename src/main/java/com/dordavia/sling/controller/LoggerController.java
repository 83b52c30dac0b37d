/*
 * Manages the app's log files: a working log at a fixed path, dated copies in the logs directory,
 * dated network logs and crash logs, and it uploads them through S3FileTransferHelper into a
 * per-user folder. init adds a console appender and a file appender on the working log path, then
 * starts AppInitializer. updateAllLogs first deletes old dated logs, then moves the working log
 * into a dated file with a device-info header and uploads it, then makes sure the current network
 * log exists with its header. uploadLogs serves a JSON pull request that names log types and a
 * date range. Each file's date is read from the last eight characters of its name by
 * listLogFilesBetween.
 */
package com.dordavia.sling.controller;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.NotificationLogPullPayload;
import com.dordavia.sling.util.AppInitializer;
import com.dordavia.sling.util.DeviceUtils;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import core.framework.common.logging.FileLogAppender;
import core.framework.common.logging.Logger;
import core.framework.common.logging.console.ConsoleLogAppender;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LoggerController {
    /**
     * The constructor does nothing, so logging is only set up once init is called.
     */
    private static final LoggerController instance = new LoggerController();

    private LoggerController() {

    }


    public static LoggerController getInstance() {
        return instance;
    }

    public static String getLogFilePath() {
        // This is the fixed working-log path given to the FileLogAppender in initLogging;
        // updateLogFile empties it after copying.
        StringBuilder sb = new StringBuilder(StoragePaths.getUtterLogsDir()).append(File.separator)
                .append("Logs.txt");
        return sb.toString();
    }

    public static String getNetworkLogFilePath() {
        // Built the same way as the path in createNetworkLogFile, so writeNetworkLog appends to
        // the file that method creates under the same dated name.
        StringBuilder sb = new StringBuilder(StoragePaths.getNetworkLogsDir()).append(File.separator)
                .append(StoragePaths.getDatedName(UtterApp.appContext.getString(R.string.str_network_log_file_name_initial)));
        return sb.toString();
    }

    public static void updateAllLogs () {
        // Runs in this order: delete old files, rotate and upload the working log, then ensure the
        // network log exists.
        deleteOldLogFiles();
        updateLogFile();
        createNetworkLogFile();
    }

    private void initLogging() {
        // Two appenders are added, one to the console and one to the working-log file, so each
        // logged line goes to both.
        Logger.addAppender(new ConsoleLogAppender(UtterApp.appContext.getResources().getString(R.string.app_name)));
        String appName = UtterApp.appContext.getString(R.string.app_name);
        Logger.addAppender(new FileLogAppender(appName, LoggerController.getLogFilePath()));
        final AppInitializer appInitializer = AppInitializer
                .getInstance();
        // initialize runs on the calling thread, but start runs on a new thread, so init returns
        // without waiting for start to finish.
        appInitializer.initialize(UtterApp.appContext);
        new Thread() {
            @Override
            public void run() {
                appInitializer.start();
            }
        }.start();
    }

    public String getDeviceInfo() {
        // Version and package stay "Not Available" if the package lookup fails; user fields show
        // "Not Set" and the session id falls back to "No Session in progress". Each line ends with
        // a newline.
        String ver = "Not Available";
        String packageName = "Not Available";
        PackageManager pm = UtterApp.appContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(UtterApp.appContext.getPackageName(), 0);
            ver = packageInfo.versionName;
            packageName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(Log.ERROR, "LoggerController", "getPackageInfo() failed " );
        }
        String timeStamp = TimeUtils.formatDate("yyyy/MM/dd HH:mm:ss", new Date());

        String info = "Version : " + ver;
        info += "\n";
        info += "Package : " + packageName;
        info += "\n";
        info += "Phone Model : " + android.os.Build.MODEL;
        info += "\n";
        info += "Android Version : " + android.os.Build.VERSION.RELEASE;
        info += "\n";
        info += "Brand : " + android.os.Build.BRAND;
        info += "\n";
        info += "Device : " + android.os.Build.DEVICE;
        info += "\n";
        info += "ID : " + android.os.Build.ID;
        info += "\n";
        info += "time : " + timeStamp;
        info += "\n";
        info += "Total Internal storage : " + StringUtils.formatFileSize(DeviceUtils.getTotalInternalBytes());
        info += "\n";
        info += "Available Internal storage : " + StringUtils.formatFileSize(DeviceUtils.getAvailableInternalBytes());
        info += "\n";
        info += "Sling Self User : " + ((UserSessionManager.getInstance().getUserName() != null) ?
                UserSessionManager.getInstance().getUserName() : "Not Set");
        info += "\n";
        info += "Sling Talking To User : " + ((UserSessionManager.getInstance().getUserId() != null) ?
                UserSessionManager.getInstance().getUserId(): "Not Set");
        info += "\n";
        info += "Sling Session Id : " + ((ChatController.getInstance().getSession() != null) ?
                "" + ChatController.getInstance().getSession().getSessionId() : "No Session in progress");
        info += "\n";
        return info;
    }

    /**
     * Any exception is logged and swallowed, so callers never see a failure.
     */
    public static void createNetworkLogFile() {
        try {
            String timeStamp = TimeUtils.normalizeDate("yyyy/MM/dd HH:mm:ss", new Date());
            String info = "Network Logs collected on : " + timeStamp;
            info += "\n";
            info += "\n";
            info += "Information :";
            info += "\n";
            info += "==============";
            info += "\n";
            info += "\n";
            info += getInstance().getDeviceInfo();
            info += "\n\n";
            info += "======= ";
            info += "\n";

            String path = StoragePaths.getNetworkLogsDir();
            path += File.separator;
            path += StoragePaths.getDatedName(UtterApp.appContext.getString(R.string.str_network_log_file_name_initial));
            // The header is written only when the file is new, so repeated calls under the same
            // dated name do not add it twice.
            if (!FileUtils.fileExists(path)) {
                FileUtils.writeBytes(path, info.getBytes(), false);
            }
            Logger.log(Log.DEBUG, "LoggerController", "Network Log File created");
        } catch (Exception e) {
            Logger.log(Log.ERROR, "LoggerController", "createNetworkLogFile() " + e.getMessage());
        }
    }

    /**
     * Appends to the current dated network log. The file has a header only if
     * createNetworkLogFile ran for that name first.
     */
    public static void writeNetworkLog(String log) {
        // getBytes uses the platform default charset, and no newline is added, so callers must
        // supply their own separators.
        FileUtils.writeBytes(getNetworkLogFilePath(), log.getBytes(), true);
    }

    public static void updateLogFile() {
        String appLogsDir = LoggerController.getLogFilePath();
        File log = new File(appLogsDir);
        // Does nothing when the working log does not exist yet.
        if (log.exists()) {
            try {
                Date now = new Date();
                String timeStamp = TimeUtils.normalizeDate("yyyy/MM/dd HH:mm:ss", now);
                String info = "Logs collected on : " + timeStamp;
                info += "\n";
                info += "\n";
                info += "Information :";
                info += "\n";
                info += "==============";
                info += "\n";
                info += "\n";
                info += getInstance().getDeviceInfo();
                info += "\n\n";
                info += "======= ";
                info += "\n";

                // The working log is read before anything is written. The header and then these
                // bytes are appended to the dated file, so several rotations under one dated name
                // add up in that file. The working log is truncated last, so an exception in any
                // earlier step skips the truncation.
                byte[] logData = FileUtils.readBytes(log.getPath());

                String path = StoragePaths.getLogsDir();
                path += File.separator;
                path += StoragePaths.getDatedName(UtterApp.appContext.getString(R.string.str_log_file_name_initial));
                FileUtils.writeBytes(path, info.getBytes(), true);
                FileUtils.writeBytes(path, logData, true);
                FileUtils.writeBytes(appLogsDir, new byte[0], false);

                String userName = UserSessionManager.getInstance().getUserName();
                // Uploads happen only when a user name is set. The target is the log folder, then
                // the user name, then "Logs", then the dated file name. A return of -1 means
                // failure; any other value stamps LAST_DAILY_S3_LOGS_UPLOAD_TS.
                if (StringUtils.isNotBlank(userName)) {
                    File newLog = new File(path);

                    long tx = S3FileTransferHelper.getInstance().uploadFile(newLog.getAbsolutePath(),
                            S3FileTransferHelper.getInstance().getLogFolder() + userName +
                                    File.separator + "Logs" +
                                    File.separator + newLog.getName(),
                            null, null);
                    if (tx != -1) {
                        // Set last log upload time
                        SettingsManager.getInstance().putLong("LAST_DAILY_S3_LOGS_UPLOAD_TS",
                                TimeUtils.now());
                        Logger.log(Log.DEBUG, "LoggerController", "Daily Upload Done for Log File " + newLog.getName());
                    } else {
                        Logger.log(Log.DEBUG, "LoggerController", "Daily Upload failed for Log File " + newLog.getName());
                    }
                    // Upload today's crash log as well if available
                    File[] crashList = LoggerController.getInstance().listLogFilesBetween(new File(StoragePaths.getCrashLogsDir()), now, new Date());
                    if (crashList != null && crashList.length != 0) {
                        long txCrash = S3FileTransferHelper.getInstance().uploadFile(crashList[0].getAbsolutePath(),
                                S3FileTransferHelper.getInstance().getLogFolder() + userName +
                                        File.separator + "Crash_Logs" +
                                        File.separator + crashList[0].getName(),
                                null, null);
                        if (txCrash == -1) {
                            Logger.log(Log.DEBUG, "LoggerController", "Daily Upload failed for Crash File " + crashList[0].getName());
                        }
                    }
                }
                Logger.log(Log.DEBUG, "LoggerController", "Updated Log File created");
            } catch (Exception e) {
                Logger.log(Log.ERROR, "LoggerController", "Updating Log File failed " + e.getMessage());
            }
        }
    }

    /**
     * Writes the map's text to a new file in the default temp directory; returns null if
     * createTempFile throws.
     */
    public File createLogFileFromMap(HashMap<String, Object> args) {
        String info = StringUtils.mapToString(args);
        File newLog = null;
        try {
            newLog = File.createTempFile("Log", ".txt");
            if (newLog.exists()) {
                FileUtils.writeBytes(newLog.getAbsolutePath(), info.getBytes(), false);
            }
        } catch (IOException e) {
            Logger.log(Log.ERROR, "LoggerController", "createLogFileFromMap " + e.getMessage());
        }
        return newLog;
    }

    /**
     * Only files directly in the logs directory are checked; crash and network logs are not.
     */
    private static void deleteOldLogFiles() {
        File logsDir = new File(StoragePaths.getLogsDir());
        long currentTime = TimeUtils.now();
        File[] fList = logsDir.listFiles();
        if (fList != null) {
            for (int i = 0; i < fList.length; i++) {
                if (!fList[i].isDirectory()) {
                    long timeDiff = currentTime - fList[i].lastModified();
                    if (timeDiff > 0) {
                        // Integer division rounds down, so a file 5.9 days old counts as 5 and is
                        // kept, while one 6 days old is deleted. A modification time in the future
                        // gives timeDiff of 0 or less and is skipped.
                        int days = (int) (timeDiff / 86400000L);
                        // Logs older than 5 days will be removed
                        if (days > 5) {
                            fList[i].delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Both bounds are cut to midnight and both ends are inclusive, so dates are compared by day
     * only. Returns null if path is not a readable directory.
     */
    public File[] listLogFilesBetween(File path, Date minDate, Date maxDate) {
        final Calendar minCal = Calendar.getInstance();
        minCal.setTime(minDate);
        minCal.set(Calendar.HOUR_OF_DAY,0); //reset hour, minutes, seconds and millis
        minCal.set(Calendar.MINUTE,0);
        minCal.set(Calendar.SECOND,0);
        minCal.set(Calendar.MILLISECOND,0);

        final Calendar maxCal = Calendar.getInstance();
        maxCal.setTime(maxDate);
        maxCal.set(Calendar.HOUR_OF_DAY,0); //reset hour, minutes, seconds and millis
        maxCal.set(Calendar.MINUTE,0);
        maxCal.set(Calendar.SECOND,0);
        maxCal.set(Calendar.MILLISECOND,0);

        return path.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                Calendar fileCal = Calendar.getInstance();
                try {
                    // The name must end with the day digits, a separator, the month digits, a
                    // separator and a two-digit year. For example, month digits "03" become
                    // Calendar month 2, and year digits nn become 2000+nn. A month of "00" is read
                    // as January too.
                    int day = Integer.parseInt(name.substring(name.length() - 8, name.length() - 6));
                    int month = Integer.parseInt(name.substring(name.length() - 5, name.length() - 3));
                    month = (month == 0) ? 0 : month - 1;
                    int year = Integer.parseInt(name.substring(name.length() - 2, name.length())) + 2000;

                    fileCal.set(Calendar.DAY_OF_MONTH, day);
                    fileCal.set(Calendar.MONTH, month);
                    fileCal.set(Calendar.YEAR, year);
                    fileCal.set(Calendar.HOUR_OF_DAY,0); //reset hour, minutes, seconds and millis
                    fileCal.set(Calendar.MINUTE,0);
                    fileCal.set(Calendar.SECOND,0);
                    fileCal.set(Calendar.MILLISECOND,0);

                    if ((fileCal.compareTo(minCal) == 0) || fileCal.after(minCal)) {
                        if ((fileCal.compareTo(maxCal) == 0) || fileCal.before(maxCal)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    Logger.log(Log.DEBUG, "LoggerController", "File " + name + " ignored due to error");
                }
                return false;
            }
        });
    }

    public void uploadLogs(String data) {
        // The payload gives a list of type codes and start and end times in epoch milliseconds,
        // which are wrapped as Timestamps for the date filter.
        NotificationLogPullPayload notificationLogPullPayload = JsonUtils.fromJson(data, NotificationLogPullPayload.class);
        List<Integer> list = notificationLogPullPayload.getFileType();
        File logDir = new File(StoragePaths.getLogsDir());
        String serverLogPath = "Logs";
        // logDir and serverLogPath carry over between iterations, so type 3 reuses the previous
        // type's directory and folder, or the logs defaults when it comes first.
        for (int logType : list) {

            switch (logType) {
                case 2 : {
                    logDir = new File (StoragePaths.getCrashLogsDir());
                    serverLogPath = "Crash_Logs";
                    break;
                }
                case 1: {
                    logDir = new File(StoragePaths.getLogsDir());
                    // Rotates the working log into today's dated file before listing, so its
                    // newest lines are included.
                    LoggerController.getInstance().updateLogFile();
                    serverLogPath = "Logs";
                    break;
                }
                case 3: {
                    break;
                }
                case 4: {
                    logDir = new File(StoragePaths.getNetworkLogsDir());
                    serverLogPath = "Network_Logs";
                    break;
                }
                // An unknown type ends the whole method, so the types after it are not processed.
                default: {
                    Logger.log(Log.ERROR, "Log Pull invoked for invalid log type : " + logType);
                    return;
                }
            }
            File[] logList = listLogFilesBetween(logDir, new Timestamp(notificationLogPullPayload.getStartDate()),
                    new Timestamp(notificationLogPullPayload.getEndDate()));
            long w;
            String userName = UserSessionManager.getInstance().getUserName();
            if (StringUtils.isEmpty(userName)) {
                userName = "Unknown";
            }
            // The directory may not exist
            if (logList == null) {
                continue;
            }
            // The limit is 10 MiB (10,485,760 bytes). The first file at or above it ends the whole
            // method, skipping the files and types after it.
            long maxSize = 10 * 1024 * 1024;
            for (File file : logList) {
                if (file.length() >= maxSize) {
                    Logger.log(Log.DEBUG, "LoggerController", "Upload cancelled for File " + file.getName() + " due to large size");
                    return;
                }
                w = S3FileTransferHelper.getInstance().uploadFile(file.getAbsolutePath(),
                        S3FileTransferHelper.getInstance().getLogFolder() + userName +
                                File.separator + serverLogPath +
                                File.separator + file.getName(),
                        null, null);
                if (w == -1) {
                    Logger.log(Log.DEBUG, "LoggerController", "Upload failed for File " + file.getName());
                }
            }
        }
    }

    /**
     * This is the only path to initLogging, so the appenders and AppInitializer are added and
     * started again on each call.
     */
    public void init() {
        initLogging();
    }
}
