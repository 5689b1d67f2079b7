package com.elmezo.db.diff
package exports
import com.elmezo.db.diff.db.metadata.{ColumnDescription, TableMetaData}

final case class TableFilter(
    table: String,
    idColumn: String,
    filters: List[ColumnFilter] = Nil
) {

  def withValues(column: ColumnDescription, values: Seq[String]) : TableFilter =
    // Prepends, so the newest filter comes first; an existing filter on the same column is kept,
    // not replaced.
    copy(filters = ColumnFilter(column, values) :: filters)

  /**
   * Adds an id filter only when the config names an id column, has id values and the metadata
   * knows that column; otherwise returns this unchanged.
   */
  def withId(tableConfig: TableConfig, tableMetaData: TableMetaData) : TableFilter = {
    val result = for {
      idColumn <- tableConfig.idColumn.withFilter(_ => tableConfig.idValues.nonEmpty)
      columnDesc <- tableMetaData.column(idColumn.name)
    } yield withValues(columnDesc, tableConfig.idValues)

    result getOrElse this
  }

  /**
   * Gives one TableFilter per combination of values, each holding single-value filters; e.g.
   * A:[1,2], B:[x] yields (B=x, A=1) and (B=x, A=2).
   */
  def cartesianProduct : Seq[TableFilter] =
    if (filters.isEmpty) Seq(this)
    else {
      def rec(moreFilters: List[ColumnFilter], acc: Seq[TableFilter]) : Seq[TableFilter] =
        moreFilters match {
          case Nil =>
            acc
          case f :: tail =>
            val newAcc = for {
              v <- f.values
              newFilter <-
                if (acc.isEmpty)
                  Seq(this.copy(filters = List(ColumnFilter(f.column, Seq(v)))))
                else
                  // Every accumulated filter gets the new value prepended, so result counts
                  // multiply per filter.
                  acc.map { f2 =>
                    val newFilter = ColumnFilter(f.column, Seq(v))
                    f2.copy(filters = newFilter :: f2.filters)
                  }
            } yield newFilter

            rec(tail, newAcc)
        }

      rec(filters, Nil)
    }

  /**
   * Shows table and id column only, never the filters.
   */
  override def toString(): String = s"$table.$idColumn"
}

case class ColumnFilter(
    column: ColumnDescription,
    values: Seq[String]
)

case class TableLink(
    from: TableFilter,
    to: TableFilter,
    /** Indicate that the link was reversed. */
    reversed: Boolean = false
) {
  /**
   * Always sets reversed, even on an already reversed link.
   */
  def reverse: TableLink = TableLink(to, from, reversed = true)
}
