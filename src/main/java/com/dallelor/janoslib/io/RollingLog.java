/*
 * Log that keeps its newest lines in memory and rewrites the whole file from them. Once the total
 * length exceeds maxSize, or lines are older than the set duration, the oldest lines are dropped.
 * writeln only formats an entry and queues it on this instance's _pendingEntries, then queues the
 * instance on the static _waitingLogs. One shared daemon thread, started when the class loads,
 * takes one instance per entry and calls doLogging, which moves a single entry into the kept
 * lines. The file is written only when that instance has no further pending entries.
 */
package com.dallelor.janoslib.io;

import com.dallelor.janoslib.datastructures.Queue;
import com.dallelor.janoslib.utils.FileUtils;
import com.dallelor.janoslib.utils.StringUtils;
import com.dallelor.system.JANOS;

import java.io.File;
import java.io.IOException;

public class RollingLog extends Log
{
    /**
     * A kept line with its CRLF, its length in chars and its creation time; the length feeds the
     * size limit and the time feeds the age limit.
     */
    class LineInfo
    {
        public String line;
        public int length;
        public long timestamp;

        public LineInfo(String line)
        {
            this.line = line;
            length = line.length();

            timestamp =  System.currentTimeMillis();
        }
    }

    private static Queue _waitingLogs = new Queue();
    private static Thread _loggingThread = null;

    static {
        // Single shared thread that writes all rolling logs
        _loggingThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                System.out.println("rolling-log thread started");
                while (true) {
                    try {
                        synchronized(_waitingLogs) {
                            if (_waitingLogs.isEmpty()) {
                                try {
                                    _waitingLogs.wait();
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Rechecked after the wait, which can also end by interruption while the
                        // queue is still empty.
                        if (!_waitingLogs.isEmpty()) {
                            RollingLog rollingLog = (RollingLog)_waitingLogs.dequeue();
                            rollingLog.doLogging();
                            Thread.yield();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        _loggingThread.setDaemon(true);
        _loggingThread.setName("RollingLogThread");
        _loggingThread.start();

    }

    private final int _maxSize;
    /**
     * With the default of Long.MAX_VALUE, now minus _duration is far below any timestamp, so no
     * line is dropped for age until setMaxDuration is called.
     */
    private long _duration = Long.MAX_VALUE;
    private Queue _pendingEntries = new Queue();

    private final Queue _lines = new Queue();
    private final StringBuilder _line = new StringBuilder();

    private StringBuilder _fileContent;
    private int _totalLength = 0;

    public RollingLog(String filename, int maxSize)
    {
        super(filename);
        _maxSize = maxSize;

        _fileContent = new StringBuilder(_maxSize);

        // Load the existing file contents at startup.
        if (new File(getFilename()).exists()) {
            try {
                byte[] fileBytes = FileUtils.readAllBytes(getFilename());
                String fileData = new String(fileBytes);
                // Empty pieces are skipped, and CRLF is added back to each line so that its length
                // matches what doLogging counts.
                String[] lines = StringUtils.split(fileData, CRLF);
                for (int lineIndex=0; lineIndex<lines.length; lineIndex++) {
                    String line = lines[lineIndex];
                    if ("".equals(line)) {
                        continue;
                    }
                    synchronized(_lines) {
                        // Loaded lines are stamped with the load time, so their age counts from
                        // startup.
                        LineInfo lineInfo = new LineInfo(line + CRLF);
                        _lines.enqueue(lineInfo);
                        _fileContent.append(lineInfo.line);
                        _totalLength += lineInfo.length;
                    }
                }
            } catch (Exception ex) {
                JANOS.syslog("error loading rolling file: " + filename + ": " + ex.getMessage(), 3);
            }
        }
    }

    /**
     * Sets the maximum age of the lines kept in the log, in milliseconds.
     */
    public void setMaxDuration(long duration)
    {
        _duration = duration;
    }

    @Override
    public synchronized void writeln(String line)
    {
        _line.setLength(0);
        if (getIncludeDate()) {
            _line.append(DATE_FORMAT.format(System.currentTimeMillis()));
            _line.append(", ");
        }
        _line.append(line);
        _line.append(CRLF);

        LineInfo lineInfo = new LineInfo(_line.toString());
        _pendingEntries.enqueue(lineInfo);

        if (getEcho()) {
            System.out.println(line);
        }

        // This instance is queued once per entry, so doLogging runs once for each line written.
        synchronized(_waitingLogs) {
            _waitingLogs.enqueue(this);
            _waitingLogs.notifyAll();
        }
    }

    private void doLogging()
    {
        LineInfo lineInfo = (LineInfo)_pendingEntries.dequeue();

        _lines.enqueue(lineInfo);
        _fileContent.append(lineInfo.line);
        _totalLength += lineInfo.length;

        boolean dequeued = false;
        int dequeuedLength = 0;
        // A local copy is reduced here; _totalLength is corrected once below by the combined size
        // and age removals.
        int totalLength = _totalLength;

        // Example: with _maxSize 100 and kept lines of 40, 40 and 40 chars (120 in total), the
        // first 40 is removed, leaving 80.
        while (totalLength > _maxSize) {
            lineInfo = (LineInfo)_lines.dequeue();
            dequeued = true;
            dequeuedLength += lineInfo.length;
            totalLength -= lineInfo.length;
        }

        // remove lines based on time-since-occurrence
        long maxAge = System.currentTimeMillis() - _duration;
        // Example: after setMaxDuration(60000), lines stamped more than a minute ago are removed
        // from the front, and the scan stops at the first line inside that window.
        while (!_lines.isEmpty() && maxAge > ((LineInfo)_lines.peek()).timestamp) {
            lineInfo = (LineInfo)_lines.dequeue();
            dequeued = true;
            dequeuedLength += lineInfo.length;
        }

        if (dequeued) {
            _totalLength -= dequeuedLength;

            String prevToString = _fileContent.toString();
            // Removed lines are always the oldest, so they form the first dequeuedLength chars of
            // _fileContent, and one substring drops them all.
            _fileContent = new StringBuilder(prevToString.substring(dequeuedLength));
        }

        // With three entries queued before the thread runs, the first two calls only append in
        // memory and the third writes the file.
        if (_pendingEntries.isEmpty()) {
            // If there are no new log entries, write the whole log to the file
            String toString = _fileContent.toString();
            try {
                FileUtils.writeAllBytes(getFilename(), toString.getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void preFileWrite(String text)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void postFileWrite()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
