package com.dallelor.janoslib.io;

import java.io.File;

/**
 * Log that moves its file to a .bak file once the next write would exceed the configured size
 * (capped at 512KB).<br>
 */
public class BackupLog extends Log
{
    /**
     * Requested sizes above this are cut down, for example 1,000,000 becomes 524288.
     */
    private static final int MAX_FILE_SIZE = 512 * 1024;

    protected final File _file;
    protected final File _bakFile;
    protected final int _fileSize;

    public BackupLog(String filename)
    {
        this(filename, 32768);
    }

    public BackupLog(String filename, int maxFileSize)
    {
        super(filename);
        _file = new File(getFilename());
        _bakFile = new File(getFilename() + ".bak");

        if (maxFileSize > MAX_FILE_SIZE) {
            maxFileSize = MAX_FILE_SIZE;
        }
        _fileSize = maxFileSize;
    }

    /**
     * Runs before each append. With a 32768 limit, a 32700-byte file plus a 100-character entry
     * triggers a rotation. The old .bak is deleted first, so only one generation is kept in RAM.
     */
    @Override
    protected void preFileWrite(String text)
    {
        // Backup the file as-needed
        if (_file != null && _file.length() + text.length() > _fileSize) {
            if (_bakFile.exists()) {
                _bakFile.delete();
            }
            _file.renameTo(_bakFile);
            _file.delete();
        }
    }

    @Override
    protected void postFileWrite() {}

}
