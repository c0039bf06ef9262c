package i2.dedup.repo2

object Constants {
  /** the lead id of a directory that no lead owns */
  val ZERO_LEADID: LeadId = 0L
}
