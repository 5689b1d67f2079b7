/*
 * Mixes the insert, select and update query traits over one connection factory and config.
 */
package com.elmezo.db.diff.db

import java.sql.Connection

case class Repository(connection: () => Connection, config: ConnectionConfig)
    extends InsertQueries with SelectQueries with UpdateQueries with RepositoryCommon
