/*
 * Base for asynchronous text logs: writeln formats a line with an optional timestamp and CRLF,
 * puts it in a 100-slot CircularQueue and echoes it to the console. A daemon thread, started by
 * the first writeln, drains the queue into the file. Subclasses hook each write through
 * preFileWrite, which gets the text about to be appended, and postFileWrite, which runs after it.
 * The writer thread object is the monitor for wake-ups; close sets a flag, wakes the thread and
 * joins it, and the thread returns only once the queue is empty.
 */
package com.dallelor.janoslib.io;

import com.dallelor.janoslib.datastructures.CircularQueue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.QuickDateFormat;

/**
 * Provides a single abstract interface for logging.
 */
public abstract class Log implements Runnable
{
    protected static final QuickDateFormat DATE_FORMAT = new QuickDateFormat("MM/dd/yy HH:mm:ss zzz");
    protected static final String CRLF = "\r\n";

    private final String _filename;
    private final CircularQueue _queue = new CircularQueue(100);
    /**
     * Reused for every entry; writeln's lock keeps two callers from building in it at once.
     */
    private final StringBuffer _sb = new StringBuffer();
    private final Thread _logThread;

    private boolean _includeDate = true;
    private boolean _echo = true;
    private boolean _started = false;

    private boolean _close = false;

    protected Log(String filename)
    {
        // The lowercased name is both what getFilename returns and the path the writer thread
        // appends to.
        _filename = filename.toLowerCase();
        _logThread = new Thread(this);
    }

    protected String getFilename()
    {
        return _filename;
    }

    public boolean getIncludeDate()
    {
        return _includeDate;
    }

    public void setIncludeDate(boolean value)
    {
        _includeDate = value;
    }

    public boolean getEcho()
    {
        return _echo;
    }

    public void setEcho(boolean value)
    {
        _echo = value;
    }

    public void close() throws InterruptedException
    {
        synchronized (_logThread) {
            _close = true;
            _logThread.notify();
        }
        _logThread.join();
    }

    public synchronized void writeln(String line)
    {
        _sb.setLength(0);
        if (_includeDate) {
            _sb.append(DATE_FORMAT.format(System.currentTimeMillis()));
            _sb.append(", ");
        }
        _sb.append(line);
        _sb.append(CRLF);

        try {
            // Wait until there is room in the queue
            if (_queue.isFull()) {
                System.out.println(_filename + " queue is full");
                // Spins with yield until the writer thread dequeues an entry; writeln holds the
                // Log lock meanwhile, so other writers wait too.
                while (_queue.isFull()) {
                    Thread.yield();
                }
            }
            String s = _sb.toString();
            _queue.enqueue(s);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Log to the console
        if (_echo) {
            System.out.println(line);
        }

        // The first entry starts the writer thread; later entries wake it from its timed wait
        // instead.
        if (!_started) {
            _started = true;
            _logThread.setDaemon(true);
            _logThread.setName("Logging Thread for " + _filename);
            _logThread.start();
        } else {
            synchronized (_logThread) {
                _logThread.notify();
            }
        }
    }

    public void debug(String line)
    {
        writeln("?? " + line);
    }

    public void fatal(String line)
    {
        writeln("!! " + line);
    }

    public void warn(String line)
    {
        writeln(" * " + line);
    }

    public void error(Exception ex)
    {
        writeln("** " + ex.toString());
    }

    public void error(String line)
    {
        writeln("** " + line);
    }

    public void info(String line)
    {
        writeln(line);
    }

    public void vital(String line)
    {
        writeln("## " + line);
    }

    protected abstract void preFileWrite(String text);

    protected abstract void postFileWrite();

    @Override
    public void run()
    {
        while (true) {
            try {
                while (_queue.isEmpty()) {
                    if (_close) {
                        return;
                    }
                    // Wait for new entries or a close request
                    synchronized (_logThread) {
                        // Timed wait of 5 s, so the thread rechecks the queue and _close even if a
                        // notify is missed.
                        _logThread.wait(5000);
                    }
                }

                // For performance monitoring
                long start = System.currentTimeMillis();

                // Peeks rather than dequeues, so if the file write throws, the same entry is
                // retried on the next pass.
                Object o = _queue.peek();
                if (o != null) {
                    String s = (String) o;
                    preFileWrite(s);
                    // Opens in append mode for each entry and closes it straight after, so
                    // preFileWrite can rename or remove the file between entries.
                    try (FileOutputStream out = new FileOutputStream(_filename, true)) {
                        out.write(s.getBytes());
                    }
                    postFileWrite();
                    // Only dequeue once the write has succeeded.
                    _queue.dequeue();
                }

                // For performance monitoring
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed >= 100) {
                    System.out.println("log loop write: " + elapsed);
                }

                if (!_close) {
                    // Sleep longer the more free space the queue has
                    int sleepDuration = (_queue.capacity() - _queue.size()) * 2;
                    // Example: 90 queued of 100 gives 20 ms, and 99 queued gives 2 ms, raised to
                    // the 10 ms floor; an empty queue would give 200 ms.
                    if (sleepDuration < 10) {
                        sleepDuration = 10;
                    }
                    Thread.sleep(sleepDuration);
                }
            } catch (Exception ex) {
                // Any failure, including an interrupted sleep or wait, is printed and the loop
                // continues.
                ex.printStackTrace();
            }
        }
    }

    /**
     * @return true if the log still has entries waiting to be written.
     */
    public boolean isBusy()
    {
        return (!_queue.isEmpty());
    }

    /**
     * Number of entries still waiting to be written.
     */
    public int getEntriesRemainingCount()
    {
        return _queue.size();
    }

}
