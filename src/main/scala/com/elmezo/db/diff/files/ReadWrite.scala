package com.elmezo.db.diff.files

import com.elmezo.db.diff.db.DataRows
import com.elmezo.db.diff.db.metadata.TableMetaData
import org.slf4j.LoggerFactory

object ReadWrite {
  private val logger = LoggerFactory.getLogger(getClass)

  /** Writes the rows into <service>/<environment>/<table>.json */
  def writeFile(service: String, environment: String, rows: DataRows): Unit =
    write(service, environment, s"${rows.tableName}.json", rows.toJson)

  /** Reads back a file written by writeFile */
  def readFiles(fileName: String): Seq[DataRows] = {
    // undo the line breaks and tabs that DataRows.toJson puts before \n and \t
    val json = os
      .read(os.Path(fileName, os.pwd))
      .replace("\t\\t", "\\t")
      .replace("\n\\n", "\\n")
    List(upickle.default.read[DataRows](json))
  }

  def writeSchema(service: String, environment: String, schema: String): Unit =
    write(service, environment, "schema.md", schema)

  private def write(service: String, environment: String, fileName: String, content: String): Unit = {
    val folder = TableMetaData.metadataFolder(service, environment)
    os.makeDir.all(folder)
    os.write.over(folder / fileName, content)
    logger.info(s"written ${folder / fileName}")
  }
}
