/*
 * Command-line entry point that loads rows read from the named files into one environment of a
 * service. It keeps only records for configured tables, or all records when none are configured,
 * and passes them to ImportLogic in file order.
 */
package com.elmezo.db.diff

import com.elmezo.db.diff.db._
import com.elmezo.db.diff.files.ReadWrite
import com.elmezo.db.diff.imports._

object DbImport extends App {

  /**
   * Fewer than two arguments fail this match with a MatchError.
   */
  val (service, environment, inputFiles) = args.toList match {
    case service :: environment :: inputFiles => (service, environment, inputFiles)
  }

  val importConfig = ImportConfig(service, environment)
  val dbConnection = new DbConnection(importConfig.connection, service, environment)
  val logic = new ImportLogic(dbConnection, importConfig)

  // With no configured tables, every table is imported
  def importTable(name: String): Boolean =
    importConfig.tables.isEmpty || importConfig.tables.map(_.tableName).contains(name)

  val data =
    inputFiles
      .flatMap(fileName => ReadWrite.readFiles(fileName))
      .filter { dr =>
        importTable(dr.tableName)
      }

  data
    .foreach(logic.writeTable)
}
