/*
 * Reads primary keys, foreign keys and columns for each table through a JDBC connection's
 * DatabaseMetaData and exposes them as a map keyed by lowercase table name, sorted
 * case-insensitively. Every value is lazy, so the database is queried only when allTables or
 * allTableNames is first read. allTables uses stored metadata for the connection's service and
 * environment when configured and available, and otherwise runs a live scan, which writes its
 * result back through TableMetaData.writeMetaData.
 */
package com.elmezo.db.diff
package db
package metadata

import scala.collection.SortedMap
import scala.math.Ordering.comparatorToOrdering

import java.sql.DatabaseMetaData

import org.slf4j.{Logger, LoggerFactory}

import SelectQueries.resultSetAsRows

/**
  * Metadata about a database
  */
case class DatabaseMetadata(dbConnection: DbConnection) {
  val logger: Logger                                 = LoggerFactory.getLogger(this.getClass)
  private lazy val metaData: DatabaseMetaData        = dbConnection.connection.getMetaData()
  /**
   * A live scan builds one entry per table that is not skipped, then stores the whole map before
   * returning it, so each scan refreshes the stored copy.
   */
  private lazy val tablesMetaData: Map[String, TableMetaData] = {
    logger.info(s"gathering database metadata for ")
    val data =
      // skippedTables is checked against lowercase names and the map keys are lowercase; the keys
      // are looked up under the name as the database stores it.
      for (stored <- storedTableNames; table = stored.toLowerCase if !dbConnection.connectionConfig.skippedTables(table)) yield {
        logger.info(s"$table ")
        // Columns are matched by upper-cased table name, so a stored name "Orders" picks up column
        // rows listed under "ORDERS" or "orders".
        table -> TableMetaData(
          table,
          primaryKeyColumns(stored),
          foreignKeys(stored),
          allColumns.filter(_.tableName.toUpperCase == table.toUpperCase)
        )
      }
    logger.info(s"Done reading metadata")

    val md = data.toMap
    TableMetaData.writeMetaData(dbConnection.service, dbConnection.environment, md)

    md
  }

  /**
   * A null schema means the key lookups do not narrow tables by schema within the catalog.
   */
  private def primaryKeyColumns(table: String): Vector[String] =
    resultSetAsRows(
      metaData.getPrimaryKeys(dbConnection.connection.getCatalog, null, table)
    ).map("column_name").flatten

  private def foreignKeys(table: String): Seq[ForeignKey] =
    resultSetAsRows(
      metaData.getImportedKeys(dbConnection.connection.getCatalog, null, table),
    ).map("pkcolumn_name", "pktable_name", "fkcolumn_name", "fk_name")
      .collect {
        // Only rows yielding exactly four values become keys; distinct then drops repeated rows.
        case Vector(primaryColumn, primaryTable, foreignColumn, name) =>
          ForeignKey(name, primaryColumn, primaryTable, foreignColumn)
      }
      .distinct

  private lazy val storedTableNames: Seq[String] = resultSetAsRows(
    metaData.getTables(dbConnection.connection.getCatalog, null, null, Array("TABLE"))
  ).map("table_name").flatten

  lazy val allTableNames: Seq[String] = storedTableNames.map(_.toLowerCase)

  /**
   * A live scan runs when caching is off or readMetaData returns nothing.
   */
  lazy val allTables: SortedMap[String, TableMetaData] = {

    val tables =
      if (dbConnection.connectionConfig.useCachedMetadata)
        TableMetaData
          .readMetaData(dbConnection.service, dbConnection.environment)
          .getOrElse(tablesMetaData)
      else
        tablesMetaData

    // table names are sorted case-insensitively
    SortedMap(tables.toSeq: _*)(comparatorToOrdering(String.CASE_INSENSITIVE_ORDER))
  }

  /**
   * Unlike the key lookups, columns are limited to the connection's current schema.
   */
  private lazy val allColumns: Seq[ColumnDescription] = (resultSetAsRows(
    metaData.getColumns(
      dbConnection.connection.getCatalog,
      dbConnection.connection.getSchema,
      null,
      null
    )
  ).map(
    "COLUMN_NAME",
    "TYPE_NAME",
    "DATA_TYPE",
    "TABLE_NAME"
  ))
    .map(ColumnDescription.apply)
    .distinct
}
