/*
 * Exercises object files end to end: writePages builds a file through WritableObjectFile and
 * DefaultFormatter, and open reads it back through ObjectFile. The tests compare the reader's
 * chunk directory, reads and enumeration against the offsets and hashes the writer returned, then
 * check the writer's limits, checksum failures and repair-mode enumeration over a hand-built
 * Compressed chunk.
 */
package i2.dedup.repo2.fs

import java.nio.ByteBuffer
import java.nio.file.{Files, Path}
import java.util.zip.{CRC32, Deflater}

import i2.dedup.repo2._
import org.junit.Assert._
import org.junit.Test
import scala.collection.mutable.ArrayBuffer

object ObjectFileTest {
  /** writes pages 0 until `pages` into a new object file; returns each chunk's offset and hash */
  def writePages(path: Path, ofileId: Long, pages: Int): Seq[(Long, Array[Byte])] = {
    // The directory buffer holds exactly `pages` entries, so the writer takes no more chunks than
    // the pages written here.
    val writer = new WritableObjectFile(
      DefaultFormatter.chunkDirFormatter(ofileId, DefaultFormatter.chunkdirBuffer(pages)), path)
    // One backing buffer serves every page, since writeDown fills only its header and the 8-byte
    // page id after it.
    val buffer = DefaultFormatter.newBackingBuffer(maxPages = 1, sectionSize = 4096)
    val written = for (pageId <- 0 until pages) yield
      DefaultFormatter((hash, block, body) => writer.append(hash, pageId, ChunkType.Page, block, body),
                       pageId, buffer, compressionMaxPages = 1).writeDown()
    writer.finish()
    written
  }

  def open(path: Path): ObjectFile =
    // The directory buffer is sized for LOGFILE_CAPACITY entries, the most whose directory chunk
    // fits the header region.
    new ObjectFile(ByteBuffer.allocate(128 << 10),
                   DefaultFormatter.chunkdirBuffer(FsBackingStore.LOGFILE_CAPACITY), path)
}

class ObjectFileTest {
  import ObjectFileTest._

  private val dir = Files.createTempDirectory("objectfile")

  @Test def writesReadsAndEnumeratesPages(): Unit = {
    val path = dir.resolve("1")
    val written = writePages(path, ofileId = 1, pages = 3)
    val offsets = written.map(_._1)
    // Chunks start just past the HDR_SIZE header region, so the first page lands exactly at
    // HDR_SIZE.
    assertEquals(WritableObjectFile.HDR_SIZE, offsets.head)
    val ofile = open(path)
    try {
      val directory = ofile.pageDirectory
      assertEquals(1L, directory.ofileId)
      assertEquals(Seq(0L, 1L, 2L), directory.entries.map(_.pageId))
      assertEquals(offsets, directory.entries.map(_.offset))
      assertEquals(Seq.fill(3)(ChunkType.Page), directory.entries.map(_.ctype))
      for ((entry, (_, hash)) <- directory.entries.zip(written))
        assertArrayEquals(hash, entry.hash)

      // The middle chunk reads back as a Page chunk whose 8-byte body is the page id it was
      // written for.
      assertEquals((ChunkType.Page, 1L), ofile.read(offsets(1)) { chunk =>
        (Chunk.ctype(chunk), DefaultFormatter.pageDirectory(offsets(1), chunk.body).pageId)
      })

      val seen = ArrayBuffer[Long]()
      ofile.enumerate(offsets.head) { (offset, _) => seen += offset }
      assertEquals(offsets, seen)
      seen.clear()
      // maxOffset is exclusive: the chunk starting at offsets(2) is not visited.
      ofile.enumerate(offsets.head, maxOffset = offsets(2)) { (offset, _) => seen += offset }
      assertEquals(offsets.take(2), seen)
    } finally {
      ofile.close()
    }
  }

