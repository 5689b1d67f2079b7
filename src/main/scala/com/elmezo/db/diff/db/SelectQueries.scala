/*
 * Runs SELECT queries over the repository's connection and turns JDBC result sets into rows of
 * strings, with SQL NULL written as "null". sqlSelect streams rows lazily through a RowIterator
 * and closes its statement and connection only after the last row is read. select, counts and
 * selectTargets build parameterised queries inside withStatement and read the results eagerly. The
 * companion object turns each row into a Vector of strings and builds column descriptions from the
 * result set metadata. The trait must be mixed into a RepositoryCommon, which supplies connection,
 * config, escape and the statement helpers.
 */
package com.elmezo.db.diff.db

import java.sql.{PreparedStatement, ResultSet, ResultSetMetaData}
import com.elmezo.db.diff.db.metadata._
import com.elmezo.db.diff.db.RepositoryCommon
import com.elmezo.db.diff.exports._
import scala.util.chaining._

trait SelectQueries { repository: RepositoryCommon =>

  def sqlSelect(query: String): RowIterator = {
    val c          = connection()
    // Closing the connection on an error also closes the statement
    val (statement, resultSet) = try {
      val statement  = c.prepareStatement(query)
      // This needs to be done to ask MySQL to stream from the database
      if (config.engine == MySql) statement.setFetchSize(Int.MinValue)
      (statement, statement.executeQuery())
    } catch { case e: Throwable => c.close(); throw e }
    // Every column must exist here, because the table name passed to RowIterator is taken from
    // columns.head, which throws when the query returns no columns.
    val columns    = SelectQueries.describeColumns(resultSet.getMetaData)
    // Closes the statement and the connection once every row has been read
    val dataIterator = SelectQueries
      .iterateRows(resultSet, columns.size)
      .pipe { it =>
        // The rows are wrapped so that the end of the data closes the statement and connection.
        // Callers must read every row, or both stay open.
        Iterator.unfold(it) { it =>
          if (it.hasNext) Some((it.next(), it))
          else {
            statement.close()
            c.close()
            None
          }
        }
      }
    RowIterator(dataIterator, columns, columns.head.tableName)
  }

  def selectAll(tableName: String, condition: String): RowIterator = 
    sqlSelect(s"""SELECT * FROM $tableName
                 |WHERE $condition
                 |""".stripMargin)

  /** Fetches the rows of the table matching the table filter
    */
  def select(
      columns: Seq[String],
      tableFilter: TableFilter,
      tableConfig: Option[TableConfig],
      tableMetaData: TableMetaData
  ): DataRows = {
    val onlyFirstRow = tableConfig.exists(_.onlyFirstRow)
    // onlyFirstRow wins over maxRowsCount. With onlyFirstRow true the limit is Some(1), with
    // maxRowsCount Some(50) it is Some(50), and with no config it is None, which means no LIMIT.
    val rowsLimit    = if (onlyFirstRow) Some(1) else tableConfig.flatMap(_.maxRowsCount)
    val filter = tableConfig.fold(tableFilter)(c => tableFilter.withId(c, tableMetaData))

    rowsLimit match {
      case Some(maxRows: Int) =>
        // We want `maxRows` per `columnFilter` passed in the config
        val rows = for {
          // Each combination of filter values gets its own query and LIMIT. Two combinations with
          // maxRows 10 can therefore return up to 20 rows before aggregation.
          filter <- filter.cartesianProduct
        } yield selectRows(columns, filter, Some(maxRows))
        // When aggregation yields nothing, an empty DataRows for the filter's table is returned.
        DataRows.aggregate(rows).headOption.getOrElse(DataRows(filter.table))
      case _ => selectRows(columns, filter, None)
    }
  }

  def counts(tableName: String, where: Vector[(ColumnDescription, String)]): Int =
    withStatement(s"SELECT COUNT(*) FROM ${escape(tableName)} WHERE ${whereStatement(where)}") { countStatement =>
      setValues(countStatement, where.map(_._1), where.map(_._2))
      val rs = countStatement.executeQuery()
      // COUNT(*) always returns one row, so next() moves onto it and column 1 holds the count.
      rs.next()
      rs.getInt(1)
    }

  /**
   * DISTINCT together with IS NOT NULL returns each non-null value of the type column once.
   */
  def selectTargets(polymorphicColumnPair: PolymorphicColumnPair): Seq[String] =
    withStatement(s""" SELECT DISTINCT ${escape(polymorphicColumnPair.typeColumn.name)}
                     | FROM ${escape(polymorphicColumnPair.table)}
                     | WHERE ${escape(polymorphicColumnPair.typeColumn.name)} IS NOT NULL""".stripMargin) { statement =>
      val resultSet = statement.executeQuery()
      SelectQueries.resultSetAsRows(resultSet).map(polymorphicColumnPair.typeColumn.name).flatten
  }

  private def selectRows(columns: Seq[String], tableFilter: TableFilter, limit: Option[Int]): DataRows =
    withStatement(s""" SELECT ${columns.map(escape).mkString(", ")}
                     | FROM ${escape(tableFilter.table)}
                     | ${whereInClause(tableFilter.filters)}
                     | ${limit.fold("")(l => s"LIMIT $l")}""".stripMargin) { statement =>
      // Placeholders are bound in order: all values of the first filter, then all of the next, and
      // so on. This must match the order of the placeholders in the WHERE clause.
      filter(statement, tableFilter.filters)

      val resultSet = statement.executeQuery()
      SelectQueries.resultSetAsRows(resultSet)
    }

  /**
   * For filters a=(1,2) and b=(x), the bindings are 1→1, 2→2 and 3→x. Indices start at 1, as JDBC
   * requires, and each value uses its column's JDBC type.
   */
  private def filter(preparedStatement: PreparedStatement, filters: List[ColumnFilter]): Unit =
    for {
      ((column, value), index) <- filters
        .flatMap(f => f.values.map(v => (f.column, v)))
        .zipWithIndex
    } preparedStatement.setObject(index + 1, value, column.jdbcType)
}

object SelectQueries {
  /** Concretizes the rows in memory
    */
  def resultSetAsRows(resultSet: ResultSet, limit: Option[Int] = None): DataRows = {
    val metaData = resultSet.getMetaData
    val columns  = describeColumns(metaData)
    // When a limit is given, reading stops after that many rows.
    DataRows(columns.head.tableName, columns, readRows(resultSet, limit, metaData.getColumnCount))
  }

  private def readRows(
      resultSet: ResultSet,
      limit: Option[Int],
      columnsCount: Int
  ): Vector[Vector[String]] =
    iterateRows(resultSet, columnsCount)
      .pipe(it => limit.fold(it)(it.take))
      .toVector

  private def iterateRows(
      resultSet: ResultSet,
      columnsCount: Int
  ): Iterator[Vector[String]] =
    Iterator.unfold(resultSet) { rs =>
      // next() moves the cursor forward. When it returns false the result set is closed.
      if (rs.next()) {
        Some(Vector.tabulate(columnsCount) { c =>
          Option(rs.getObject(c + 1)).fold("null")(_.toString())
        }, rs)
      } else {
        rs.close()
        None
      }
    }

  private def describeColumns(metaData: ResultSetMetaData): Vector[ColumnDescription] =
    // JDBC metadata indices start at 1, so column c is read at c + 1.
    Vector.tabulate(metaData.getColumnCount) { c =>
        ColumnDescription(
          metaData.getColumnLabel(c + 1),
          metaData.getColumnTypeName(c + 1),
          metaData.getColumnType(c + 1),
          metaData.getTableName(c + 1)
        )
    }
}
