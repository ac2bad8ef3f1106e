package com.dallelor.janoslib.io;

import com.dallelor.janoslib.datastructures.Queue;

/**
 * Background service that writes queued logs on a daemon thread.
 */
public class RollingMemoryLogService implements Runnable {
	// singleton service object, its thread is started when the class loads
	public static final RollingMemoryLogService Instance = new RollingMemoryLogService();
	static {
		// Runs after Instance is assigned, so the worker starts as soon as the class loads.
		Instance.start();
	}
	// thread that will process the queue of logs
	private Thread _thread = null;

	// queue to hold all logs waiting to be processed
	private final Queue _waitingLogs = new Queue();

	public static void addWaitingLog(Log log) {
		synchronized (Instance._waitingLogs) {
			Instance._waitingLogs.enqueue(log);
			// Wakes the worker blocked in wait.
			Instance._waitingLogs.notifyAll();
		}
	}

	private void start() {
		if (null == _thread) {
			_thread = new Thread(this);
			_thread.setName("RollingMemoryLogService");
			// Daemon, so this endless loop doesn't keep the JVM alive.
			_thread.setDaemon(true);
			_thread.start();
		}
	}

	public void run() {
		System.out.println(Thread.currentThread().getName() + " thread started");
		while (true) {
			try {
				// Checks if queue empty and waiting for notifier
				synchronized (_waitingLogs) {
					if (_waitingLogs.isEmpty())
						try {
							_waitingLogs.wait();
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
				}
				// If not empty, write the head log and then remove it (peek leaves the object in the queue)
				if (!_waitingLogs.isEmpty()) {
					// The log stays at the head until written, so isBusy reports busy while
					// logEntry runs.
					Log log = (Log) _waitingLogs.peek();
					log.logEntry();
					_waitingLogs.dequeue();
				}
				// Once the queue is drained, pause before checking again
				if (_waitingLogs.isEmpty()){
					// Logs added during this pause wait up to 10 seconds.
					Thread.sleep(10000);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	//checks if LogService is running tasks
	public static boolean isBusy() {
		boolean busy = !Instance._waitingLogs.isEmpty();
		if (busy) {
			System.out.println("LogService is busy");
		}
		return busy;
	}
}
