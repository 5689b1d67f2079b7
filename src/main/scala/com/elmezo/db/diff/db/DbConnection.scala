/*
 * Opens JDBC connections from a ConnectionConfig and builds, at most once per instance, a single
 * shared connection, a repository and the database metadata that table lookups read from.
 */
package com.elmezo.db.diff.db

import java.sql.{Connection, DriverManager}

import com.elmezo.db.diff.db.metadata.{DatabaseMetadata, TableMetaData}

class DbConnection(val connectionConfig: ConnectionConfig, val service: String, val environment: String) {

  private def open(): Connection =
    DriverManager.getConnection(connectionConfig.url, connectionConfig.user, connectionConfig.password)

  /** The connection the metadata is read from, opened once */
  lazy val connection: Connection = open()

  /**
   * The repository gets a factory rather than the lazy connection, so each time it calls the
   * factory a new connection is opened.
   */
  lazy val repository: Repository = Repository(() => open(), connectionConfig)

  lazy val metadata: DatabaseMetadata = DatabaseMetadata(this)

  def tableMetadata(tableName: String): TableMetaData = metadata.allTables(tableName)
}
