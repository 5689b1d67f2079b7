/*
 * Turns a one-pass row iterator into DataRows, either whole or in batches, and both draw on the
 * same iterator.
 */
package com.elmezo.db.diff.db

import com.elmezo.db.diff.db.metadata.ColumnDescription

case class RowIterator(
    rows: Iterator[Vector[String]],
    columns: Vector[ColumnDescription],
    tableName: String
) {

  def aggregate: DataRows =
    DataRows(
      tableName,
      columns,
      data = rows.toVector
    )

  /**
   * The last batch holds the remainder, e.g. 5 rows with size 2 give batches of 2, 2 and 1.
   */
  def batch(size: Int): Iterator[DataRows] =
    rows.grouped(size).map { group =>
      DataRows(tableName, columns, group.toVector)
    }

}
