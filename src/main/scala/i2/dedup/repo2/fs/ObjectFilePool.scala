/*
 * Caches open object files in an immutable LRU held in a mutable field, replacing it on each
 * change. getOfile returns a cached file or opens one and inserts it via +, which closes any
 * evicted file; closeAll and flushBuffers walk every key.
 */
package i2.dedup.repo2.fs

import java.nio.file.Path

import com.twitter.util.ImmutableLRU
import i2.dedup.DirectAllocator
import i2.dedup.repo2.DefaultFormatter

object ObjectFilePool {
  def apply(maxSize: Int, basedir: Path): ObjectFilePool =
    new ObjectFilePool(ImmutableLRU(maxSize), maxSize, basedir)
}

class ObjectFilePoolInvalidKeyException(val ofileId: Long)
  extends Exception(s"Could not find ofileId $ofileId.")

/** Pool of open object files, keyed by ofile id. The least recently used
  * object file is closed when it is evicted; each one holds a 128K buffer. */
class ObjectFilePool private (
    var lru: ImmutableLRU[Long, ObjectFile],
    val maxSize: Int,
    basedir: Path
  ) {

  def +(kv: (Long, ObjectFile)): Unit = {
    val (evictedOpt, newLru) = lru + kv
    evictedOpt match {
      case Some(evicted) =>
        // The evicted file is looked up in the old LRU, since newLru no longer holds it, and is
        // closed before the swap.
        val (ofileOpt, _) = lru.get(evicted)
        ofileOpt match {
          case Some(evictedOfile) => evictedOfile.close()
          case None => throw new ObjectFilePoolInvalidKeyException(evicted)
        }
        lru = newLru
      case None =>
        lru = newLru
    }
  }

  def getOfile(k: Long): ObjectFile = {
    val (ofileOpt, newLru) = lru.get(k)
    ofileOpt match {
      case Some(ofile) =>
        // Keep the updated LRU so this hit becomes most recently used.
        lru = newLru
        ofile
      case None =>
        val ofile = openOfile(k)
        this + (k -> ofile)
        ofile
    }
  }

  private[this] def openOfile(ofileId: Long): ObjectFile = {
    new ObjectFile(
      DirectAllocator.allocate(4 * (32 << 10)),
      DefaultFormatter.chunkdirBuffer(FsBackingStore.LOGFILE_CAPACITY),
      LogfileDirectory.logfilePath(basedir, ofileId)
    )
  }

  def closeAll(): Unit = {
    lru.keySet.foreach { k: Long =>
      // The LRU returned by remove is discarded, so lru stays whole during the loop and is reset
      // afterwards.
      lru.remove(k) match {
        case (Some(ofile), _) => ofile.close()
        case (None, _) => throw new ObjectFilePoolInvalidKeyException(k)
      }
    }
    lru = ImmutableLRU[Long, ObjectFile](maxSize)
  }

  def flushBuffers(): Unit =
    lru.keySet.foreach { k: Long =>
      // The updated LRU is discarded, so flushing leaves recency order unchanged.
      lru.get(k) match {
        case (Some(ofile), _) => ofile.flush()
        case (None, _) => throw new ObjectFilePoolInvalidKeyException(k)
      }
    }
}
