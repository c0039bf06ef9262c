/*
 * Errors of the repository. A DataException marks bytes that do not form a valid chunk; the file
 * errors replace the I/O exceptions of a missing or unreadable data file.
 */
package i2.dedup.repo2

import java.io.IOException

class DataException(msg: String) extends Exception(msg)

final class IllegalChunkSizeException(length: Int)
    extends DataException(s"Illegal chunk size: $length")

final class IllegalChunkTypeException(ctype: ChunkType.Type)
    extends DataException(s"Illegal chunk type: $ctype")

final class IncompleteWriteException(msg: String) extends IOException(msg)

final class DataFileNotFoundException(file: String, otherFile: String, msg: String)
    extends IOException(msg)

final class DataFileNotReadableException(path: String, msg: String)
    extends IOException(s"Data file not readable: $path: $msg")
