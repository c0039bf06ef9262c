/*
 * The chunks of an object file. Each holds the SHA-1 hash and the body of one chunk as it lies on
 * disk; bytesInData is the body's size once decompressed, which differs only for Compressed.
 */
package i2.dedup.repo2

import java.nio.ByteBuffer
import java.util.zip.{DataFormatException, Inflater}

object ChunkType extends Enumeration {
  type Type = Value
  // The ids are the type bytes stored in each chunk header.
  val Raw, Compressed, Page, Refs = Value
}

object Chunk {
  sealed trait Type {
    def hash: Array[Byte]
    def body: ByteBuffer
    /** the body's length on disk */
    def bytesOnPage: Int = body.limit()
    /** the body's length once decompressed */
    def bytesInData: Int = bytesOnPage
  }

  final case class Raw(hash: Array[Byte], body: ByteBuffer) extends Type
  final case class Compressed(hash: Array[Byte], body: ByteBuffer, override val bytesInData: Int)
      extends Type
  final case class Page(hash: Array[Byte], body: ByteBuffer) extends Type
  final case class Refs(hash: Array[Byte], body: ByteBuffer) extends Type

  def ctype(chunk: Type): ChunkType.Type = chunk match {
    case _: Raw => ChunkType.Raw
    case _: Compressed => ChunkType.Compressed
    case _: Page => ChunkType.Page
    case _: Refs => ChunkType.Refs
  }

  /**
   * Inflates the body. The result's bytesInData is what the body really inflated to, at most one
   * byte more than the chunk claims, so the caller can compare the two.
   */
  def decompress(c: Compressed): Raw = {
    val input = new Array[Byte](c.body.limit())
    c.body.duplicate().position(0).get(input)
    val output = new Array[Byte](c.bytesInData + 1)
    val inflater = new Inflater()
    try {
      inflater.setInput(input)
      var length = 0
      while (!inflater.finished() && length < output.length) {
        val n = inflater.inflate(output, length, output.length - length)
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
          throw new DataException("Compressed chunk ends before its data")
        length += n
      }
      Raw(c.hash, ByteBuffer.wrap(output, 0, length).slice())
    } catch {
      case e: DataFormatException =>
        throw new DataException("Malformed compressed chunk: " + e.getMessage)
    } finally {
      inflater.end()
    }
  }
}
