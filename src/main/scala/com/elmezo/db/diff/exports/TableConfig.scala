/*
 * Says which rows of one table an export starts from, whether keys are followed, how many rows are
 * kept and which columns are left out.
 */
package com.elmezo.db.diff.exports

case class TableConfig(
    tableName: String,
    idColumnName: Option[String] = None,
    idValues: Seq[String] = Seq.empty,
    followKeys: Boolean = false,
    onlyFirstRow: Boolean = false,
    maxRowsCount: Option[Int] = None,
    columns: List[ColumnConfig] = List()
) {

  /**
   * None when no id column name is set.
   */
  def idColumn: Option[ColumnConfig] = idColumnName.map(ColumnConfig(_, None))

  /** Columns left out of the export */
  def skipped: Set[String] = columns.filterNot(_.export).map(_.name).toSet
}
