/*
 * Checks an object-file pool that keeps at most two files open: a repeated get returns the same
 * open instance, opening a third closes the least recently used, and an evicted file reopens as a
 * new instance with the same directory.
 */
package i2.dedup.repo2.fs

import java.nio.channels.ClosedChannelException
import java.nio.file.Files

import i2.dedup.repo2.DataFileNotFoundException
import org.junit.Assert._
import org.junit.Test

class ObjectFilePoolTest {
  @Test def keepsRecentFilesOpenAndClosesTheLeastRecentlyUsed(): Unit = {
    val basedir = Files.createTempDirectory("pool")
    for (id <- 1 to 3)
      ObjectFileTest.writePages(LogfileDirectory.logfilePath(basedir, id), id, pages = 1)
    val pool = ObjectFilePool(maxSize = 2, basedir)
    val first = pool.getOfile(1)
    assertEquals(1L, first.pageDirectory.ofileId)
    assertSame(first, pool.getOfile(1))
    val second = pool.getOfile(2)
    pool.getOfile(1) // makes 2 the least recently used
    val third = pool.getOfile(3)
    // Opening file 3 evicted file 2, so its closed channel refuses a flush.
    assertThrows(classOf[ClosedChannelException], () => second.flush())
    pool.flushBuffers()
    assertSame(first, pool.getOfile(1))
    val reopened = pool.getOfile(2)
    assertNotSame(second, reopened)
    assertEquals(2L, reopened.pageDirectory.ofileId)

    pool.closeAll()
    assertThrows(classOf[ClosedChannelException], () => first.flush())
    assertThrows(classOf[ClosedChannelException], () => reopened.flush())
    // No object file with id 9 exists under basedir.
    assertThrows(classOf[DataFileNotFoundException], () => pool.getOfile(9))
  }
}
