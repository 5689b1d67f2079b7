/*
 * Inserts one row through a parameterised statement, with table and column names escaped and one ?
 * per column, so two columns give VALUES (?, ?).
 */
package com.elmezo.db.diff.db

trait InsertQueries { repository: RepositoryCommon =>

  def insertRow(values: Vector[String], dataRows: DataRows): Unit =
    withStatement(s"""INSERT INTO ${escape(dataRows.tableName)}
                     | (${dataRows.columns.map(c => escape(c.name)).mkString(", ")})
                     | VALUES (${Seq.fill(dataRows.columns.size)("?").mkString(", ")})""".stripMargin) { statement =>
      setValues(statement, dataRows.columns, values)
      statement.executeUpdate()
    }
}
