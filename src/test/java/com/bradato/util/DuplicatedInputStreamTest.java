/*
 * Splits one 50000-byte input into three streams with createStreams, passing 1000 as its third
 * argument, and reads all three at the same time, each on its own thread. Every stream must return
 * the whole input in order; the seeded Random makes the data the same on every run.
 */
package com.bradato.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DuplicatedInputStreamTest {

	@Test
	public void everyReaderReadsTheWholeInput() throws Exception {
		byte[] data = new byte[50000];
		new Random(7).nextBytes(data);
		InputStream[] streams = DuplicatedInputStream.createStreams(new ByteArrayInputStream(data), 3, 1000);
		// One thread per stream, so all three readers run at once.
		ExecutorService pool = Executors.newFixedThreadPool(streams.length);
		try {
			List<Future<byte[]>> reads = new ArrayList<>();
			for (InputStream s : streams) {
				reads.add(pool.submit(() -> s.readAllBytes()));
			}
			for (Future<byte[]> read : reads) {
				assertArrayEquals(data, read.get());
			}
		} finally {
			// shutdownNow in finally interrupts any read still running when an assertion fails.
			pool.shutdownNow();
		}
	}
}
