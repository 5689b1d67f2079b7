/*
 * DataRows holds one table's rows as string cells in column order, next to the column metadata
 * that describes them. Most operations return a new instance through copy or through
 * DataRowsTransformation. Name-based access goes through columnIndex, which matches names
 * case-insensitively, accepts a "table.column" form, and memoizes positions per instance. Entries
 * turn each positional row into a map keyed by lowercased column name. The companion merges
 * instances that share a table name.
 */
package com.elmezo.db.diff.db

import java.sql.JDBCType

import com.elmezo.db.diff.db.Entry.RowEntry
import com.elmezo.db.diff.db.metadata.ColumnDescription
import com.elmezo.db.diff.exports.TableFilter
import upickle.default.*

case class DataRows(
    tableName: String,
    columns: Vector[ColumnDescription] = Vector.empty,
    data: Vector[Vector[String]] = Vector.empty,
    parentTables: Seq[String] = Nil
) {

  lazy val columnNames: Vector[String] = columns.map(_.name.toLowerCase)
  lazy val entries: Vector[Map[String, String]] =
    // Keys are lowercased names, so columns that differ only in case collapse into one key.
    data.map(row => columnNames.map(columnName => columnName -> row(columnIndex(columnName))).toMap)

  /**
   * The cache is built per instance, and copy creates a fresh one, so positions never carry over
   * after columns change. A failed lookup throws before anything is stored.
   */
  private val columnIndicesCache = collection.mutable.Map.empty[String, Int]

  def size: Int = data.size

  def migrate(
      newTableName: String,
      transformations: Vector[MigrateColumn]
  ): DataRows = DataRowsTransformation(transformations, Some(newTableName))(this)

  def computeColumn(
      name: String,
      jdbcType: JDBCType,
      transformData: Entry.RowEntry => String
  ): DataRows =
    keepAndTransform(CreateColumn(name, jdbcType, transformData))

  def addColumn(
      name: String,
      jdbcType: JDBCType,
      defaultValue: => Any = ""
  ): DataRows =
    // Because defaultValue is by-name, it is re-evaluated every time the row function runs.
    computeColumn(name, jdbcType, _ => defaultValue.toString)

  def renameColumn(from: String, to: String): DataRows =
    keepAndTransform(RenameColumn(from, to))

  def transformColumn(name: String, f: String => String): DataRows =
    keepAndTransform(TransformColumn(name, f))

  def rename(newTableName: String): DataRows =
    copy(
      tableName = newTableName,
      columns = columns.map(_.copy(tableName = newTableName))
    )

  /**
   * A table with columns but no rows counts as empty, and so does one with rows but no columns.
   */
  def isEmpty: Boolean = columns.isEmpty || data.isEmpty

  def replace(columnName: String, value: String): DataRows =
    copy(data = data.map(_.updated(columnIndex(columnName), value)))

  def deleteColumn(name: String): DataRows =
    // The name must match exactly, including case. If no column matches, this instance is returned
    // unchanged.
    columns
      .find(_.name == name)
      .fold(this)(col => filterColumns(columns.map(_.name).filter(col.name != _)*))

  def map(columnNames: String*): Vector[Vector[String]] = {
    val indices = columnNames.map(columnIndex).toVector
    data.map(row => indices.map(i => row(i)))
  }

  def map(f: Entry.RowEntry => Entry.RowEntry): DataRows =
    // The result of f is read back through columnNames, so it must contain every lowercased column
    // key or apply throws. Extra keys are dropped.
    copy(data = data.map(row => columnNames.map(f(entry(row)))))

  def values(columnName: String): Vector[String] = {
    val index = columnIndex(columnName)
    data.map(_(index))
  }

  def entry(dataRow: Vector[String]): Entry.RowEntry =
    columnNames.map(c => c -> dataRow(columnIndex(c))).toMap

  def filter(f: Entry.RowEntry => Boolean): DataRows =
    copy(data = data.filter(row => f(entry(row))))

  def filterV(f: Vector[String] => Boolean): DataRows =
    copy(data = data.filter(f))

  private def keepAndTransform(transformations: MigrateColumn*) =
    DataRowsTransformation(transformations.toVector, keepPreviousColumns = true)(this)

  def filterColumns(columnNames: String*): DataRows = {
    val indices = columnNames.map(columnIndex)
    val filteredData = data.map { row =>
      // Cells keep the table's own column order, not the argument order: filterColumns("b","a") on
      // columns a,b,c yields a,b.
      row.zipWithIndex.collect {
        case (cellValue, index) if indices.contains(index) => cellValue
      }
    }
    val newColumns = columns.filter(columnNames contains _.name)
    copy(columns = newColumns, data = filteredData)
  }

  def groupBy(columnName: String): Map[String, DataRows] = {
    // Keys may repeat, and toMap keeps one entry per key. Each key then rescans all rows; for a
    // column holding x,y,x this gives x with two rows and y with one.
    val keys                = map(columnName).flatten
    val keyColumnIndex      = columnIndex(columnName)
    keys.map { key =>
      key -> filterV(row => row(keyColumnIndex) == key)
    }.toMap
  }

  def columnIndex(column: String): Int =
    columnIndicesCache.getOrElseUpdate(
      column,
      columns.indexWhere { columnDef =>
        // "orders.id" matches column id only in table orders. A name with two or more dots fits
        // neither case and throws a MatchError.
        column.split("\\.") match {
          case Array(col)        => columnDef.name.toLowerCase() == col.toLowerCase()
          case Array(table, col) =>
            columnDef.name.toLowerCase == col.toLowerCase && columnDef.tableName.toLowerCase == table.toLowerCase
        }

      } match {
        case -1 => throw new RuntimeException(s"unknown $column for $tableName, known are $columns")
        case n  => n
      }
    )

  object relevant {
    /**
     * Table names are compared in upper case. A row survives only if, for every filter, the
     * filter's values contain its cell, so with no filters every row is kept. The extractor gives
     * None when the result is empty.
     */
    def unapply(tableFilter: TableFilter): Option[DataRows] =
      if (tableFilter.table.toUpperCase != tableName.toUpperCase) None
      else {
        val filtered = copy(data =
          data.filter(row =>
            tableFilter.filters.forall(filter =>
              filter.values.contains(row(columnIndex(filter.column.name)))
            )
          )
        )

        if (filtered.isEmpty) None
        else Some(filtered)
      }

  }

  def column(name: String): ColumnDescription = columns(columnIndex(name))

  def columns(names: List[String]): Vector[ColumnDescription] =
    names.map(this.column).toVector

  def toJson: String =
    // The pattern matches the two-character escape, and a real line break is inserted before it,
    // so the escape itself stays in the output.
    write(this, 2)
      .replaceAll("\\\\n", "\n\\\\n")
      .replaceAll("\\\\t", "\t\\\\t") // pretty print \n and \t

  def flatMapRows(
      transformData: RowEntry => Vector[RowEntry]
  ): DataRows =
    copy(
      data = data
        .flatMap(row => transformData(entry(row)).map(newRow => columnNames.map(newRow)))
    )

  def lookUp(keyColumn: String, value: String, resultColumn: String): Option[String] = {
    // Entry keys are lowercased, so keyColumn and resultColumn must be given in lower case or
    // apply throws. The first matching row wins.
    data.collectFirst {
      case vs if entry(vs)(keyColumn) == value => entry(vs)(resultColumn)
    }
  }

}

object DataRows {
  implicit val readWriter: ReadWriter[DataRows] = macroRW

  /**
   * Groups by exact table name and takes columns from the first non-empty member; a group whose
   * members are all empty is dropped. Rows are concatenated in order, then duplicates are removed.
   */
  def aggregate(drs: Seq[DataRows]): List[DataRows] =
    drs
      .groupBy(_.tableName)
      .toList
      .flatMap { case (table, rows) =>
        rows
          .find(!_.isEmpty)
          .map(relevant =>
            new DataRows(
              table,
              relevant.columns,
              rows.toVector.flatMap(_.data).distinct,
              rows.flatMap(_.parentTables).distinct
            )
          )
      }

}
