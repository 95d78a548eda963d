/*
 * Checks the seekable stream classes: a MemoryInputStream that learns its length at the end, bit
 * reads and flushing, subfile views of a shared source, concatenation, and a carbon copy of the
 * bytes read. It also checks cleanup of stale cache files and HTTPRangeRequestStream against a
 * local HttpServer that either honours Range headers or ignores them.
 */
package com.belsatro.jadice.document.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatro.jadice.document.internal.io.ForwardCarbonCopyStream;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class SeekableStreamsTest {
	private static final byte[] DATA = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

	@Test
	public void memoryStreamSeeksReadsInByteOrderAndLearnsItsLengthAtTheEnd() throws IOException {
		final byte[] data = new byte[40];
		System.arraycopy(DATA, 0, data, 30, 10);
		final MemoryInputStream in = new MemoryInputStream(new ByteArrayInputStream(data), 16);
		assertEquals(-1, in.length());
		in.seek(36);
		// DATA sits at offsets 30 to 39, so offsets 36 to 39 hold 7, 8, 9, 10, which the default
		// big-endian order reads as 0x0708090A.
		assertEquals(0x0708090A, in.readInt());
		assertEquals(-1, in.read());
		assertEquals(40, in.length());
		in.seek(31);
		in.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		// Offsets 31 and 32 hold 2 and 3. Little-endian order reads them as 0x0302 and leaves the
		// position at 33, where mark is set.
		assertEquals(0x0302, in.readShort());
		in.mark();
		assertEquals(0x0504, in.readUnsignedInt(2));
		in.reset();
		assertEquals(33, in.getStreamPosition());
	}

	@Test
	public void bitsSpanBytesAndSeekBeforeTheFlushedPositionFails() throws IOException {
		final SeekableInputStream in = new MemoryInputStream(new byte[]{(byte) 0xA5, (byte) 0xF0});
		assertEquals(0xA, in.readBits(4));
		// 0xA5 0xF0 is 1010 0101 1111 0000. The first four bits are 0xA; the next eight cross into
		// the second byte as 0x5F, leaving bit offset 4 in byte 1.
		assertEquals(0x5F, in.readBits(8));
		assertEquals(4, in.getBitOffset());
		assertEquals(1, in.getStreamPosition());
		in.flushBefore(1);
		try {
			// Offset 0 lies before the flushed position 1, so seek throws
			// IndexOutOfBoundsException; resetToInitialState still gets back to it.
			in.seek(0);
			throw new AssertionError("seek before the flushed position");
		} catch (IndexOutOfBoundsException expected) {
		}
		in.resetToInitialState();
		assertEquals(0xA5, in.read());
	}

	@Test
	public void subfilesAreLimitedOffsetAndIndependentOnASharedStream() throws IOException {
		final MemoryInputStream source = new MemoryInputStream(DATA);
		final SubfileSeekableInputStream a = new SubfileSeekableInputStream(source, 2, 3);
		// a covers offsets 2 to 4 (values 3 to 5). b starts at 8 with no practical limit, and its
		// length below is cut to the 2 bytes left.
		final SubfileSeekableInputStream b = new SubfileSeekableInputStream(source, 8, Long.MAX_VALUE);
		b.setReadAhead(16);
		assertEquals(3, a.read());
		assertEquals(9, b.read());
		final byte[] buf = new byte[5];
		// Only 4 and 5 remain in a, so 2 is returned and the rest of buf stays 0.
		assertEquals(2, a.read(buf, 0, 5));
		assertArrayEquals(new byte[]{4, 5, 0, 0, 0}, buf);
		assertEquals(-1, a.read());
		assertEquals(3, a.length());
		assertEquals(2, b.length());
		assertEquals(10, b.read());
		assertEquals(-1, b.read());
		a.close();
		// Closing a without the propagate flag leaves source usable; the constructor given true
		// closes it.
		source.seek(0);
		assertEquals(1, source.read());
		new SubfileSeekableInputStream(source, 0, 1, true).close();
		try {
			source.read();
			throw new AssertionError("the propagated close should close the source");
		} catch (IOException expected) {
		}
	}

	@Test
	public void concatenationReadsAcrossItsParts() throws IOException {
		final ConcatenatedInputStream in = new ConcatenatedInputStream();
		in.appendInputStream(new SubfileSeekableInputStream(new MemoryInputStream(DATA), 0, 2));
		in.appendInputStream(new MemoryInputStream(new byte[]{20, 21}));
		assertEquals(4, in.length());
		in.seek(1);
		// Offsets 1 to 3 span both parts: 2, 20 and 21, that is 0x02, 0x14, 0x15.
		assertEquals(0x021415, in.readUnsignedInt(3));
		assertFalse(in.read() >= 0);
		in.seek(2);
		assertTrue(in.read() == 20);
	}

	@Test
	public void carbonCopyRecordsEachByteOnce() throws IOException {
		final ForwardCarbonCopyStream in = new ForwardCarbonCopyStream(new MemoryInputStream(DATA));
		in.read(new byte[4], 0, 4);
		in.seek(2);
		in.read(new byte[4], 0, 4);
		in.read();
		// The stream reads 1 to 4, seeks back to 2 and reads 3 to 7. The copy holds 1 to 7 once
		// each, so bytes read again after a backward seek are not added twice.
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, in.getBuffer().toByteArray());
	}

	@Test
	public void staleCacheFilesGoOnceTheirLifetimeInSecondsHasPassed() throws IOException {
		final File dir = Files.createTempDirectory("cache").toFile();
		final File stale = new File(dir, "jadice-stream-cache-stale");
		stale.createNewFile();
		// Two hours old against a lifetime of 3600 seconds, so the file counts as stale.
		stale.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L);
		FileCacheInputStream.setDeleteStaleCacheFiles(true);
		FileCacheInputStream.setCacheFileTimeToLiveSeconds(3600);
		try {
			new FileCacheInputStream(new ByteArrayInputStream(DATA), dir, true).close();
		} finally {
			// The static settings are set back in finally so later tests don't see them.
			FileCacheInputStream.setDeleteStaleCacheFiles(false);
			FileCacheInputStream.setCacheFileTimeToLiveSeconds(-1);
		}
		assertFalse(stale.exists());
		dir.delete();
	}

	@Test
	public void httpStreamReadsEndOfStreamAtTheLearnedLength() throws IOException {
		// serves "bytes=-1" and "bytes=N-" of DATA
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// substring(6) drops "bytes=". A range of "-1" asks for the last byte (from 9), and
			// "N-" asks for everything from N; Content-Range gives the total of 10.
			final String range = exchange.getRequestHeaders().getFirst("Range").substring(6);
			final int from = range.startsWith("-") ? DATA.length - 1 : Integer.parseInt(range.replace("-", ""));
			exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
			exchange.sendResponseHeaders(206, DATA.length - from);
			exchange.getResponseBody().write(DATA, from, DATA.length - from);
			exchange.close();
		});
		server.start();
		try {
			final HTTPRangeRequestStream in = new HTTPRangeRequestStream(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
			assertEquals(10, in.length());
			// Seeking to the learned length 10 must read end of stream, both at first and after
			// reading from 0.
			in.seek(10);
			assertEquals(-1, in.read());
			in.seek(0);
			assertEquals(1, in.read());
			in.seek(10);
			assertEquals(-1, in.read());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpStreamKeepsReadingTheFullAnswerOfAServerThatIgnoresRanges() throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// This server ignores Range and always sends all of DATA with status 200.
			exchange.sendResponseHeaders(200, DATA.length);
			exchange.getResponseBody().write(DATA);
			exchange.close();
		});
		server.start();
		try {
			final HTTPRangeRequestStream in = new HTTPRangeRequestStream(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
			in.seek(3);
			assertEquals(DATA[3], in.read());
			assertEquals(DATA[4], in.read());
			assertEquals(DATA[5], in.read());
			// Reading 3, 4, 5 after seek(3) needs just one connection, so the stream reads on
			// within the full answer.
			assertEquals(1, in.getOpenCount());
			in.seek(20);
			assertEquals(-1, in.read());
		} finally {
			server.stop(0);
		}
	}
}
