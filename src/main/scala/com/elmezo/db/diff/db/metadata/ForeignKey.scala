/*
 * Records a foreign key's name, the table and column it references, and the referencing column.
 */
package com.elmezo.db.diff.db.metadata

import upickle.default._

case class ForeignKey(
    name: String,
    primaryColumn: String,
    primaryTable: String,
    foreignColumn: String
)

object ForeignKey {
  /**
   * macroRW takes the JSON keys from the field names, so renaming a field changes the serialized
   * format.
   */
  implicit val readWriter: ReadWriter[ForeignKey] = macroRW
}
