/*
 * A log that rotates its file before a write would make it too large: the current file is renamed
 * to a ".bak" sibling, and the write then goes to a fresh file. The default limit is 32768 and can
 * be set per instance.
 */
package com.dallelor.io;

import java.io.File;

public class BackupLog extends Log {

	protected File _file;
	protected File _bakFile;

	protected int _fileSize = 32768;

	public BackupLog (String fileName) {
		super(fileName);

		_file = new File(_fileName);
		_bakFile = new File(_fileName + ".bak");
	}

	public BackupLog (String fileName, int fileSize) {
		this(fileName);
		_fileSize = fileSize;
	}

	public void write (String s) {
		super.write( s );
	}

	public void writeln (String s) {
		write (s + "\r\n");
	}

	public void debug (String s) {
		writeln ("DEBUG  " + s);
	}

	public void info (String s) {
		writeln ("INFO   " + s);
	}

	protected void preFileWrite (String s) {
		// The file length in bytes is compared with the string length in characters. For example,
		// a 32000-byte file plus a 1000-character line gives 33000 > 32768, so the file rotates.
		// Any old .bak is removed first so the rename has a free target.
		if (_file != null && _file.length() + s.length() > _fileSize) {
			if (_bakFile.exists()) _bakFile.delete();
			_file.renameTo(_bakFile);
			_file.delete();
		}
	}

	protected void postFileWrite () {
	}
}
