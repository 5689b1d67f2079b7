/*
 * Settings for reaching one database, with tables to skip and a cached-metadata switch.
 */
package com.elmezo.db.diff.db

case class ConnectionConfig(
    url: String,
    user: String,
    password: String,
    engine: DbEngine,
    skippedTables: Set[String] = Set.empty,
    useCachedMetadata: Boolean = false
)