  @Test def writerRefusesWhatDoesNotFit(): Unit = {
    val path = dir.resolve("2")
    // chunkdirBuffer(1) is 34 + 20 + 37 = 91 bytes, and chunkDirCapacity gives (91 - 54) / 37 = 1
    // entry, so one page fills this writer.
    val writer = new WritableObjectFile(
      DefaultFormatter.chunkDirFormatter(2, DefaultFormatter.chunkdirBuffer(maxPages = 1)), path)
    writer.truncate() // allowed while no chunk is written
    assertFalse(writer.canAppend(Int.MaxValue))
    val page = DefaultFormatter((hash, block, body) => writer.append(hash, 0, ChunkType.Page, block, body),
                                0, DefaultFormatter.newBackingBuffer(1, 4096), compressionMaxPages = 1)
    assertEquals(WritableObjectFile.HDR_SIZE, page.writeDown()._1)
    assertThrows(classOf[RuntimeException], () => writer.truncate())
    // The single directory entry is taken, so even one more byte is refused and a second writeDown
    // fails.
    assertFalse(writer.canAppend(1))
    val full = assertThrows(classOf[RuntimeException], () => page.writeDown())
    assertEquals("append() called on full object file", full.getMessage)
    writer.finish()
    // finish leaves the file on disk, so a new writer on the same path refuses to start.
    assertThrows(classOf[WritableObjectFile.ObjectFileExists],
                 () => new WritableObjectFile(DefaultFormatter.chunkDirFormatter(2,
                         DefaultFormatter.chunkdirBuffer(1)), path))
  }

  @Test def readOfCorruptChunkThrowsDataException(): Unit = {
    val path = dir.resolve("3")
    val offset = writePages(path, ofileId = 3, pages = 1).head._1.toInt
    val bytes = Files.readAllBytes(path)
    // Byte 40 lies in the 8-byte page-id body after the 34-byte header, so the CRC over header and
    // body no longer matches.
    bytes(offset + 40) = (~bytes(offset + 40)).toByte
    Files.write(path, bytes)
    val ofile = open(path)
    try assertThrows(classOf[DataException], () => ofile.read(offset)(chunk => chunk))
    finally ofile.close()
  }

  /** A Compressed chunk is checked by inflating it, and repair mode steps over its on-disk bytes. */
  @Test def repairEnumerateChecksCompressedChunks(): Unit = {
    val data = new Array[Byte](1000)
    // The 1000 zero bytes inflate to 1000; decompress allows one byte past the claim, so a claim
    // of 999 is caught as bad.
    for ((claimedSize, name) <- Seq(1000 -> "4", 999 -> "5")) {
      val path = dir.resolve(name)
      val writer = new WritableObjectFile(
        DefaultFormatter.chunkDirFormatter(4, DefaultFormatter.chunkdirBuffer(2)), path)
      val (block, body) = compressedChunk(data, claimedSize)
      val compressedOffset = writer.append(new Array[Byte](DefaultFormatter.HASH_SIZE), 0, ChunkType.Compressed, block, body)
      val pageOffset = DefaultFormatter((hash, block, body) => writer.append(hash, 1, ChunkType.Page, block, body),
                                        1, DefaultFormatter.newBackingBuffer(1, 4096), 1).writeDown()._1
      writer.finish()

      val results = ArrayBuffer[Either[Long, (Long, ChunkType.Type)]]()
      val ofile = open(path)
      try ofile.repairEnumerate(r => results += r.fold(l => Left(l._1), c => Right((c._1, Chunk.ctype(c._2)))))
      finally ofile.close()

      val page = Right((pageOffset, ChunkType.Page))
      if (claimedSize == data.length)
        assertEquals(Seq(Right((compressedOffset, ChunkType.Compressed)), page), results)
      else {
        // The bad chunk is reported at its own offset; any further bad starts found while scanning
        // its bytes lie before the page, which still reads intact.
        assertEquals(Left(compressedOffset), results.head)
        assertEquals(page, results.last)
        assertTrue(results.init.forall(r => r.isLeft && r.left.get < pageOffset))
      }
    }
  }

  /** the header and the deflated body of a Compressed chunk that claims `claimedSize` */
  private def compressedChunk(data: Array[Byte], claimedSize: Int): (ByteBuffer, ByteBuffer) = {
    val deflater = new Deflater()
    deflater.setInput(data)
    deflater.finish()
    val deflated = new Array[Byte](data.length + 64)
    val length = deflater.deflate(deflated)
    deflater.end()
    // rawChunkSize(0) is the bare 34-byte header, laid out by hand as DefaultFormatter does:
    // marker, type, deflated length, claimed length, zero hash.
    val block = ByteBuffer.allocate(DefaultFormatter.rawChunkSize(0))
    block.put(0xA5.toByte).put(ChunkType.Compressed.id.toByte).putInt(length).putInt(claimedSize)
    block.put(new Array[Byte](DefaultFormatter.HASH_SIZE))
    val crc = new CRC32()
    // The CRC covers the first 30 header bytes, then the deflated body, as parse recomputes it.
    crc.update(block.array, 0, block.position())
    crc.update(deflated, 0, length)
    block.putInt(crc.getValue.toInt).flip()
    (block, ByteBuffer.wrap(deflated, 0, length))
  }
}
