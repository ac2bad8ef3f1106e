package com.dallelor.janoslib.io;

import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.system.JANOS;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Backup log that copies each .bak file to /flash/logs with a date stamp for long term storage.<br>
 */
public class FlashBackupLog extends BackupLog
{
    private static final String LogsPath = "/flash/logs";
    private final File _logsDirectory = new File(LogsPath);
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
    private final int _flashBackupFileSize;


    public FlashBackupLog(String filename)
    {
        super(filename);
        _flashBackupFileSize = 256;
    }

    public FlashBackupLog(String filename, int maxFileSize, int flashBackupFileSize)
    {
        super(filename, maxFileSize);
        _flashBackupFileSize = flashBackupFileSize;
    }

    /**
     * Called after every append. A .bak exists only right after a rotation, so deleting it here
     * makes each rotation get copied to flash exactly once.
     */
    @Override
    protected void postFileWrite()
    {
        synchronized(_bakFile) {
            if (_bakFile.exists()) {
                System.out.println("RAM bak file exists.  Move to flash for long term storage");
                // Backup and max-file-size exceeded, so make a backup on flash and delete the RAM file.
                doBackup();
                _bakFile.delete();
            }
        }
    }

    /**
     * Matches any name containing the .bak name, which includes the date-prefixed copies made by
     * doBackup. Sorted by name, so those copies come oldest first.
     */
    private String[] getLogListing()
    {
        // Files on flash whose names contain this log's .bak file name
        String[] logListing = _logsDirectory.list((File dir, String name) -> (name.indexOf(_bakFile.getName()) >= 0));
        Arrays.sort(logListing);
        return logListing;
    }

    private synchronized void doBackup()
    {
        try {
            if (!_logsDirectory.exists()) {
                _logsDirectory.mkdir();
            }

            if (_bakFile.exists()) {
                // Limit how much of this log resides on flash
                try {
                    // The registry value, when set, replaces the constructor value. The result is in
                    // KB.
                    int maxFlashLogSize = _flashBackupFileSize;
                    int flashBackupFileSize = JANOS.getRegistryInt("AppData/Config/Logs/" + getFilename() +
                                                                   "/FlashBackupFileSize", _flashBackupFileSize);
                    if (maxFlashLogSize != flashBackupFileSize) {
                        maxFlashLogSize = flashBackupFileSize;
                    }

                    // Put a safety valve on this so clients can't make these files unreasonably big.
                    // Min size is 32KB, max is 1024KB.
                    if (maxFlashLogSize < 32) {
                        maxFlashLogSize = 32;
                    } else if (maxFlashLogSize > 1024) {
                        maxFlashLogSize = 1024;
                    }
                    // The limit is clamped to 32..1024 KB and then converted to bytes, so 256
                    // becomes 262144.
                    maxFlashLogSize = maxFlashLogSize * 1024;

                    String[] logListing = getLogListing();

                    long countAccruedFileSize = 0;
                    // Entries are visited from newest to oldest while their sizes are summed. Once
                    // the running total passes the cap, that file and every older one are deleted.
                    for (int listingIndex = logListing.length - 1; listingIndex >= 0; listingIndex--) {
                        String filename = _logsDirectory.getAbsolutePath() + "/" + logListing[listingIndex];
                        File file = new File(filename);
                        countAccruedFileSize += file.length();
                        if (countAccruedFileSize > maxFlashLogSize) {
                            JANOS.syslog("Max flash backup file size of " + (maxFlashLogSize / 1024) + "KB has been reached for " + getFilename() + ".  delete " + filename);
                            file.delete();
                        }
                    }

                    // Remove a log file older than 30 days
                    ensureOldestFile(30);

                    String bakName = _bakFile.getName();
                    String date = _dateFormat.format(new Date());
                    // The copy is named yyyyMMdd_HHmm_<bak name>. Two rotations within the same
                    // minute map to the same name.
                    String logCopyFilename = LogsPath + "/" + date + "_" + bakName;
                    File logCopyFile = new File(logCopyFilename);

                    FileUtils.copyfile(_bakFile, 0, logCopyFile, 0);
                    JANOS.syslog(_file.getPath() + " backed up to " + _bakFile.getPath());

                } catch (Exception ex) {
                    System.err.println("Error adding bak file to rolling flash log for " + _bakFile.getName() + ": " + ex.toString());
                }
            }

        } catch (Exception ex) {
            System.err.println("Error backing up " + _bakFile.getName() + ": " + ex.toString());
        }
    }

    /**
     * At most one file is deleted per call, namely the first file in the listing older than the
     * threshold. Every file in /flash/logs is considered, not only this log's copies. For 30 days
     * the threshold is 2,592,000,000 ms; days is a long, so the product does not overflow.
     */
    private void ensureOldestFile(long days)
    {
        final long DAY_MILLISECONDS = days * 24 * 60 * 60 * 1000;
        long oldestFileThreshold = System.currentTimeMillis() - DAY_MILLISECONDS;
        String logPath = _logsDirectory.getAbsolutePath() + "/";
        File logPathDirectory = new File(logPath);
        String []fileNames = logPathDirectory.list();
        for (String fileName : fileNames) {
            File file = new File(logPath + fileName);
            System.out.println(file + " " + file.lastModified());
            if (file.lastModified() < oldestFileThreshold) {
                AppLog.info("Remove old log file: " + file.getPath());
                file.delete();
                break;
            }
        }
    }
}
