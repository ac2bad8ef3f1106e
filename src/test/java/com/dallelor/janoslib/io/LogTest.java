package com.dallelor.janoslib.io;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static com.dallelor.TestSupport.await;
import static com.dallelor.TestSupport.read;
import static com.dallelor.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class LogTest
{
    private static final File FLASH_LOGS = new File("/flash/logs");

    private static String lines(int first, int last)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = first; i <= last; i++) {
            sb.append("line " + i + " 0123456789\r\n");
        }
        return sb.toString();
    }

    private static <L extends Log> L writeLines(L log, int first, int last)
    {
        // Without the date and echo, each file holds only the entry text and its CRLF, so it can
        // be compared with lines.
        log.setIncludeDate(false);
        log.setEcho(false);
        for (int i = first; i <= last; i++) {
            log.info("line " + i + " 0123456789");
        }
        return log;
    }

    @Test
    void rollingLogKeepsItsSizeAndAgeAcrossARestart() throws Exception
    {
        write("rolling.log", "");
        writeLines(new RollingLog("Rolling.log", 100), 1, 6);
        await("size kept", () -> read("rolling.log").equals(lines(2, 6)));

        RollingLog restarted = writeLines(new RollingLog("Rolling.log", 100), 7, 7);
        await("earlier lines kept", () -> read("rolling.log").equals(lines(3, 7)));

        restarted.setMaxDuration(300);
        Thread.sleep(400);
        writeLines(restarted, 8, 8);
        await("old lines dropped", () -> read("rolling.log").equals(lines(8, 8)));

        restarted.info(lines(1, 9));
        writeLines(restarted, 10, 10);
        await("a line over the size dropped", () -> read("rolling.log").equals(lines(10, 10)));
    }

    @Test
    void backupLogMovesToBakPastItsSize() throws Exception
    {
        Files.deleteIfExists(Paths.get("backup.log"));
        writeLines(new BackupLog("Backup.log", 100), 1, 6).close();
        assertEquals(lines(1, 5), read("backup.log.bak"));
        assertEquals(lines(6, 6), read("backup.log"));
    }

    private static File flashFile(String name, int size, int daysOld) throws Exception
    {
        File file = new File(FLASH_LOGS, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        // 86400000 is the number of milliseconds in a day, so this moves the file's modified time
        // daysOld days back.
        file.setLastModified(System.currentTimeMillis() - daysOld * 86400000L);
        return file;
    }

    private static int flashCopies(String suffix)
    {
        return FLASH_LOGS.list((dir, name) -> name.endsWith(suffix)).length;
    }

    @Test
    void flashBackupLogCopiesTheBakToFlashWithinItsAllowance() throws Exception
    {
        write("registry.properties", "AppData/Config/Logs/flash2.log/FlashBackupFileSize = 128\n");
        FLASH_LOGS.mkdirs();
        for (File file : FLASH_LOGS.listFiles()) {
            file.delete();
        }
        Files.deleteIfExists(Paths.get("flash.log"));
        Files.deleteIfExists(Paths.get("flash2.log"));
        for (int i = 1; i <= 3; i++) {
            // Three 30 KB copies for each log fill 90 KB, which is over the 64 KB allowance but
            // within 128 KB.
            flashFile("20250101_000" + i + "_flash.log.bak", 30 * 1024, 0);
            flashFile("20250101_000" + i + "_flash2.log.bak", 30 * 1024, 0);
        }
        File old = flashFile("old.log", 10, 31);
        File recent = flashFile("recent.log", 10, 29);

        // With 64 KB, only two of the older copies fit beside the new one, so the oldest goes. The
        // 31-day file is expected deleted and the 29-day file kept.
        writeLines(new FlashBackupLog("Flash.log", 100, 64), 1, 6).close();
        String copy = new SimpleDateFormat("yyyyMMdd_").format(new Date()) + "*_flash.log.bak";
        try (var copies = Files.newDirectoryStream(FLASH_LOGS.toPath(), copy)) {
            assertEquals(lines(1, 5), new String(Files.readAllBytes(copies.iterator().next())));
        }
        assertFalse(new File("flash.log.bak").exists());
        assertEquals(2 + 1, flashCopies("_flash.log.bak"), "64 KB allowance");
        assertFalse(new File(FLASH_LOGS, "20250101_0001_flash.log.bak").exists(), "oldest copy deleted");
        assertFalse(old.exists());
        assertTrue(recent.exists());

        writeLines(new FlashBackupLog("Flash2.log", 100, 64), 1, 6).close();
        assertEquals(3 + 1, flashCopies("_flash2.log.bak"), "128 KB allowance from the registry");
    }
}
