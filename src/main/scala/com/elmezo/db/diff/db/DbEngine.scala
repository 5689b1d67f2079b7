package com.elmezo.db.diff.db

import pureconfig.ConfigReader
import pureconfig.generic.semiauto.deriveEnumerationReader

/**
 * The database kinds the toolkit talks to, with the quote that escapes their identifiers.
 */
sealed abstract class DbEngine(val escapeQuote: String)

case object SqliteSql  extends DbEngine("\"")
case object MySql      extends DbEngine("`")
case object PostgreSql extends DbEngine("\"")
case object H2Sql      extends DbEngine("\"")

object DbEngine {
  // Read from the settings by object name, such as engine = PostgreSql
  implicit val reader: ConfigReader[DbEngine] = deriveEnumerationReader[DbEngine](identity[String](_))
}
