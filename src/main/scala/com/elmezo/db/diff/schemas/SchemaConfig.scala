/*
 * Reads a database connection and an optional table list for one service and environment from the
 * default pureconfig source.
 */
package com.elmezo.db.diff.schemas

import com.elmezo.db.diff.db.ConnectionConfig
import pureconfig.ConfigSource
import pureconfig.generic.auto._

case class SchemaConfig(
    connection: ConnectionConfig,
    tables: Seq[String] = Seq()
)

object SchemaConfig {

  def apply(service: String, environment: String): SchemaConfig =
    // Reads the nested path service, then environment, then schema; a missing or malformed entry
    // throws here, while an absent tables key yields an empty Seq.
    ConfigSource.default
      .at(service)
      .at(environment)
      .at("schema")
      .loadOrThrow[SchemaConfig]
}
