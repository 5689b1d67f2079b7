/*
 * Export settings for one service and environment, loaded from the application configuration,
 * naming the tables to export and the columns and links to skip.
 */
package com.elmezo.db.diff.exports

import com.elmezo.db.diff.db.ConnectionConfig
import com.elmezo.db.diff.db.metadata.Link
import pureconfig.ConfigSource
import pureconfig.generic.auto._

case class ExportConfig(
    connection: ConnectionConfig,
    tables: List[TableConfig] = List(),
    skippedColumns: Set[String] = Set.empty,
    skippedLinks: Set[Link] = Set.empty,
    guessMissingForeignKeys: Boolean = true
) {

  def exportedTables: Seq[String] = tables.map(_.tableName)

  def tableConfig(tableName: String): Option[TableConfig] =
    // Ignores case, so a configured Authors matches authors; on duplicates the first entry wins.
    tables.find(_.tableName.toLowerCase == tableName.toLowerCase)
}

object ExportConfig {

  def apply(service: String, environment: String): ExportConfig =
    // Reads from <service>.<environment>.export and throws if the settings are missing or do not
    // fit.
    ConfigSource.default.at(service).at(environment).at("export").loadOrThrow[ExportConfig]
}
