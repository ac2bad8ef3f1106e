/*
 * Extends the rotating log so that each rotated ".bak" file is added to a long-term rolling log
 * under /flash/logs. After every write, an existing .bak is renamed with a '~' prefix and handed
 * to a new thread. That thread trims the flash copy from the front, on a line boundary, so one
 * more rotation still fits under a size limit read from the JANOS registry. It then appends the
 * .bak contents and deletes the temporary file.
 */
package com.dallelor.io;

import com.dallelor.system.JANOS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FlashBackupLog extends BackupLog {

    public FlashBackupLog (String fileName) {
        super(fileName);
    }

    public FlashBackupLog (String fileName, int fileSize) {
        super(fileName, fileSize);
    }

    public void write (String s) {
        super.write( s );

        // Renaming before the thread starts means the next write no longer sees a .bak, so it does
        // not start a second thread for the same data. The '~' name is a relative path and is not
        // placed in the .bak file's directory.
        if (_bakFile.exists()) {
            final File inProcessBakFile = new File('~' + _bakFile.getName());
            _bakFile.renameTo(inProcessBakFile);

            new Thread (new Runnable() {
                public void run() {
                    System.out.println("RAM bak file exists.  Move to flash for long term storage");
                    doBackup(inProcessBakFile);
                    inProcessBakFile.delete();
                }
            }).start();
        }
    }

    public void writeln (String s) {
        write (s + "\r\n");
    }

    private void doBackup (File bakFile) {
        // Elapsed time is measured over the whole backup, including failed attempts, and printed
        // at the end.
        long start = System.currentTimeMillis();
        try {
            String logPath = "/flash/logs";
            if (!new File(logPath).exists()) {
                new File(logPath).mkdir();
            }

            System.out.println ("bak file exists: " + bakFile.exists());
            System.out.println ("The file length is " + bakFile.length());
            if (bakFile.exists()) {
                try {
                    // The registry value is in kilobytes and defaults to 256. Values below 128
                    // become 128, and values from 128 to 1023 become 1024. The default therefore
                    // gives 1024 KB, which is 1048576 bytes after the multiply.
                    int flashFileSize = JANOS.getRegistryInt ("AppData/Config/Logs/" + _fileName + "/FlashFileSize", 256);
                    if (flashFileSize < 128) flashFileSize = 128;
                    else if (flashFileSize < 1024) flashFileSize = 1024;
                    flashFileSize *= 1024;

                    String bakFileName = bakFile.getName();
                    // Dropping the '~' prefix lets every rotation append to the same flash file,
                    // named after the original .bak.
                    if (bakFileName.startsWith("~")) bakFileName = bakFileName.substring(1);
                    File flashBackupFile = new File (logPath + "/" + bakFileName);
                    if (flashBackupFile.exists()) {
                        System.out.println ("The flash backup file length is " + flashBackupFile.length());
                        // The flash file keeps enough room for one more rotated file of _fileSize
                        // bytes. For example, a 1048576-byte limit minus 32768 leaves 1015808. A
                        // 1020000-byte flash file then starts its kept part at 4192, moved forward
                        // past the next newline so only whole lines remain.
                        if (flashBackupFile.length() > (flashFileSize - _fileSize)) {
                            System.out.println ("The backup file length is greater than " + (flashFileSize - _fileSize));
                            int pos = (int)(flashBackupFile.length() - (flashFileSize - _fileSize));
                            System.out.println ("The new beginning of file position " + pos);
                            pos = findNewLine(flashBackupFile, pos);
                            System.out.println ("The new beginning of file after the first new line is " + pos);
                            int newLen = (int)(flashBackupFile.length() - pos);

                            System.out.println ("The new length of the flash backup file is " + newLen);

                            File newBackupFile = new File (flashBackupFile.getPath() + ".tmp");
                            System.out.println ("Copy the backup file to a tmp backup file");
                            // The kept tail goes to a ".tmp" file. The original is replaced only
                            // if the copy reports success; otherwise the untrimmed file stays in
                            // place.
                            if (copyfile (flashBackupFile, pos, newBackupFile, 0) != null) {
                                System.out.println ("The new backup file length is " + newBackupFile.length() + "  " + newLen);

                                flashBackupFile.delete();
                                newBackupFile.renameTo(flashBackupFile);
                            }

                            System.out.println ("The backup file length is " + flashBackupFile.length());
                        }
                    }

                    // Appends at the current end of the flash file; a missing file reports length
                    // 0 and "rw" mode creates it.
                    copyfile (bakFile, 0, flashBackupFile, (int)flashBackupFile.length());
                } catch (Exception ex) {
                    System.err.println ("Error adding bak file to rolling flash log for " + bakFile.getName() + ": " + ex.toString());
                }

            }
            // The temporary .bak is deleted whether or not the append succeeded.
            bakFile.delete();

        } catch (Exception ex) {
            System.err.println ("Error backing up " + bakFile.getName() + ": " + ex.toString());
        }

        long elapsed = System.currentTimeMillis() - start;
        System.out.println ("Flash Backup took " + (elapsed/1000.0) + " seconds");
    }

    /**
     * Scans forward from srPos in 1024-byte blocks and returns the offset just past the first
     * '\n'. With no newline before end of file, it returns srPos plus the bytes read, which is the
     * file length. On an error it returns the offset reached so far.
     */
    private static int findNewLine (File srcFile, int srPos) {
        int pos = srPos;

        try {
            RandomAccessFile in = new RandomAccessFile(srcFile, "r");
            in.seek(srPos);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                for (int i=0; i<len; ++i) {
                    if (buf[i] == '\n') {
                        in.close();
                        return pos + i + 1;
                    }
                }
                pos += len;
            }
            in.close();

        } catch (Exception ex) {
            System.err.println ("Error finding new line in " + srcFile.getPath() + ": " + ex.toString());
        }

        return pos;
    }

    /**
     * Copies everything from srPos to the end of srcFile into dstFile, starting at dtPos; "rw"
     * mode creates dstFile if it is missing. The returned handle is already closed and serves only
     * as a success signal; any exception yields null after logging.
     */
    private static RandomAccessFile copyfile (File srcFile, int srPos, File dstFile, int dtPos) {
        System.out.println ("Copy " + srcFile + " to " + dstFile);
        try (RandomAccessFile in = new RandomAccessFile(srcFile, "r");
             RandomAccessFile out = new RandomAccessFile(dstFile, "rw")) {
            in.seek(srPos);
            out.seek(dtPos);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            buf = null;

            return out;
        }
        catch (FileNotFoundException ex) {
            System.err.println ("Error copying file " + srcFile.getPath() + " to " + dstFile.getPath() + ": " + ex.toString());
        }
        catch (IOException ex) {
            System.err.println ("Error copying file " + srcFile.getPath() + " to " + dstFile.getPath() + ": " + ex.toString());
        } catch (Exception ex) {
            System.err.println ("Error copying file " + srcFile.getPath() + " to " + dstFile.getPath() + ": " + ex.toString());
        }

        return null;
    }
}
