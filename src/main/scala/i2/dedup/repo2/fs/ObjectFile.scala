/*
 * Writes and reads the object files of a dedup store. Each file reserves a fixed header region at
 * offset 0, and chunks are appended one after another after it. WritableObjectFile appends each
 * chunk, records its offset in a ChunkDirFormatter, and writes the directory into the header
 * region in finish(). ObjectFile loads the directory from the chunk at offset 0 and reads chunks
 * through one reusable buffer that is refilled from disk when needed. It can enumerate the chunks
 * and, in repair mode, skip corrupt bytes to reach the next chunk that parses.
 */
package i2.dedup.repo2.fs

import grizzled.slf4j.Logging
import i2.dedup.repo2._
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.{Files, NoSuchFileException, Path, StandardOpenOption}
import scala.annotation.tailrec

private object WritableObjectFile {
  /**
   * Chunk data starts at this offset; finish() and repairHeader put the directory into the bytes
   * before it.
   */
  val HDR_SIZE: Long = 128 * 1024 // 128 kb
  /**
   * Equals 2^31, so any chunk may start at offset Int.MaxValue at most. For example, position
   * 2147483000 plus a 1000-byte chunk gives 2147484000, which is past this limit, so canAppend
   * refuses it.
   */
  private val MAX_SIZE = Int.MaxValue.toLong + 1 // 2 GB
  /**
   * Overwrites the header region of an existing file in place and forces the data, but not the
   * metadata, to disk.
   */
  def repairHeader(path: Path, header: ByteBuffer): Unit = {
    val channel = FileChannel.open(path, StandardOpenOption.WRITE)
    try {
      channel.write(header, 0L)
      channel.force(false)
    } finally {
      channel.close()
    }
  }
  final class ObjectFileExists(path: String)
      extends IOException("Object File already exists: " + path)

  /**
   * CREATE_NEW makes the open fail if the file appears between the exists check and the open.
   */
  final lazy val OpenOptions = Seq(StandardOpenOption.READ,
                                   StandardOpenOption.WRITE,
                                   StandardOpenOption.CREATE_NEW)
}

/** single-threaded ObjectFile writer */
final class WritableObjectFile(ofdir: ChunkDirFormatter, path: Path) {
  import Constants._
  import WritableObjectFile._

  // This gives a readable error before the channel is opened; CREATE_NEW still guards against a
  // race.
  if (Files.exists(path))
    throw new ObjectFileExists(path.toAbsolutePath.toString)

  private[this] val channel = FileChannel.open(path, OpenOptions: _*)
  private[this] var _position = HDR_SIZE
  // The header bytes stay unwritten until finish().
  channel.position(_position)

  def canAppend(bytes: Int): Boolean =
    // Both the 2 GB file limit and the directory's own capacity have to allow the chunk.
    _position + bytes <= MAX_SIZE && ofdir.canAppend

  def position: Long = _position

  /**
   * Writes the directory into the header region and closes the channel. It returns the end offset
   * of the data, and the writer must not be used afterwards.
   */
  def finish(): Long = {
    val (_, header) = ofdir.finish(0L, ZERO_LEADID)
    // A larger directory would overwrite the first chunk.
    assert(header.remaining() <= HDR_SIZE)
    channel.write(header, 0L)
    channel.force(false)
    channel.close()
    _position
  }

  def canTruncate: Boolean = _position == HDR_SIZE

  /** clears the content of the object file
    *
    * Only allowed while `canTruncate` holds.
    */
  def truncate(): Unit = {
    if (!canTruncate)
      throw new RuntimeException("truncate() called on non-empty object file")
    // Shortening the file to HDR_SIZE drops every byte past the header. Forcing metadata as well
    // makes the new length durable.
    channel.truncate(HDR_SIZE)
    channel.position(HDR_SIZE)
    val flushMetadata = true
    channel.force(flushMetadata)
    if (channel.position() != HDR_SIZE)
      throw new IOException("Failed to flush object file")
    _position = HDR_SIZE
  }

