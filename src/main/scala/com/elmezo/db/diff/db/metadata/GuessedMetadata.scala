package com.elmezo.db.diff.db.metadata

import com.elmezo.db.diff.exports.{ColumnFilter, TableFilter, TableLink}

/**
 * The links between tables: the real foreign keys and, when guessMissingForeignKeys is set, the
 * ones guessed from the column names, each with its reverse.
 */
case class GuessedMetadata(
    standardDbMetadata: DatabaseMetadata,
    skippedTables: Set[String],
    skippedLinks: Set[Link] = Set.empty,
    guessMissingForeignKeys: Boolean = true
) {
  private val IdColumn = "(?i)(.+)_id".r

  private lazy val tables: Seq[TableMetaData] =
    standardDbMetadata.allTables.values.filter(t => kept(t.tableName)).toSeq

  lazy val links: Seq[TableLink] =
    tables
      .flatMap { table =>
        realLinks(table) ++ (if (guessMissingForeignKeys) namedLinks(table) ++ polymorphicLinks(table) else Nil)
      }
      .flatMap(link => Seq(link, link.reverse))
      .filterNot(link => skippedLinks(Link(link.from.toString, link.to.toString)))

  private def kept(table: String): Boolean = !skippedTables(table.toLowerCase)

  private def realLinks(table: TableMetaData): Seq[TableLink] =
    table.foreignKeys.collect {
      case ForeignKey(_, primaryColumn, primaryTable, foreignColumn) if kept(primaryTable) =>
        TableLink(TableFilter(table.tableName, foreignColumn), TableFilter(primaryTable, primaryColumn))
    }

  // Each <x>_id column of the table, with its <x> and the <x>_type column beside it, if any
  private def idColumns(table: TableMetaData): Seq[(ColumnDescription, String, Option[ColumnDescription])] =
    table.columns.collect {
      case column @ ColumnDescription(IdColumn(prefix), _, _, _) => (column, prefix, table.column(s"${prefix}_type"))
    }

  // <x>_id, not covered by a real foreign key and with no <x>_type beside it, links to <x> or <x>s
  private def namedLinks(table: TableMetaData): Seq[TableLink] = {
    val covered = table.foreignKeys.map(_.foreignColumn.toLowerCase).toSet
    for {
      (column, prefix, None) <- idColumns(table) if !covered(column.name.toLowerCase)
      (target, key)          <- primaryKey(prefix)
    } yield TableLink(TableFilter(table.tableName, column.name), TableFilter(target, key))
  }

  // <x>_id and <x>_type link to the tables that the stored type values name, one link per value
  private def polymorphicLinks(table: TableMetaData): Seq[TableLink] =
    for {
      (idColumn, _, Some(typeColumn)) <- idColumns(table)
      value <- standardDbMetadata.dbConnection.repository.selectTargets(
        PolymorphicColumnPair(table.tableName, idColumn, typeColumn)
      )
      (target, key) <- primaryKey(value.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase)
    } yield TableLink(
      TableFilter(table.tableName, idColumn.name, List(ColumnFilter(typeColumn, Seq(value)))),
      TableFilter(target, key)
    )

  // The table named <name> or <name>s, with its single primary key column
  private def primaryKey(name: String): Option[(String, String)] =
    Seq(name, s"${name}s")
      .flatMap(n => tables.find(_.tableName.equalsIgnoreCase(n)))
      .headOption
      .collect { case TableMetaData(tableName, Seq(key), _, _) => (tableName, key) }
}
