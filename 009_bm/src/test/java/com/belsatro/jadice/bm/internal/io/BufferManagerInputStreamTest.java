/*
 * Checks the seekable stream that the buffer manager factory wraps around a plain input stream.
 * Sequential and random reads return the source bytes. Seeking past the end of a source of unknown
 * length still reads end of stream and leaves the length at the real data size.
 */
package com.belsatro.jadice.bm.internal.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class BufferManagerInputStreamTest {

  @Test
  public void readsBackWhatItStored() throws Exception {
    // several default buffers of 64k
    byte[] data = new byte[300000];
    new Random(1).nextBytes(data);

    SeekableInputStream in = BufferManagerInputStreamFactory.createBufferManagerInputStream(new ByteArrayInputStream(data));
    assertNotNull("the default buffer manager is enabled", in);

    byte[] read = new byte[data.length];
    in.readFully(read);
    assertArrayEquals(data, read);
    assertEquals(-1, in.read());

    // Reading 70000 bytes from offset 123456 ends at 193456, crossing the 64k buffer boundary at
    // 131072.
    in.seek(123456);
    byte[] part = new byte[70000];
    in.readFully(part);
    assertArrayEquals(Arrays.copyOfRange(data, 123456, 193456), part);
    in.close();
  }

  @Test
  public void endOfAStreamOfUnknownLengthStaysWhereTheDataEnds() throws Exception {
    byte[] data = new byte[100];
    SeekableInputStream in = BufferManagerInputStreamFactory.createBufferManagerInputStream(new ByteArrayInputStream(data));
    // Seeking to 200000 past the 100 source bytes does not grow the stream: the read gives -1 and
    // length() then reports 100.
    in.seek(200000);
    assertEquals(-1, in.read());
    assertEquals(100, in.length());
    in.seek(1000);
    assertEquals(-1, in.read());
    in.close();
  }
}
