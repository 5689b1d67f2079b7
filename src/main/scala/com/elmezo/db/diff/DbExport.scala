/*
 * Command-line entry point that exports table rows for one service from several environments. The
 * first argument is the service and the rest are environments. Because the environment list is
 * mapped strictly, every config and connection is built before any table is read. Each table's
 * rows are read recursively and each batch is written to a file.
 */
package com.elmezo.db.diff

import com.elmezo.db.diff.db._
import com.elmezo.db.diff.db.metadata._
import com.elmezo.db.diff.exports._
import com.elmezo.db.diff.files.ReadWrite

object DbExport extends App {

  /**
   * With no arguments this match throws a MatchError; a lone service argument gives an empty
   * environment list, so nothing is exported.
   */
  val (service, environments) = args.toList match {
    case service :: environments =>
      (service, environments)
  }

  // Explicitly configured tables win; otherwise every table that is not skipped by the connection
  def exportedTables(metadata: DatabaseMetadata, exportConfig: ExportConfig): Seq[String] =
    if (exportConfig.exportedTables.nonEmpty) exportConfig.exportedTables
    else metadata.allTableNames.filterNot(exportConfig.connection.skippedTables)

  environments
    .map { environment =>
      val exportConfig = ExportConfig(service, environment)
      val dbConnection = new DbConnection(exportConfig.connection, service, environment)
      (environment, exportConfig, dbConnection)
    }
    .foreach {
      case (environment, exportConfig, dbConnection) =>
        exportedTables(dbConnection.metadata, exportConfig)
          .map { table =>
            (table, new ExportLogic(dbConnection, exportConfig).ExportLogicForTable(table))
          }
          .foreach {
            case (table, logic) =>
              logic
                .readTableRecursively()
                .foreach { rows =>
                  // Each element yielded by readTableRecursively becomes one write, keyed by
                  // service and environment.
                  ReadWrite.writeFile(service, environment, rows)
                }
          }
    }
}
