/*
 * Loads export and import connections and per-table settings from a service's archive config
 * section, matching table names case-insensitively.
 */
package com.elmezo.db.diff.archives

import com.elmezo.db.diff.db.ConnectionConfig
import com.elmezo.db.diff.imports.TableConfig

import pureconfig.ConfigSource
import pureconfig.generic.auto._

case class ArchiveConfig(
    exportConnection: ConnectionConfig,
    importConnection: ConnectionConfig,
    tables: List[TableConfig] = List()
) {
  def tableNames: Seq[String] = tables.map(_.tableName.toLowerCase)

  /**
   * Returns the first match, so "USERS" finds an entry named "users".
   */
  def tableConfig(tableName: String): Option[TableConfig] =
    tables.find(
      _.tableName.toLowerCase() == tableName.toLowerCase()
    )
}

object ArchiveConfig {
  def apply(service: String): ArchiveConfig =
    // Reads path <service>.archive and throws if it is missing or malformed.
    ConfigSource.default.at(service).at("archive").loadOrThrow[ArchiveConfig]
}
