/*
 * Shared JDBC helpers for the query traits: each statement runs on a fresh connection from the
 * factory, and Using closes both even when the body throws. SQL is built with ? placeholders and
 * quoted names, and setValues binds string values in that same order.
 */
package com.elmezo.db.diff.db

import java.sql.{Connection, PreparedStatement, Types}

import com.elmezo.db.diff.db.metadata.ColumnDescription
import com.elmezo.db.diff.exports.ColumnFilter

import scala.util.Using

trait RepositoryCommon {
  def connection: () => Connection
  def config: ConnectionConfig

  /**
   * Nineteen characters, a date and time to whole seconds; longer timestamp values are cut to this
   * length.
   */
  private val DATE_FIELD_LENGTH = "2015-03-19 17:21:26".length

  def executeQuery(sqlQuery: String): Unit =
    withStatement(sqlQuery) { statement =>
      statement.executeUpdate()
    }

  def withConnection[E](f: Connection => E): E = Using.resource(connection())(f)

  def withStatement[E](sql: String)(f: PreparedStatement => E): E =
    withConnection { c =>
      Using.resource(c.prepareStatement(sql))(f)
    }

  def whereStatement(
      where: Vector[(ColumnDescription, String)]
  ): String =
    // Only the column names are used here; their values are bound later in this order, e.g. two
    // columns give a = ? AND b = ? with each name quoted.
    where.map { case (description, _) => s"${escape(description.name)} = ?" }.mkString(" AND ")

  def setValues(
      preparedStatement: PreparedStatement,
      columns: Seq[ColumnDescription],
      values: Seq[String]
  ): Unit =
    (for {
      // values must hold at least as many entries as columns; extra values are ignored.
      i     <- columns.indices
      value = values(i)
    } yield (i, value)).foreach {
      case (i, value) =>
        // Any casing of the text null binds SQL NULL.
        if (value.toLowerCase == "null") {
          preparedStatement.setNull(i + 1, Types.NULL)
        } else {
          setValue(value, i, columns(i), preparedStatement)
        }
    }

  private def setValue(
      value: String,
      i: Int,
      columnDescription: ColumnDescription,
      preparedStatement: PreparedStatement
  ) = {
    val columnType = columnDescription.jdbcType

    if (columnDescription.isArray) {
      // drop the enclosing delimiters of the array literal
      val elements = value.tail.init
      val array = if (elements.isBlank()) {
        Array[Object]()
      } else {
        elements.split(",")
      }
      val sqlArray =
        preparedStatement.getConnection
          .createArrayOf(columnDescription.typeName.tail, array.asInstanceOf[Array[Object]])
      preparedStatement.setArray(i + 1, sqlArray)
    } else if (columnDescription.isTimestamp) {
      // e.g. 2015-03-19T17:21:26.123 binds as 2015-03-19 17:21:26.
      preparedStatement.setObject(
        i + 1,
        value.take(DATE_FIELD_LENGTH).replace("T", " "),
        columnType
      )
    } else if (columnDescription.isPgEnum) {
      preparedStatement.setObject(
        i + 1,
        value,
        Types.OTHER
      )
    } else {
      preparedStatement.setObject(
        i + 1,
        value,
        columnType
      )
    }
  }

  def whereInClause(
      filters: List[ColumnFilter]
  ): String = filters match {
    case Nil => ""
    case filters =>
      "WHERE " + filters
        .map { case ColumnFilter(col, values) =>
          s"${escape(col.name)} in ( ${Seq.fill(values.size)("?").mkString(", ")} )"
        }
        .mkString(" AND ")
  }
  def escape(name: String): String = s"${config.engine.escapeQuote}$name${config.engine.escapeQuote}"

}
