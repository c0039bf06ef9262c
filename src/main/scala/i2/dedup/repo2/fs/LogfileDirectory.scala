package i2.dedup.repo2.fs

import java.nio.file.Path

object LogfileDirectory {
  /** the path of the object file `ofileId` under `basedir` */
  def logfilePath(basedir: Path, ofileId: Long): Path = basedir.resolve(s"$ofileId.ofile")
}
