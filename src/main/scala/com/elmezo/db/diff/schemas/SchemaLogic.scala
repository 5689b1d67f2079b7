/*
 * Renders the kept tables of a database connection as a PlantUML class diagram, wrapped in a
 * fenced markdown block. The table set is fixed once, when the object is built: the configured
 * list, or every table when that list is empty, minus the connection's skipped tables.
 * generateSchema emits one table block per table, then FkLink arrows built from declared foreign
 * keys plus links from GuessedMetadata.
 */
package com.elmezo.db.diff.schemas

import com.elmezo.db.diff.db.DbConnection
import com.elmezo.db.diff.db.metadata.{ColumnDescription, ForeignKey, GuessedMetadata, TableMetaData}
import com.elmezo.db.diff.exports.TableLink

final case class SchemaLogic(dbConnection: DbConnection, schemaConfig: SchemaConfig) {

  private val tables: Iterable[TableMetaData] = {
    val keptNames = (if (schemaConfig.tables.nonEmpty) schemaConfig.tables
    else dbConnection.metadata.allTables.keys)
      .filterNot(schemaConfig.connection.skippedTables)
      .toSet

    // Iterates allTables, so table order follows the metadata map, not the configured list.
    // Configured names absent from the metadata are dropped without error.
    dbConnection.metadata.allTables.collect {
      case (name, metaData) if keptNames(name) => metaData
    }
  }

  /**
   * Arrows are kept only when their target table is also drawn, so no arrow points at a class the
   * diagram never declares.
   */
  private val tableNames = tables.map(_.tableName).toSet

  private val header =
    """
      |```plantuml
      |@startuml
      |
      |!define table(x) class x << (T,#FFAAAA) >>
      |
      |hide methods
      |hide stereotypes
      |
      |left to right direction
      |
      |""".stripMargin

  private val footer =
    """
      |@enduml
      |```
      |""".stripMargin

  def generateSchema: String = {
    val metadata = GuessedMetadata(dbConnection.metadata, schemaConfig.connection.skippedTables)

    s"""
       |$header
       |
       |${tables.map(tableSchema).mkString("\n")}
       |
       |${tables.map(_.tableName).flatMap(foreignKeys(metadata)).mkString("\n")}
       |
       |$footer
       |""".stripMargin
  }

  private def tableSchema(tableMetaData: TableMetaData): String = {
    s"""
       |table(${tableMetaData.tableName}) {
       |  ${tableMetaData.columns.map(tableColumn(tableMetaData)).mkString("\n  ")}
       |}
       |""".stripMargin
  }

  private def tableColumn(
      tableMetaData: TableMetaData
  )(column: ColumnDescription): String = {

    val columnName =
      // Primary-key columns are underlined, e.g. "id integer" becomes "<u>id</u> integer".
      if (tableMetaData.primaryKeyColumns.contains(column.name)) s"<u>${column.name}</u>"
      else column.name
    s"$columnName ${column.typeName}"
  }

  /**
   * Deduplication ignores the last field, name. A guessed orders::user_id --> users::id that
   * matches a declared key is dropped, because declared keys are listed first.
   */
  private def foreignKeys(
      guessedMetadata: GuessedMetadata
  )(tableName: String): Seq[String] = {
    // These are the foreign keys described in the db
    val realForeignKeys = guessedMetadata.standardDbMetadata.allTables(tableName).foreignKeys.collect {
      case ForeignKey(name, primaryColumn, primaryTable, foreignColumn) if tableNames(primaryTable) =>
        FkLink(tableName, foreignColumn, primaryTable, primaryColumn, name)
    }

    // These also are foreign keys but guessed by the library
    val guessedLinks = guessedMetadata.links.collect {
      // Only links leaving this table are taken, so each link is emitted under its source table
      // alone.
      case TableLink(from, to, false) if from.table == tableName && tableNames(to.table) =>
        FkLink(from.table,
               from.idColumn,
               to.table,
               to.idColumn,
               name = "guessed")
    }

    (realForeignKeys ++ guessedLinks).distinctBy(_.productIterator.toList.init).map(_.toString)
  }

}

case class FkLink(fromTable: String,
                  fromColumn: String,
                  toTable: String,
                  toColumn: String,
                  name: String) {
  /**
   * Yields one PlantUML arrow line, e.g. "orders::user_id --> users::id : guessed".
   */
  override def toString: String = s"$fromTable::$fromColumn --> $toTable::$toColumn : $name"
}
