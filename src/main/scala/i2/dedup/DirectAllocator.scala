/*
 * Allocates the direct buffers that object files are read into and copied through.
 */
package i2.dedup

import java.nio.ByteBuffer

object DirectAllocator {
  def allocate(size: Int): ByteBuffer = ByteBuffer.allocateDirect(size)
}
