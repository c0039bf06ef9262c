/*
 * Deletes the file at a path and reports whether one existed.
 */
package i2.dedup.repo2.fs

import java.nio.file.{Files, Path}

object PathUtil {
  def deleteIfExists(path: Path): Boolean = Files.deleteIfExists(path)
}
