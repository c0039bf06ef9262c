/*
 * Checks that ObjectFile.repairEnumerate copes with byte corruption in an object file that holds
 * 128 single-page chunks. genPages writes the pages once and returns the file image plus each
 * page's offset. Each test writes a corrupted copy of that image to one reusable path, opens it,
 * and passes every enumerated result to verifyCorruption. That checker walks an iterator of the
 * expected intact (offset, pageId) pairs in order, so errors must stay inside the damaged range
 * and every other page must come back in sequence with its right id.
 */
package i2.dedup.repo2.fs

import java.nio._
import java.nio.file._

import i2.dedup.repo2.{DefaultFormatter, Chunk, ChunkType, IllegalChunkTypeException}

object RepairTest {
  def main(args: Array[String]) {
    println("test1ByteCorruption")
    test1ByteCorruption()

    println("twoPageCorruptionTest")
    twoPageCorruptionTest()
  }

  def test1ByteCorruption(): Unit = {
    val (reference, pageOffsets) = genPages()
    val maxOffset = reference.remaining()
    val testPath = basedir.resolve(s"tester.${System.currentTimeMillis}")
    for (pageOffset <- pageOffsets) {
      println(s" Injecting corruption at page $pageOffset")
      // The last page has no following offset, so its span runs to the end of the file image.
      val nextPageOffset = pageOffsets.dropWhile(_ <= pageOffset).headOption.getOrElse(maxOffset.toLong)
      // without corruption
      val offsets = pageOffsets.zipWithIndex.filterNot(_._1 == pageOffset)
      val length = (nextPageOffset - pageOffset).toInt
      for (offset <- pageOffset.toInt until (pageOffset.toInt + length)) {
        // Deleting first matters because writeFile opens the path without truncation.
        PathUtil.deleteIfExists(testPath)
        RepairTestHelper.corruptAt(reference, testPath, offset, 1)
        val ofile = new ObjectFile(ByteBuffer.allocate(128 << 10), newChunkDirBuffer, testPath)
        try {
          val iterator = offsets.iterator
          ofile.repairEnumerate(verifyCorruption(iterator, pageOffset, length))
          assert(!iterator.hasNext)
        } finally {
          ofile.close()
        }
      }
    }
  }

  def twoPageCorruptionTest(): Unit = {
    val (reference, pageOffsets) = genPages()
    val testPath = basedir.resolve(s"tester.${System.currentTimeMillis}")
    // Assumes the pages are evenly spaced and takes the gap between the first two as the page
    // size.
    val pageSize = (pageOffsets(1) - pageOffsets(0)).toInt
    for (offset <- pageOffsets.tail) {
      println(s" Injecting corruption at page $offset")
      PathUtil.deleteIfExists(testPath)
      // With pages 1000 bytes apart, corrupting at page 2000 flips bytes 1999 and 2000, so errors
      // must fall within 1000..3000.
      RepairTestHelper.corruptAt(reference, testPath, offset.toInt - 1, 2)
      val affectedOffset = offset - pageSize
      // Indices are paired before filtering, so each index still equals the pageId that genPages
      // wrote at that position.
      val offsets = pageOffsets.zipWithIndex.filterNot { case (o, _) => o == affectedOffset || o == offset }
      val ofile = new ObjectFile(ByteBuffer.allocate(128 << 10), newChunkDirBuffer, testPath)
      try {
        val iterator = offsets.iterator
        ofile.repairEnumerate(verifyCorruption(iterator, affectedOffset, pageSize * 2))
        assert(!iterator.hasNext)
      } finally {
        ofile.close()
      }
    }
  }

  /**
   * Curried, so applying the first list gives the RepairData => Unit callback that repairEnumerate
   * calls for each result.
   */
  private[this] def verifyCorruption(validOffsets: Iterator[(Long, Int)],
                                     affectedOffset: Long,
                                     affectedLength: Int)
                                    (d: RepairData): Unit = {
    d match {
      case Left((offset, length, throwable)) =>
        assert(affectedOffset <= offset)
        // This print only gives context before the next assertion fails.
        if (affectedOffset + affectedLength < offset + length) {
          println(f"affectedOffset: $affectedOffset%d affectedLength: $affectedLength%d offset: $offset%d length: $length%d")
        }
        assert(affectedOffset + affectedLength >= offset + length)
      case Right((offset, Chunk.Page(_, body))) =>
        // Iterator.next throws if more intact pages arrive than expected.
        val (referenceOffset, pageId) = validOffsets.next()
        if (referenceOffset != offset) {
          println(s"Offset = $offset referenceOffset = $referenceOffset")
        }
        assert(referenceOffset == offset)
        assert(DefaultFormatter.pageDirectory(offset, body).pageId == pageId)
      case Right((_, chunk)) =>
        throw new IllegalChunkTypeException(Chunk.ctype(chunk))
    }
  }

  /**
   * Left carries the offset, length and cause of an unreadable range; Right carries an offset and
   * a decoded chunk.
   */
  private[this] type RepairData = Either[(Long, Int, Throwable), (Long, Chunk.Type)]

  private[this] def genPages(): (ByteBuffer, Seq[Long]) = {
    // prepare some pages
    val (ofile, path) = newOfile()

    // One backing buffer is shared by all 128 formatters, which are built and written one after
    // another.
    val formatterBuffer = DefaultFormatter.newBackingBuffer(maxPages = 1,
      sectionSize = 4096 + 1)
    val emptyBuffer = ByteBuffer.allocate(0)
    val pageOffsets = for (pageId <- 0 until 128) yield {
      val f = DefaultFormatter(append = { (hash, hdr, body) =>
        ofile.append(hash, pageId, ChunkType.Page, hdr, body)
      },
        pageId = pageId,
        buffer = formatterBuffer,
        compressionMaxPages = 1)

      // The first element of writeDown's result is kept as this page's offset.
      f.writeDown()._1
    }
    // The file is finished before it is read back as the reference image.
    ofile.finish()

    (RepairTestHelper.readFile(path), pageOffsets)
  }

  /**
   * Created once when the object is first used; file names inside it use the current millisecond.
   */
  private val basedir = Files.createTempDirectory("i2dedup.repairtest")

  private[this] def newOfile(): (WritableObjectFile, Path) = {
    val path = basedir.resolve(s"ofile.${System.currentTimeMillis}")
    (new WritableObjectFile(DefaultFormatter.chunkDirFormatter(
      ofileId = 0,
      buffer = newChunkDirBuffer),
      path), path)
  }

  /**
   * A def, so each caller gets a new buffer; 128 matches the page count in genPages.
   */
  private[this] def newChunkDirBuffer: ByteBuffer = {
    DefaultFormatter.chunkdirBuffer(maxPages = 128)
  }
}
