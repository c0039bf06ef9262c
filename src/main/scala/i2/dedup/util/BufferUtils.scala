/*
 * Buffer helpers. ObjectFile imports RetryOps, which has no members yet.
 */
package i2.dedup.util

object BufferUtils {
  object RetryOps
}
