/*
 * Runs the one-byte and two-page corruption repair scenarios together.
 */
package i2.dedup.repo2.fs

import org.junit.Test

class RepairScenariosTest {
  @Test def repairsOneAndTwoByteCorruptionInEveryPage(): Unit = {
    RepairTest.test1ByteCorruption()
    RepairTest.twoPageCorruptionTest()
  }
}
