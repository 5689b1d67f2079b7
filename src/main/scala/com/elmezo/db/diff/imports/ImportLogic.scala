/*
 * Writes imported rows into a database table, deciding for each row whether to insert, delete,
 * update or skip it. writeTable passes every row to processRow, which looks up the table's import
 * configuration and counts existing rows matching the configured id columns. The configured
 * idBehaviour and whether a match exists then pick the action. A match under Create aborts the
 * import by throwing FailedImport.
 */
package com.elmezo.db.diff.imports

import com.elmezo.db.diff.db._
import org.slf4j.{Logger, LoggerFactory}

import collection.immutable.ListMap

final case class ImportLogic(dbConnection: DbConnection, importConfig: ImportConfig) {

  val logger: Logger = LoggerFactory.getLogger(this.getClass)

  /** Handle a list of rows : write each one in the database
    */
  def writeTable(dataRows: DataRows): Unit = {
    logger.info(s"processing ${dataRows.data.length} rows for ${dataRows.tableName}")
    dataRows.data.foreach(processRow(_, dataRows))
  }

  /** For a Row = list of values = save to the database */
  private def processRow(values: Vector[String], dataRows: DataRows): Unit = {
    val tableName     = dataRows.tableName
    val tableMetaData = dbConnection.tableMetadata(tableName)
    for {
      tableConf <- importConfig.tables.find(_.tableName == tableName)
      // Rows of tables that have no configuration, or no id columns, are silently not written.
      if tableConf.idColumns.nonEmpty
    } {
      val ids                = tableConf.idColumns
      val columns            = dataRows.columns(ids)
      val data               = ids.map(id => values(dataRows.columnIndex(id)))
      val columnsAndData     = columns.zip(data)
      val valueAlreadyExists = dbConnection.repository.counts(tableName, columnsAndData) > 0
      (tableConf.idBehaviour, valueAlreadyExists) match {
        case (Create, true) =>
          throw FailedImport(tableName, columns.map(_.name).mkString(","), data.mkString(","))
        case (DeleteAndCreate, true) =>
          print("D")
          dbConnection.repository.deleteRow(tableName, columnsAndData)
          dbConnection.repository.insertRow(values, dataRows)
        case (Update, true) =>
          print("U")
          // Primary key and foreign key columns are left out of the updated values: with columns
          // id, name and owner_id, key id and foreign owner_id, only name is updated.
          val keys             = (tableMetaData.foreignKeys.map(_.foreignColumn) ++ tableMetaData.primaryKeyColumns).toSet
          val mappedValues     = ListMap.from(dataRows.columns.zip(values))
          val keylessMappedValues = mappedValues.filterNot {
            case (k, _) => keys(k.name)
          }
          dbConnection.repository.update(tableName, keylessMappedValues, columnsAndData)
        case (Skip, true) =>
          print(".")
        // This case is matched before (_, false), so Delete removes matching rows and never
        // inserts, even when no row matches.
        case (Delete, _) =>
          print("D")
          dbConnection.repository.deleteRow(tableName, columnsAndData)
        case (_, false) =>
          print("C")
          dbConnection.repository.insertRow(values, dataRows)
      }
    }
  }

}

case class FailedImport(tableName: String, columnName: String, value: String)
  extends RuntimeException(s"a row with $columnName=$value already exists in table $tableName")
