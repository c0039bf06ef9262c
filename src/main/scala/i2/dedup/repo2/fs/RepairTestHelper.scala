/*
 * Moves object-file contents between files and direct ByteBuffers, and writes copies with chosen
 * bytes bit-inverted.
 */
package i2.dedup.repo2.fs

import java.nio._
import java.nio.file._

import i2.dedup.DirectAllocator

object RepairTestHelper {
  final def readFile(path: Path): ByteBuffer = {
    val size = Files.size(path)
    val buffer = DirectAllocator.allocate(size.toInt)
    val chan = Files.newByteChannel(path, StandardOpenOption.READ)
    try {
      // A single read is expected to fill the buffer; the assertion checks that the whole file
      // arrived.
      chan.read(buffer)
      buffer.flip()
      assert(buffer.remaining() == size)
    } finally {
      chan.close()
    }
    buffer
  }

  final def corruptAt(buffer: ByteBuffer, path: Path, offset: Int, length: Int): Unit = {
    val b2 = DirectAllocator.allocate(buffer.remaining())
    // Copying through a read-only view leaves the reference buffer's position unchanged, so it can
    // be reused on later calls.
    b2.put(buffer.asReadOnlyBuffer())
    b2.flip()
    var i = 0
    while (i < length) {
      val orig = b2.get(offset + i)
      // Bitwise NOT flips every bit, so 0x0F becomes 0xF0 and the byte always changes.
      b2.put(offset + i, (~orig).toByte)
      i += 1
    }
    writeFile(path, b2)
  }

  final def writeFile(path: Path, buffer: ByteBuffer): Unit = {
    // Without a truncation option, a longer existing file would keep its tail.
    val chan = Files.newByteChannel(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    try {
      chan.write(buffer)
    } finally {
      chan.close()
    }
  }
}
