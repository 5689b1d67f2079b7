/*
 * Rewrites a DataRows table into a new column layout, optionally under a new table name. Each
 * MigrateColumn produces one output column: its description gives the column metadata and its
 * transform gives that column's value for each row. DataRowsTransformation computes the layout
 * once from the source rows. It then builds each output row by applying every migration to that
 * row's entry map. Create, rename, retype-and-convert and keep-as-is are the four column kinds.
 */
package com.elmezo.db.diff.db

import java.sql.JDBCType
import com.elmezo.db.diff.db.metadata.ColumnDescription

case class DataRowsTransformation(
    transformations: Seq[MigrateColumn] = Seq.empty,
    newTableName: Option[String] = None,
    keepPreviousColumns: Boolean = false
) {
  def apply(dataRows: DataRows): DataRows = {
    // Untouched source columns are kept only when keepPreviousColumns is set. A source column is
    // untouched when no migration names it as an old column; CreateColumn names none. The name
    // match is case-sensitive.
    val keep: Vector[MigrateColumn] =
      if (keepPreviousColumns) {
        dataRows.columns.collect {
          case descr
              if !transformations.flatMap(_.oldColumnName).contains(descr.name) =>
            KeepColumn(descr.name)
        }
      } else Vector.empty
    // Kept columns go first, in source order, then the transformations in the given order.
    // Example: source columns a, b, c with RenameColumn("b", "x") gives a, c, x.
    val migrations: Vector[MigrateColumn] = keep ++ transformations

    val columns: Vector[ColumnDescription] =
      migrations.map(_.description(dataRows))
    val data: Vector[Vector[String]] = dataRows.data.map {
      row: Vector[String] =>
        migrations.map(_.transform(dataRows.entry(row)))
    }

    val rows = dataRows.copy(columns = columns, data = data)

    // The table is renamed only when newTableName is Some.
    newTableName.fold(rows)(rows.rename)
  }
}

sealed trait MigrateColumn {
  def description(rows: DataRows): ColumnDescription

  // data: the current row, mapping each old column name, lowercased, to its old value
  def transform(data: Map[String, String]): String

  /**
   * Source column this migration consumes, used in apply to stop it from also being kept.
   */
  def oldColumnName: Option[String] = None
}
final case class CreateColumn(
    columnName: String,
    jdbcType: JDBCType,
    typeName: String,
    transformData: Map[String, String] => String
) extends MigrateColumn {
  override def description(rows: DataRows): ColumnDescription =
    ColumnDescription(
      columnName,
      typeName,
      jdbcType,
      tableName = rows.tableName
    )
  override def transform(data: Map[String, String]): String = transformData(data)
}

object CreateColumn {
  /**
   * The type name defaults to the JDBCType's name, so JDBCType.VARCHAR gives "VARCHAR".
   */
  def apply(
      columnName: String,
      jdbcType: JDBCType,
      transformData: Map[String, String] => String
  ): CreateColumn =
    CreateColumn(
      columnName,
      jdbcType,
      jdbcType.getName,
      transformData
    )
}

final case class RenameColumn(source: String, target: String)
    extends MigrateColumn {

  override def description(rows: DataRows): ColumnDescription =
    rows.column(source).copy(name = target)

  override def oldColumnName: Option[String] = Some(source)

  /**
   * The lookup uses the lowercased name because the entry map keys are lowercased.
   */
  override def transform(data: Map[String, String]): String = data(source.toLowerCase)
}

final case class TransformColumn(
    oldName: String,
    newName: String,
    jdbcType: Option[JDBCType],
    typeName: Option[String],
    transformData: String => String
) extends MigrateColumn {

  override def description(rows: DataRows): ColumnDescription = {
    val oldColumn = rows.column(oldName)

    // Each override is optional: a missing jdbcType or typeName falls back to the old column's
    // value. A given JDBCType is stored as its vendor type number.
    oldColumn.copy(
      name = newName,
      jdbcType = jdbcType.fold(oldColumn.jdbcType)(_.getVendorTypeNumber),
      typeName = typeName.getOrElse(oldColumn.typeName)
    )
  }

  override def oldColumnName: Option[String] = Some(oldName)

  override def transform(data: Map[String, String]): String =
    transformData(data(oldName.toLowerCase))
}

object TransformColumn {
  /**
   * Converts values in place: the name and type stay the same.
   */
  def apply(
      columnName: String,
      transformData: String => String
  ): TransformColumn =
    TransformColumn(columnName, columnName, None, None, transformData)

  def apply(
      columnName: String,
      jdbcType: JDBCType,
      typeName: String,
      transformData: String => String
  ): TransformColumn =
    TransformColumn(
      columnName,
      columnName,
      Some(jdbcType),
      Some(typeName),
      transformData
    )
  def apply(
      columnName: String,
      jdbcType: JDBCType,
      transformData: String => String
  ): TransformColumn =
    TransformColumn(
      columnName,
      columnName,
      Some(jdbcType),
      Some(jdbcType.getName),
      transformData
    )

  def apply(
      oldName: String,
      newName: String,
      jdbcType: JDBCType,
      transformData: String => String
  ): TransformColumn =
    TransformColumn(
      oldName,
      newName,
      Some(jdbcType),
      Some(jdbcType.getName),
      transformData
    )
}

final case class KeepColumn(columnName: String) extends MigrateColumn {
  override def oldColumnName: Option[String] = Some(columnName)

  override def description(rows: DataRows): ColumnDescription =
    rows.column(columnName)

  /**
   * Copies the value unchanged, using the same lowercased lookup as RenameColumn.
   */
  override def transform(data: Map[String, String]): String = data(columnName.toLowerCase)

}
