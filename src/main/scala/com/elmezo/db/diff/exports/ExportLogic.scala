/*
 * Exports the rows of one starting table and, when the table's config sets followKeys, also pulls
 * in related rows by following table links, then applies configured column replacements. The links
 * are computed once per ExportLogic. readTableRecursively then drives a loop: each batch of newly
 * found rows is passed to followLinks, which queries every linked table through followLink for key
 * values not yet fetched. A set of ExploredData triples (table, key column, value) is carried
 * through the loop so no key value is queried twice and link cycles end.
 */
package com.elmezo.db.diff
package exports
import db._

import db.metadata._
import org.slf4j.LoggerFactory

final case class ExportLogic(dbConnection: DbConnection, exportConfig: ExportConfig) {
  /**
   * Computed once and shared by every ExportLogicForTable created inside this instance.
   */
  val links: Seq[TableLink] =
    GuessedMetadata(
      dbConnection.metadata,
      exportConfig.connection.skippedTables,
      exportConfig.skippedLinks,
      exportConfig.guessMissingForeignKeys
    ).links

  case class ExportLogicForTable(tableName: String) {

    val tableConfig = exportConfig.tableConfig(tableName)
    val tableMetaData = dbConnection.metadata.allTables(tableName)
    val logger = LoggerFactory.getLogger(getClass)

    def readTableRecursively(): Seq[DataRows] = {
      // Follows the links table by table, accumulating the rows found and the keys already explored
      @scala.annotation.tailrec
      def readRec(
          newRows: List[DataRows],
          acc: Seq[DataRows],
          explored: Set[ExploredData] = Set.empty
      ): Seq[DataRows] = {
        newRows match {
          case Nil => acc
          case nextTable :: remaining if nextTable.size == 0 =>
            logger.debug(s"skipping empty ${nextTable.tableName}")
            readRec(remaining, acc, explored)
          case nextTable :: remaining =>
            logger.info(s"exploring ${nextTable.tableName} (${nextTable.data.size} rows), with ${remaining
              .map(_.tableName)} next")
            // Each batch is handled from its own table's point of view; unzip splits the per-link
            // results into the rows found and the key values queried.
            val (nextRows, newExplored) = ExportLogicForTable(nextTable.tableName).followLinks(explored)(nextTable).unzip

            // New rows go ahead of the remaining queue. The loop ends once every link only hits
            // explored values, because followLink then returns rows that the size check above
            // skips.
            readRec(DataRows.aggregate(nextRows ++ remaining), DataRows.aggregate(acc ++ nextRows), explored ++ newExplored.flatten)
        }
      }

      val all =
        if (exportConfig.tableConfig(tableName).exists(_.followKeys)) {
          // The starting rows' primary key values are marked explored first, so links that lead
          // back here do not fetch them again.
          readRec(List(tableContent), List(tableContent), explored.toSet)
        } else {
          List(tableContent)
        }
      all.foreach { rows =>
        logger.info(
          s"${rows.data.size} rows from ${rows.tableName} (links from ${rows.parentTables.mkString(",")})"
        )
      }
      all.map(replaceForAnonymity)
    }

    lazy val explored: Seq[ExploredData] =
      // Only the first column matching a primary key name (ignoring case) is used. With no match,
      // nothing is pre-marked as explored.
      tableMetaData.columns
        .find(c => tableMetaData.primaryKeyColumns.exists(_.toLowerCase == c.name.toLowerCase()))
        .fold(Vector.empty[ExploredData]) { i =>
          tableContent.map(i.name).flatten.map(v => ExploredData(tableName, i.name, v))
        }

    lazy val tableContent: DataRows = {
      // The id filter applies only if idColumnName is set, idValues is non-empty and that column
      // survives the skip lists; otherwise the whole table is selected.
      val maybeFilterOnIds = for {
        tc <- exportConfig.tableConfig(tableName)
        id <- tc.idColumnName if tc.idValues.nonEmpty
        column <- columns.find(_.name.toLowerCase() == id.toLowerCase())
      } yield {
        (column, tc.idValues)
      }
      val columnFilter =
        maybeFilterOnIds.map { case (cd, values) => ColumnFilter(cd, values) }.toList

      dbConnection.repository.select(
        columns.map(_.name),
        TableFilter(tableName, null, columnFilter),
        tableConfig,
        tableMetaData
      )
    }

    private def followLinks(explored: Set[ExploredData])(dataRows: DataRows): Seq[(DataRows, Set[ExploredData])] =
      if (dataRows.isEmpty) {
        Nil
      } else {
        links.collect {
          // The relevant extractor matches only links whose source side applies to these rows and
          // binds the rows to follow.
          case link @ TableLink(from @ dataRows.relevant(rows), to, _) =>
            logger.info(s"follow link $from -> $to")
            ExportLogicForTable(to.table).followLink(rows, link, explored)
        }
      }

    private def followLink(originals: DataRows, link: TableLink, explored: Set[ExploredData]): (DataRows, Set[ExploredData]) = {
      val column = columns.find(_.name == link.to.idColumn).getOrElse {
        throw new RuntimeException(s"Unknown column ${link.from.idColumn} in $tableName")
      }
      // Duplicates and the literal string "null" are dropped. For example, values 1, 1, null, 2
      // with 2 already explored leave only 1 to query.
      val askedValues = originals.map(link.from.idColumn).flatten.distinct.filter(_ != "null")
      val neededValues = askedValues.filter(v => !explored(ExploredData(tableName, column.name, v)))
      val found = if (neededValues.nonEmpty) {
        dbConnection.repository
          .select(columns.map(_.name), link.to.withValues(column, neededValues), tableConfig, tableMetaData)
          .copy(parentTables = List(originals.tableName))
      } else {
        DataRows(tableName)
      }
      logger.info(
        s"${found.data.size} rows in $tableName where ${column.name} in (${neededValues.take(10).mkString(",")})"
      )

      (found, neededValues.toSet.map { v: String =>
        ExploredData(tableName, column.name, v)
      })
    }

    private def columns: Seq[ColumnDescription] =
      (exportConfig.tableConfig(tableName) match {
        case Some(tc) if tc.skipped.nonEmpty =>
          tableMetaData.columns.filterNot(c => tc.skipped(c.name))
        case _ =>
          tableMetaData.columns
      }).filterNot(c => exportConfig.skippedColumns(c.name))

  }

  private def replaceForAnonymity(rows: DataRows) =
    exportConfig
      .tableConfig(rows.tableName)
      .fold(Seq.empty[(String, String)])(
        _.columns.collect {
          case ColumnConfig(name, Some(replaceBy), _) =>
            name -> replaceBy
        }
      )
      .foldLeft(rows) {
        case (rows, (columnName, replaceBy)) =>
          rows.replace(columnName, replaceBy)
      }

}

case class KeyToFollow(table: String, idInTable: String, fromId: String)
case class ExploredData(table: String, key: String, value: String)
