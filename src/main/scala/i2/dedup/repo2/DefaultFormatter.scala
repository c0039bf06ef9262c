/*
 * The chunk format of object files. A chunk is a fixed header followed by its body:
 *   byte 0      the marker byte, which repair mode searches for to find the next chunk
 *   byte 1      the chunk type (ChunkType id)
 *   bytes 2-5   the body's length on disk
 *   bytes 6-9   the body's length once decompressed
 *   bytes 10-29 the SHA-1 hash of the body
 *   bytes 30-33 a CRC32 over bytes 0-29 and the body
 * A page is written as a Page chunk whose body is the page's directory. The chunk directory of an
 * object file is a Page chunk too: the ofile id, the lead id, the entry count and one entry per
 * chunk (hash, page id, offset, type).
 */
package i2.dedup.repo2

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.CRC32

final case class ChunkDir(ofileId: Long, leadId: LeadId, entries: Seq[ChunkDir.Entry])

object ChunkDir {
  final case class Entry(hash: Array[Byte], pageId: PageId, offset: Long, ctype: ChunkType.Type)
}

final case class PageDirectory(pageId: PageId)

/** records one directory entry per appended chunk in `buffer` and formats them as a chunk */
final class ChunkDirFormatter(ofileId: Long, buffer: ByteBuffer) {
  import DefaultFormatter._

  private[this] val capacity = chunkDirCapacity(buffer.capacity)
  private[this] var count = 0

  def canAppend: Boolean = count < capacity

  def append(hash: Array[Byte], pageId: PageId, offset: Long, ctype: ChunkType.Type): Unit = {
    buffer.position(HEADER_SIZE + DIR_HEADER_SIZE + count * DIR_ENTRY_SIZE)
    buffer.put(hash, 0, HASH_SIZE).putLong(pageId).putLong(offset).put(ctype.id.toByte)
    count += 1
  }

  /** returns the offset just past the directory chunk written at `offset`, and that chunk */
  def finish(offset: Long, leadId: LeadId): (Long, ByteBuffer) = {
    val length = DIR_HEADER_SIZE + count * DIR_ENTRY_SIZE
    buffer.position(HEADER_SIZE)
    buffer.putLong(ofileId).putLong(leadId).putInt(count)
    formatChunk(buffer, ChunkType.Page, length)
    (offset + rawChunkSize(length), slice(buffer, 0, rawChunkSize(length)))
  }
}

/** formats the Page chunk of page `pageId` in `buffer` and hands it to `append` */
final class DefaultFormatter(append: (Array[Byte], ByteBuffer, ByteBuffer) => Long,
                             pageId: PageId, buffer: ByteBuffer, compressionMaxPages: Int) {
  import DefaultFormatter._

  /** returns the offset that `append` gave the chunk, and its hash */
  def writeDown(): (Long, Array[Byte]) = {
    buffer.putLong(HEADER_SIZE, pageId)
    val hash = formatChunk(buffer, ChunkType.Page, PAGE_DIR_SIZE)
    val offset = append(hash, slice(buffer, 0, HEADER_SIZE), slice(buffer, HEADER_SIZE, PAGE_DIR_SIZE))
    (offset, hash)
  }
}

object DefaultFormatter {
  private val MARKER = 0xA5.toByte
  private val TYPE_AT = 1
  private val LENGTH_AT = 2
  private val DATA_AT = 6
  private val HASH_AT = 10
  private val CRC_AT = 30
  private[repo2] val HEADER_SIZE = 34
  private[repo2] val HASH_SIZE = 20
  private val PAGE_DIR_SIZE = 8
  private[repo2] val DIR_HEADER_SIZE = 20
  private[repo2] val DIR_ENTRY_SIZE = 37

  def apply(append: (Array[Byte], ByteBuffer, ByteBuffer) => Long, pageId: PageId,
            buffer: ByteBuffer, compressionMaxPages: Int): DefaultFormatter =
    new DefaultFormatter(append, pageId, buffer, compressionMaxPages)

  /** the size of a chunk whose body is `bodySize` bytes on disk */
  def rawChunkSize(bodySize: Int): Int = HEADER_SIZE + bodySize

  /** a buffer of `maxPages` sections of `sectionSize` bytes, plus a chunk header */
  def newBackingBuffer(maxPages: Int, sectionSize: Int): ByteBuffer =
    ByteBuffer.allocate(rawChunkSize(maxPages * sectionSize))

  /** a buffer for a directory chunk of `maxPages` entries */
  def chunkdirBuffer(maxPages: Int): ByteBuffer =
    ByteBuffer.allocate(rawChunkSize(DIR_HEADER_SIZE + maxPages * DIR_ENTRY_SIZE))

