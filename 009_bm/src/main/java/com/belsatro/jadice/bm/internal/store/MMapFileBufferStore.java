/*
 * Stores buffers in a memory-mapped file. getMap splits an offset into a page number, its upper 32
 * bits, and an int position within that page, keeps one READ_WRITE mapping per 0x100000000-byte
 * page in mapPages, and remaps a page larger when a slot falls past its end. doStore and
 * doRetrieve copy through a duplicate of the mapping, which has its own position and limit. getMap
 * is synchronized because it mutates mapPages.
 */
package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class MMapFileBufferStore extends AbstractFileBufferStore {
  /**
   * Each new or enlarged mapping reaches 1024 buffers past the requested position, so consecutive
   * new slots don't remap every time.
   */
  private static final int RESIZE_INCREMENT = 1024;

  private final FileChannel fileChannel;

  private final RandomAccessFile randomAccessFile;

  private final List<MappedByteBuffer> mapPages = new ArrayList<MappedByteBuffer>();

  public MMapFileBufferStore() throws IOException {
    this(File.createTempFile(BUFFER_FILE_NAME, BUFFER_FILE_EXTENSION));
    performHousekeeping(getBufferFile(), BUFFER_FILE_NAME, BUFFER_FILE_EXTENSION);
  }

  public MMapFileBufferStore(final File bufferFile) throws IOException {
    super(bufferFile);
    this.randomAccessFile = new RandomAccessFile(bufferFile, "rw");
    this.fileChannel = randomAccessFile.getChannel();
  }

  /**
   * Returns the mapped page containing the given offset, mapping or enlarging it as needed.
   */
  protected synchronized MappedByteBuffer getMap(final long offset) throws BufferStoreException {
    final int pageNumber = (int) (offset >> 32 & -1);
    try {
      // allocate all pages below
      while (mapPages.size() - 1 < pageNumber) {
        // Missing pages up to pageNumber are mapped in order, page n starting at n times
        // 0x100000000. Mapping a region beyond the end of the file extends the file to cover it.
        mapPages.add(fileChannel.map(FileChannel.MapMode.READ_WRITE, 0x100000000L * mapPages.size(), bufferSize * RESIZE_INCREMENT));
      }

      // check if map does have sufficient size
      MappedByteBuffer map = mapPages.get(pageNumber);
      final int readPos = (int) (offset & ~0);
      // With bufferSize 4096, the first mapping covers 4,194,304 bytes. Slot 1024 at position
      // 4,194,304 needs 4,198,400, so the page is remapped to 4,194,304 plus 4,194,304, which is
      // 8,388,608 bytes.
      if (map.capacity() < readPos + bufferSize) {
        // map is too small, create new
        map = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0x100000000L * pageNumber, readPos + (bufferSize * RESIZE_INCREMENT));
        // replace with new map
        mapPages.set(pageNumber, map);
      }
      return map;
    } catch (final IOException e) {
      throw new BufferStoreException("Can't map page", e);
    }
  }

  protected void doStore(final long offset, final ByteBuffer buffer, final BufferHandle handle) throws BufferStoreException {
    try {
      final MappedByteBuffer map = getMap(offset);
      final ByteBuffer target = map.duplicate();
      target.position((int) (offset & ~0));
      target.put(buffer);
    } catch (final IOException e) {
      throw new BufferStoreException("Can't store buffer", e);
    }
  }

  protected void doRetrieve(final long offset, final ByteBuffer buffer) throws BufferStoreException {
    final MappedByteBuffer map = getMap(offset);
    final ByteBuffer source = map.duplicate();
    final int position = (int) (offset & ~0);
    source.position(position);
    // The limit bounds the copy, so put takes exactly bufferSize bytes from the slot.
    source.limit(position + bufferSize);
    buffer.put(source);
  }

  protected void doTruncate(final long usedFileSize) throws IOException {
    if (fileChannel.size() > usedFileSize) {
      fileChannel.truncate(usedFileSize);
    }
  }
  
  @Override
  public void shutdown() throws BufferStoreException {
    super.shutdown();
    try {
      fileChannel.force(true);
      fileChannel.close();
      randomAccessFile.close();
      getBufferFile().delete();
    } catch (final IOException e) {
      throw new BufferStoreException("Can't shut down", e);
    }
  }
}
