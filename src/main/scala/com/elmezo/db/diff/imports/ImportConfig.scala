/*
 * Loads import settings, a database connection plus per-table settings, from the default config at
 * service, environment and "import", and finds tables by name ignoring case.
 */
package com.elmezo.db.diff.imports

import com.elmezo.db.diff.db.ConnectionConfig
import pureconfig.generic.auto._
import pureconfig.ConfigSource

case class ImportConfig(connection: ConnectionConfig, tables: List[TableConfig] = List()) {

  def tableNames: Seq[String] = tables.map(_.tableName.toLowerCase)

  /**
   * With several entries differing only in case, the first listed wins.
   */
  def tableConfig(tableName: String): Option[TableConfig] =
    tables.find(_.tableName.toLowerCase == tableName.toLowerCase)

}

object ImportConfig {

  def apply(service: String, environment: String): ImportConfig = {
    // Throws if that path is missing or malformed.
    ConfigSource.default.at(service).at(environment).at("import").loadOrThrow[ImportConfig]
  }

}