  /** appends the chunk to the store and returns its offset
    *
    * @throws IncompleteWriteException If the underlying write operation did not write
    *                                  all bytes to disk.
    * @throws IOException on I/O errors.
    */
  def append(hash: Array[Byte], pageId: PageId, ctype: ChunkType.Type,
             block: ByteBuffer, body: ByteBuffer): Long = {
    // The offset returned is where this chunk starts, taken before _position is advanced.
    val result = _position
    val thisSize = block.remaining + body.remaining
    if (!canAppend(thisSize))
      throw new RuntimeException("append() called on full object file")
    // This is a gathering write, so the block and body are stored back to back at the channel's
    // current position.
    channel.write(Array(block, body))
    // Checks the channel position after the write, so a short write throws instead of leaving the
    // file and _position out of step.
    if (channel.position() != _position + thisSize)
      throw new IncompleteWriteException(
        "Incomplete write. Expected position to be %d but is in fact %d"
          .format(_position + thisSize, channel.position()))
    // The directory entry is added only after the bytes are confirmed on disk.
    ofdir.append(hash, pageId, _position, ctype)
    _position += thisSize
    result
  }
}

/** simple, un-synchronized ObjectFile reader
  *
  * I/O exceptions are escalated except files not found and unreadable files,
  * that are rethrown as custom exceptions.
  *
  * Concurrent calls to all methods lead to undefined behavior.
  */
