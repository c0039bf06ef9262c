package i2.dedup.repo2.fs

import i2.dedup.repo2.DefaultFormatter

object FsBackingStore {
  /** the most directory entries whose directory chunk fits the header region of an object file */
  val LOGFILE_CAPACITY: Int = DefaultFormatter.chunkDirCapacity(WritableObjectFile.HDR_SIZE.toInt)
}
