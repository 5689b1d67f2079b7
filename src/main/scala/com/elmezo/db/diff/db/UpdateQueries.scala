/*
 * Issues parameterised UPDATE and DELETE statements for rows matched by column/value pairs, inside
 * the repository's withStatement.
 */
package com.elmezo.db.diff.db

import java.sql.PreparedStatement
import com.elmezo.db.diff.db.metadata.ColumnDescription
import com.elmezo.db.diff.db.RepositoryCommon

trait UpdateQueries { repository: RepositoryCommon =>

  def update(
      tableName: String,
      values: Map[ColumnDescription, String],
      where: Vector[(ColumnDescription, String)]
  ): Unit =
    withStatement(s"""UPDATE ${escape(tableName)}
                     | SET ${values.keys.map(d => s"${escape(d.name)}= ?").mkString(", ")}
                     | WHERE ${whereStatement(where)}
                     | """.stripMargin) { updateStatement: PreparedStatement =>
      val (columnsName, columnsValues) = where.unzip
      // SET values come first and WHERE values after, in the same order as the placeholders. For
      // SET a=?, b=? WHERE id=? the bindings are a, b, id. Keys and values come from the same Map,
      // so each column stays paired with its value.
      setValues(
        updateStatement,
        values.keys.toList ++ columnsName,
        values.values.toList ++ columnsValues
      )

      updateStatement.executeUpdate()
    }

  def deleteRow(tableName: String, where: Vector[(ColumnDescription, String)]): Unit =
    withStatement(
      s"DELETE FROM ${escape(tableName)} WHERE ${whereStatement(where)}"
    ) { deleteStatement: PreparedStatement =>
      // Each WHERE pair is bound at index i + 1 with its column's JDBC type, one per placeholder.
      where.zipWithIndex.foreach {
        case ((column, value), i) =>
          deleteStatement.setObject(i + 1, value, column.jdbcType)
      }

      deleteStatement.executeUpdate()
    }

}