final class ObjectFile(buffer: ByteBuffer, dirBuffer: ByteBuffer,
                       path: Path)
    extends Logging {
  trace(s"Opening file $path.")
  private[this] val channel = ObjectFile.open(path)
  // An empty buffer with bufferOffset -1 makes needsBufferFill true for any offset, so the first
  // read always fills.
  buffer.position(0).limit(0)
  private[this] val hashBuffer = new Array[Byte](DefaultFormatter.HASH_SIZE)
  private[this] var bufferOffset = -1L // file-offset of the buffer
  /**
   * The directory is parsed on first use, from the page chunk at offset 0.
   */
  private[this] lazy val ofdir = readDir()

  def pageDirectory: ChunkDir = ofdir

  /** closes the file and frees resources (file-handles, memory) */
  def close(): Unit = {
    flush()
    channel.close()
  }

  /** flushes all outstanding changes to disk */
  def flush(): Unit = channel.force(false)

  /** reads the chunk located at `offset` and calls `cb` with it
    *
    * The passed buffer is only valid inside the cb.
    */
  def read[A](offset: Long)(cb: Chunk.Type => A): A = {
    if (needsBufferFill(offset)) {
      fillBuffer(offset)
      if (needsBufferFill(offset))
        throw new DataException("")
    }
    // Uses a read-only view, so the callback cannot change the buffer's position or data.
    val b = buffer.asReadOnlyBuffer()
    b.position((offset - bufferOffset).toInt)
    cb(DefaultFormatter.parse(b, hashBuffer))
  }

  /** reads all chunks starting from 'startOffset' and passes them to 'cb'
    *
    * This method fails on the first encountered invalid chunk.
    */
  def enumerate(startOffset: Long, maxOffset: Long = Long.MaxValue)(
      cb: (Long, Chunk.Type) => Unit): Unit = {
    // Enumeration stops at the smaller of the caller's bound and the file size.
    val max = maxOffset min channel.size()
    enumerateAll(startOffset, max, cb)
  }

  // read all chunks starting from `offset`
  @tailrec private[this] final def enumerateAll(offset: Long, maxOffset: Long,
                                                cb: (Long, Chunk.Type) => Unit): Unit = {
    if (channel.isOpen && offset < maxOffset) {
      val rawSize = read(offset) { chunk =>
        // The step to the next chunk is computed from bytesOnPage.
        val rawSize = DefaultFormatter.rawChunkSize(chunk.bytesOnPage)
        cb(offset, chunk)
        rawSize
      }
      enumerateAll(offset + rawSize, maxOffset, cb)
    }
  }

  type RepairCallback =
    Either[(Long, Int, Throwable), (Long, Chunk.Type)] => Unit

  /** enumerate all chunks and try to repair corrupted sections
    *
    * The callback is called with either an offset and a valid chunk
    * or with the offset of the invalid chunk, the number of bytes
    * that will be skipped to look for the next valid chunk, and
    * the error that occurred.
    */
  def repairEnumerate(cb: RepairCallback): Unit =
    // Starts right after the header region.
    repairEnumerate(WritableObjectFile.HDR_SIZE, cb)

  @tailrec private[this] def repairEnumerate(offset: Long,
                                             cb: RepairCallback): Unit = {
    assert(channel.isOpen)
    if (offset < channel.size) {
      val skip = tryReadChunk(offset, cb)
      // A step larger than the buffered bytes means offsets were not advancing through the data
      // that was read.
      assert(skip <= buffer.remaining)
      repairEnumerate(offset + skip, cb)
    }
  }

  private[this] def tryReadChunk(offset: Long, cb: RepairCallback): Int = {
    try {
      // the read may traverse into illegal data so we first eagerly refill the
      // buffer and then try to read the chunk
      if (needsBufferFill(offset))
        fillBuffer(offset)

      read(offset) { chunk =>
        // the formatter checks the integrity of the header.
        // we also need to check the content:
        condAssertChecksum(chunk)
        val rawSize = DefaultFormatter.rawChunkSize(chunk.bytesOnPage)
        cb(Right((offset, chunk)))
        rawSize
      }
    } catch {
      case t: DataException =>
        // After a refill the failing offset is always inside the buffered window, so the search
        // below stays in bounds.
        assert(offset < bufferOffset + buffer.remaining)
        val relOffset = (offset - bufferOffset).toInt
        val b = buffer.asReadOnlyBuffer()
        b.position(relOffset + 1) // skip at least one byte
        // The step is the one byte skipped plus the distance the formatter reports. If it reports
        // 3, the next attempt is 4 bytes on.
        val skip = 1 + DefaultFormatter.findPossibleChunkStart(b)
        cb(Left((offset, skip, t)))
        skip
    }
  }

  /**
   * Raw, Page and Refs chunks need no extra check here. A Compressed chunk is decompressed to
   * confirm that its data size matches.
   */
  private[this] def condAssertChecksum(chunk: Chunk.Type): Unit = chunk match {
    // for ref and page chunk we already verified the checksum
    case c: Chunk.Raw =>
    case c: Chunk.Page =>
    case c: Chunk.Refs =>
    case c: Chunk.Compressed =>
      // for compressed chunks we also decompress to test for invalid compressed content
      val raw = Chunk.decompress(c)
      if (c.bytesInData != raw.bytesInData)
        throw new DataException(
          s"Decompressed size is ${raw.bytesInData}, expected ${c.bytesInData}")
  }

  private[this] def readDir() = read(0L) {
    case Chunk.Page(_, body) =>
      dirBuffer.clear()
      // The page body is copied into dirBuffer so the directory does not depend on the shared read
      // buffer.
      dirBuffer.put(body).flip()
      DefaultFormatter.chunkDir(dirBuffer)
    case c => throw new IllegalChunkTypeException(Chunk.ctype(c))
  }

  private[this] def needsBufferFill(offset: Long): Boolean = {
    // At least 6 bytes must be buffered at the offset: 2 bytes come before the 4-byte length read
    // below.
    if (offset < bufferOffset ||
        offset > (bufferOffset + buffer.remaining - 6)) {
      true
    } else {
      val relative = (offset - bufferOffset).toInt
      // try to parse the chunk
      val length = buffer.getInt(relative + 2)
      val chunkSize = DefaultFormatter.rawChunkSize(length)
      // check for integer overflow and illegal length
      if (length < 0 || chunkSize > buffer.capacity) {
        error(
          "Illegal chunksize detected. offset=%d bufferOffset=%d chunkSize=%d"
            .format(offset, bufferOffset, chunkSize))
        throw new IllegalChunkSizeException(length)
      }
      // A refill is needed only when the whole chunk is not among the buffered bytes measured from
      // this offset.
      relative + chunkSize > buffer.remaining
    }
  }

  private[this] def fillBuffer(offset: Long): Unit = {
    val readOffset = offset & ~4096L // start at most 4096 bytes before `offset`
    buffer.clear()
    // The read fills the buffer up to its capacity or to the end of the file, whichever comes
    // first.
    try {
      channel.read(buffer, readOffset) // read `limit` bytes only
    } catch {
      case e: IOException =>
        throw new DataFileNotReadableException(path.toString, e.getMessage)
    }
    buffer.flip()
    // bufferOffset is the file offset of the buffer's position 0; read() subtracts it to find a
    // chunk inside the buffer.
    bufferOffset = readOffset
  }
}

private object ObjectFile {
  @throws(classOf[DataFileNotFoundException])
  private def open(path: Path) =
    try {
      FileChannel.open(path, StandardOpenOption.READ)
    } catch {
      // A missing file is rethrown as DataFileNotFoundException, keeping the file names and
      // message from the original exception.
      case e: NoSuchFileException =>
        throw new DataFileNotFoundException(e.getFile(), e.getOtherFile(),
                                            e.getMessage())
    }
}