  /** the most entries of a directory chunk that fits in `bytes` */
  def chunkDirCapacity(bytes: Int): Int =
    (bytes - rawChunkSize(DIR_HEADER_SIZE)) / DIR_ENTRY_SIZE

  def chunkDirFormatter(ofileId: Long, buffer: ByteBuffer): ChunkDirFormatter =
    new ChunkDirFormatter(ofileId, buffer)

  /** reads the body of a directory chunk */
  def chunkDir(body: ByteBuffer): ChunkDir = {
    val b = body.duplicate()
    if (b.remaining < DIR_HEADER_SIZE)
      throw new DataException("Chunk directory is cut short")
    val ofileId = b.getLong()
    val leadId = b.getLong()
    val count = b.getInt()
    if (count < 0 || count > b.remaining / DIR_ENTRY_SIZE)
      throw new DataException(s"Chunk directory of $count entries does not fit its chunk")
    val entries = Vector.fill(count) {
      val hash = new Array[Byte](HASH_SIZE)
      b.get(hash)
      ChunkDir.Entry(hash, b.getLong(), b.getLong(), chunkType(b.get()))
    }
    ChunkDir(ofileId, leadId, entries)
  }

  /** reads the body of a Page chunk located at `offset` */
  def pageDirectory(offset: Long, body: ByteBuffer): PageDirectory = {
    if (body.remaining < PAGE_DIR_SIZE)
      throw new DataException(s"Page directory at $offset is cut short")
    PageDirectory(body.getLong(body.position()))
  }

  /**
   * Reads the chunk at `b.position()`, copies its hash into `hashBuffer` and returns it over a
   * slice of `b`. Any bytes that do not form a whole, intact chunk throw a DataException.
   */
  def parse(b: ByteBuffer, hashBuffer: Array[Byte]): Chunk.Type = {
    val at = b.position()
    if (b.remaining < HEADER_SIZE)
      throw new DataException(s"Chunk header at $at is cut short")
    if (b.get(at) != MARKER)
      throw new DataException(s"No chunk marker at $at")
    val length = b.getInt(at + LENGTH_AT)
    if (length < 0 || length > b.remaining - HEADER_SIZE)
      throw new IllegalChunkSizeException(length)
    val body = slice(b, at + HEADER_SIZE, length)
    if (b.getInt(at + CRC_AT) != checksum(slice(b, at, CRC_AT), body))
      throw new DataException(s"Checksum mismatch in chunk at $at")
    slice(b, at + HASH_AT, HASH_SIZE).get(hashBuffer)
    chunkType(b.get(at + TYPE_AT)) match {
      case ChunkType.Raw => Chunk.Raw(hashBuffer, body)
      case ChunkType.Compressed => Chunk.Compressed(hashBuffer, body, b.getInt(at + DATA_AT))
      case ChunkType.Page => Chunk.Page(hashBuffer, body)
      case ChunkType.Refs => Chunk.Refs(hashBuffer, body)
    }
  }

  /** the count of bytes from `b.position()` to the next marker byte, or to the limit */
  def findPossibleChunkStart(b: ByteBuffer): Int = {
    var i = b.position()
    while (i < b.limit() && b.get(i) != MARKER)
      i += 1
    i - b.position()
  }

  /** writes the header of the chunk whose body lies after it in `b` and returns its hash */
  private[repo2] def formatChunk(b: ByteBuffer, ctype: ChunkType.Type, length: Int): Array[Byte] = {
    val body = slice(b, HEADER_SIZE, length)
    val sha1 = MessageDigest.getInstance("SHA-1")
    sha1.update(body.duplicate())
    val hash = sha1.digest()
    b.put(0, MARKER).put(TYPE_AT, ctype.id.toByte).putInt(LENGTH_AT, length).putInt(DATA_AT, length)
    slice(b, HASH_AT, HASH_SIZE).put(hash)
    b.putInt(CRC_AT, checksum(slice(b, 0, CRC_AT), body))
    hash
  }

  private def checksum(header: ByteBuffer, body: ByteBuffer): Int = {
    val crc = new CRC32()
    crc.update(header)
    crc.update(body.duplicate())
    crc.getValue.toInt
  }

  private def chunkType(id: Byte): ChunkType.Type =
    if (id >= 0 && id < ChunkType.maxId) ChunkType(id)
    else throw new DataException(s"Unknown chunk type $id")

  private[repo2] def slice(b: ByteBuffer, at: Int, length: Int): ByteBuffer = {
    val d = b.duplicate()
    d.limit(at + length).position(at)
    d.slice()
  }
}
