/*
 * Describes one database column by name, type name, numeric JDBC type code and owning table, with
 * predicates that classify it from that code and name. Companion factories build it from a
 * JDBCType, from a type name plus JDBCType, or from a four-string row, and a uPickle ReadWriter
 * serializes it.
 */
package com.elmezo.db.diff.db.metadata

import java.sql.{JDBCType, Types}
import upickle.default._

case class ColumnDescription(
    name: String,
    typeName: String,
    jdbcType: Int,
    tableName: String
) {
  def isArray = this.jdbcType == Types.ARRAY
  def isTimestamp = this.jdbcType == Types.TIMESTAMP
  // Postgres enums are reported as VARCHAR with their own type name
  def isPgEnum: Boolean = {
    val varcharTypeNames = List("VARCHAR", "CHARACTER VARYING")
    // Prefix match on the uppercased name, so "varchar(20)" still counts as plain varchar.
    val isVarcharType = varcharTypeNames.exists(this.typeName.toUpperCase.startsWith)
    // With code VARCHAR, type name "mood" gives true and "character varying" gives false.
    this.jdbcType == Types.VARCHAR && !isVarcharType
  }
}

object ColumnDescription {
  def apply(
      name: String,
      jdbcType: JDBCType,
      tableName: String
  ): ColumnDescription =
    new ColumnDescription(
      name,
      jdbcType.getName,
      jdbcType.getVendorTypeNumber,
      tableName
    )

  def apply(
      name: String,
      typeName: String,
      jdbcType: JDBCType,
      tableName: String
  ): ColumnDescription =
    new ColumnDescription(
      name,
      typeName,
      jdbcType.getVendorTypeNumber,
      tableName
    )

  /**
   * Row order is name, type name, code, table; fewer than four entries or a non-integer third
   * entry throws.
   */
  def apply(data: Seq[String]): ColumnDescription =
    new ColumnDescription(
      data.head,
      data(1),
      data(2).toInt,
      data(3)
    )

  implicit val readWriter: ReadWriter[ColumnDescription] = macroRW
}
