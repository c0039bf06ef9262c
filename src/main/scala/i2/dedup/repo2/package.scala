/*
 * Identifiers shared by the repository code: pages are numbered by PageId, and a directory records
 * the LeadId it was written under.
 */
package i2.dedup

package object repo2 {
  type PageId = Long
  type LeadId = Long
}
