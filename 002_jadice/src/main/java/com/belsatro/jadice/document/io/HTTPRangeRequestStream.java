package com.belsatro.jadice.document.io;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class allows to access big files at a remote server via HTTP.<br>
 * <br>
 * The server needs to support byte-serving, e.g. the "Range:" request header.
 */
public class HTTPRangeRequestStream
  extends SeekableInputStream
{

  /**
   * One open HTTP response covering a byte range of the resource. position is the absolute offset
   * of the next byte this response delivers. remaining counts the bytes left in it, with -1
   * standing for EOF or an unknown amount, so hasRemainingData is false in both cases.
   */
  private class RangeRequest
  {
    private final HttpURLConnection connection;
    private long position;         // Current position within the stream
    private long remaining;        // Amount of bytes remaining in the current request
    

    /**
     * The request is sent at once, and getResponseCode blocks until the server replies.
     */
    public RangeRequest(long start) throws IOException
    {
      this.connection = (HttpURLConnection) url.openConnection();
      long end = -1;
      
      // Bounds apply only when the total length is known and positive; otherwise an open-ended
      // range is requested.
      if (length > 0)
      {
        // Asking past the end would only earn a 416, so the request is never sent.
        if (start >= length)
        {
          remaining = -1; // behave as EOF would 
          return;
        }
        
        // Example: start 1000, rangeRequestSize 500, length 1200 gives end = min(1500, 1200) - 1 =
        // 1199 and sends "bytes=1000-1199". A size of 1 or less leaves end at -1 and sends
        // "bytes=1000-".
        if (rangeRequestSize > 1)
        {
          // Limit the request size if an appropriate range request size is
          // specified
          end = Math.min(start + rangeRequestSize, length) - 1;
        }
      }

      connection.setRequestProperty("Range", "bytes=" + start + "-" + ((end >= 0) ? end : ""));
      final int responseCode = connection.getResponseCode();
      switch (responseCode)
      {
        // A 200 carries the whole resource from offset 0, so the leading bytes are read and
        // dropped to reach start, and the rest of the resource is what remains. A start past its
        // end behaves as EOF would. rangeRequestsUnsupported throws here instead when
        // failOnUnsupportedRangeRequest is set.
        case 200:
          // skip the start
          rangeRequestsUnsupported();
          try
          {
            connection.getInputStream().skipNBytes(start);
          }
          catch (final EOFException e)
          {
            remaining = -1;
            break;
          }
          position = start;
          remaining = (connection.getContentLengthLong() >= 0) ? connection.getContentLengthLong() - start : -1;
          break;
          
        case 206:
          final String range = connection.getHeaderField("Content-Range");
          if (null == range)
          {
            throw new IOException("Range-Response without Content-Range header");
          }
          // Example "bytes 0-499/1234": group 1 = 0, group 2 = 499, group 3 = 1234. Groups 2 and 3
          // may be "*", group 1 never.
          final Matcher matcher = CONTENT_RANGE_RESPONSE_PATTERN.matcher(range);
          if (!matcher.matches())
          {
            throw new IOException("Unparseable Content-Range header: " + range);
          }
          final long left = Long.parseLong(matcher.group(1));
          // Data starting earlier than asked can be skipped up to start. Data starting later would
          // leave a gap, so that case fails.
          if (left < start)
          {
            // This is not right, but we can still deal with it
            LOG.warn("Server did not honour the content-range start, served from " + left + " instead of the expected " + start);
            connection.getInputStream().skipNBytes(start - left);
          }
          else if (left > start)
          {
            throw new IOException("Server did not honour the content-range start, served from " + left+ " instead of the expected " + start);
          }
          position = start;
          long right = -1;
          if (!matcher.group(2).equals("*"))
          {
            right = Long.parseLong(matcher.group(2));
          }
          // getContentLength returns -1 when the header is absent or exceeds the int range. When
          // present, it wins over the announced range on a mismatch.
          final long contentLength = connection.getContentLength();
          if (contentLength >= 0)
          {
            // we can perform some extra validation, if the server submitted the Content-Length header
            if (right >= 0 && (right - left + 1) != contentLength)
            {
              LOG.warn("Length mismatch between the announced range and the Content-Length");
            }
            remaining = contentLength;
          }
          else
          {
            if (right >= 0)
            {
              remaining = right - left + 1;
            }
            else
            {
              remaining = -1;
            }
          }
          // A total from the header updates the outer length, so later requests are bounded and
          // read(byte[], ...) can report EOF without a request. A different total replaces the old
          // one.
          if (!matcher.group(3).equals("*"))
          {
            final long totalLen = Long.parseLong(matcher.group(3));
            if (HTTPRangeRequestStream.this.length < 0L)
            {
              if (LOG.isDebugEnabled())
                LOG.debug("Learned total length of resource to be " + totalLen + " bytes");
              HTTPRangeRequestStream.this.length = totalLen;
            }
            else if (HTTPRangeRequestStream.this.length != totalLen)
            {
              LOG.warn("Total length of resource changed from " + HTTPRangeRequestStream.this.length
                       + " to " + totalLen + " bytes");
              HTTPRangeRequestStream.this.length = totalLen;
            }              
          }
          break;
          
        // 416 means start lies beyond the resource, which is treated as EOF rather than an error.
        case 416:
          remaining = -1; // Behave like EOF would
          break;

        default:
          throw new IOException("Unexpected HTTP result: " + responseCode);
      }
    }
    
    
    /**
     * Counters move only for bytes actually delivered; -1 leaves them all unchanged.
     */
    public int read() throws IOException
    {
      int read = connection.getInputStream().read();
      if (read >= 0)
      {
        request.position += 1;
        remaining -= 1;
        bytesRead++;
      }
      return read;
    }


    public int read(final byte[] b, final int off, final int len) throws IOException
    {
      final int readCount = connection.getInputStream().read(b, off, len);
      if (readCount >= 0)
      {
        request.position += readCount;
        remaining -= readCount;
        bytesRead += readCount;
      }
      return readCount;
    }

    
    public boolean hasRemainingData()
    {
      return remaining > 0;
    }
    
    
    /**
     * Leaving remaining at -1 makes checkCurrentRequest open a new request next time.
     */
    public void dispose() throws IOException
    {
      connection.getInputStream().close();
      remaining = -1;
    }
    

    public long skip(long n) throws IOException
    {
      return connection.getInputStream().skip(n);
    }

  }
  
  
  
  private static final Logger LOG = LoggerFactory.getLogger(HTTPRangeRequestStream.class);
  
  private static final Pattern CONTENT_RANGE_RESPONSE_PATTERN = Pattern.compile("\\s*bytes\\s+(\\d+)-(\\d+|\\*)/(\\d+|\\*)");
  
  private final URL url;
  
  /**
   * True, if an {@link IOException} must be thrown, if the server does not
   * support Range Requests.
   */
  private boolean failOnUnsupportedRangeRequest = false;
  
  /**
   * True, once a warning has been issued that the server does not support
   * Range Requests.
   */
  private boolean didWarnAboutUnsupportedByteServing = false;
  
  
  private long reopenForwardThreshold = 128 * 1024;
  
  
  /**
   * -1 while the total length is unknown; it may be learned later from a Content-Range header.
   */
  private long length;
  /**
   * Logical read position. It may differ from request.position after seek and is reconciled on the
   * next read.
   */
  private long position;  
  private RangeRequest request;
  
  /**
   * Maximum bytes per range request; 1 or less requests everything from the start offset on.
   */
  private long rangeRequestSize = -1;
  
  /**
   * DEBUG
   */
  private int openCount;
  private long bytesRead;
  private long bytesSkipped;


  /**
   * One request is issued at construction to learn the length. Any answer other than 200 or 206
   * throws.
   */
  public HTTPRangeRequestStream(final URL url) throws IOException
  {
    this.url = url;
    this.length = -1;
    tryDetermineLength();
  }


  /**
   * No request is sent here. The given length bounds all later requests and EOF checks, and a
   * negative value leaves it unknown.
   */
  public HTTPRangeRequestStream(final URL url, final long length)
  {
    this.url = url;
    this.length = length;
  }

  private void tryDetermineLength() throws IOException
  {
    final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    
    // "bytes=-1" is a suffix range asking for the last byte only, so a 206 carries the total
    // cheaply. Example: "bytes 1233-1233/1234" yields 1234 from the total, or right + 1 = 1234
    // when the total is "*". Under 200 the length stays -1.
    connection.setRequestProperty("Range", "bytes=-1");
    final int responseCode = connection.getResponseCode();
    switch (responseCode)
    {
      case 200:
        rangeRequestsUnsupported();
        break;
        
      case 206:
        final String range = connection.getHeaderField("Content-Range");
        if (null == range)
        {
          throw new IOException("Range-Response without Content-Range header");
        }
        final Matcher matcher = CONTENT_RANGE_RESPONSE_PATTERN.matcher(range);
        if (!matcher.matches())
        {
          throw new IOException("Unparseable Content-Range header: " + range);
        }
        
        // Extract the right and total length to calculate the total length
        long right = -1;
        if (!matcher.group(2).equals("*"))
        {
          right = Long.parseLong(matcher.group(2));
        }
        long total = -1;
        if (!matcher.group(3).equals("*"))
        {
          total = Long.parseLong(matcher.group(3));
        }
      
        // The best place to get the total length is the /total part of the Content-Range header
        if (total >= 0)
        {
          length = total;
        }
        // But we also can calculate it from the right part
        else if (right >= 0)
        {
          length = right + 1;
        }
        if (length >= 0 && LOG.isInfoEnabled())
        {
          LOG.info("Learned total length of resource to be " + length + " bytes");
        }
        break;

      default:
        throw new IOException("Unexpected HTTP result: " + responseCode);
    }
  }


  /**
   * Throws when failOnUnsupportedRangeRequest is set; otherwise warns once per stream instance.
   */
  private void rangeRequestsUnsupported()
    throws IOException
  {
    if (failOnUnsupportedRangeRequest)
    {
      throw new IOException("The server at " + url + " does not support byte-serving");
    }
    if (!didWarnAboutUnsupportedByteServing)
    {
      LOG.warn("The server at " + url + " does not support byte-serving - transfer will be very inefficient");
      didWarnAboutUnsupportedByteServing = true;
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public long getStreamPosition()
    throws IOException
  {
    return position;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public long getSizeEstimate()
  {
    // This is only an arbitrary value
    return 1000;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public long length()
    throws IOException
  {
    return length;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int read()
    throws IOException
  {
    // Five retries, six attempts in all. After a failure the request is disposed, so the next
    // attempt reopens at the same position. The last IOException is then rethrown.
    int retries=0;
    while (true)
    {
      try
      {
        // With a known length, EOF is reported here without opening a request.
        if (position >= length && length >= 0)
          return -1;
        checkCurrentRequest();
        final int readResult = request.read();
        if (readResult >= 0)
        {
          position += 1;
        }
        return readResult;
      }
      catch (final IOException ioe)
      {
        // Clean up
        if (null != request)
          request.dispose();
        // Try again
        if (retries++ < 5)
        {
          if (LOG.isDebugEnabled())
            LOG.debug("Read failed - retrying: " + ioe.getMessage());
        }
        else
        {
          throw ioe;
        }
      }
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public int read(final byte[] b, final int off, final int len)
    throws IOException
  {
    int retries=0;
    while (true)
    {
      try
      {
        // With a known length, EOF is reported here without opening a request.
        if (position >= length && length >= 0)
          return -1;
        checkCurrentRequest();
        final int readCount = request.read(b, off, len);
        // A count of 0 leaves position unchanged.
        if (readCount > 0)
        {
          position += readCount;
        }
        return readCount;
      }
      catch (final IOException ioe)
      {
        // Clean up
        if (null != request)
          request.dispose();
        // Try again
        if (retries++ < 5)
        {
          if (LOG.isDebugEnabled())
            LOG.debug("Read failed - retrying: " + ioe.getMessage());
        }
        else
        {
          throw ioe;
        }
      }
    }
  }


  /**
   * This method checks if the {@link #request} contains data corresponding to
   * the current {@link #position}. Therefore, if a {@link #request} was not
   * yet initiated (= null), or the current position does not match the
   * {@link #request position}) a new HTTP range request is initiated.
   * 
   * @throws IOException
   */
  private void checkCurrentRequest()
    throws IOException
  {
    // At or past a known length no request is opened.
    if (position >= length && length >= 0)
    {
      LOG.debug("At EOF");
      return;
    }
    // Check, if we can avoid a reopen by skipping forward
    if (null != request && request.position < position && (position - request.position) < getReopenForwardThreshold())
    {
      if (LOG.isDebugEnabled())
        LOG.debug("Skipping forward " + (position - request.position) + " bytes to position " + position);
      while (position < request.position)
      {
        final long forward = position - request.position;
        final long skipResult = request.skip(forward);
        if (skipResult <= 0)
        {
          throw new EOFException("Can't skip forward");
        }
        bytesSkipped += forward;
      }
    }
    // A new request is needed when none exists, when the response is not at the logical position
    // (after seek), or when the response is used up.
    if (null == request || position != request.position || !request.hasRemainingData())
    {
      // Initiate a new HTTPRangeRequest
      if (LOG.isDebugEnabled())
      {
        if (null == request)
        {
          LOG.debug("No current pending request, opening one at " + position);
        }
        else if (position != request.position)
        {
          LOG.debug("Current request is at " + request.position + ", reopening at " + position);
        }
        else
        {
          LOG.debug("Current request is depleted, reopening at " + position);
        }
      }
      if (null != request)
        request.dispose();
      request = new RangeRequest(position);
      openCount++;
    }
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void seek(final long pos)
    throws IOException
  {
    // Only records the target, so repeated seeks cost nothing; the request follows on the next
    // read. No bounds check is done here.
    this.position = pos;
  }


  public long getRangeRequestSize()
  {
    return rangeRequestSize;
  }


  /**
   * Applies to requests opened later; an open response keeps its range.
   */
  public void setRangeRequestSize(final long rangeRequestSize)
  {
    this.rangeRequestSize = rangeRequestSize;
  }


  public long getReopenForwardThreshold()
  {
    return reopenForwardThreshold;
  }


  public void setReopenForwardThreshold(final long reopenForwardThreshold)
  {
    this.reopenForwardThreshold = reopenForwardThreshold;
  }


  public boolean isFailOnUnsupportedRangeRequest()
  {
    return failOnUnsupportedRangeRequest;
  }


  public void setFailOnUnsupportedRangeRequest(boolean failOnUnsupportedRangeRequest)
  {
    this.failOnUnsupportedRangeRequest = failOnUnsupportedRangeRequest;
  }
  
  
  // DEBUG
  long getBytesRead()
  {
    return bytesRead;
  }


  long getBytesSkipped()
  {
    return bytesSkipped;
  }
  

  int getOpenCount()
  {
    return openCount;
  }
  
}
