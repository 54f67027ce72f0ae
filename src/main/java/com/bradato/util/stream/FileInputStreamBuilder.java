/*
 * Builds a new FileInputStream over the same file on each call, so the content can be read again.
 * The file is deleted on close only when deleteOnCleanup was set.
 */
package com.bradato.util.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds streams over a file, as often as asked; optionally deletes the file when closed.
 */
public class FileInputStreamBuilder extends InputStreamBuilder {

	private final File file;
	private final boolean deleteOnCleanup;

	public FileInputStreamBuilder(File file) {
		this(file, false);
	}

	public FileInputStreamBuilder(File file, boolean deleteOnCleanup) {
		this.file = file;
		this.deleteOnCleanup = deleteOnCleanup;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public void close() throws IOException {
		// A file that is already gone counts as cleaned up. Only a failed delete of an existing
		// file raises an IOException.
		if (deleteOnCleanup && file.exists() && !file.delete()) {
			throw new IOException("Could not delete " + file);
		}
	}
}
