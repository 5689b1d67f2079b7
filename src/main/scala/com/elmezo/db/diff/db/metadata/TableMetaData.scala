/*
 * Describes one table's schema (primary key columns, foreign keys, columns) and saves or loads a
 * map of these descriptions as JSON at the working directory's service/environment/metadata.json.
 * The same upickle ReadWriter and path helpers serve both directions, so a read loads what a write
 * for that service and environment stored.
 */
package com.elmezo.db.diff.db.metadata

case class TableMetaData(
    tableName: String,
    primaryKeyColumns: Seq[String],
    foreignKeys: Seq[ForeignKey],
    columns: Seq[ColumnDescription]
) { self =>
  /**
   * Compares lowercased names, so "ID" finds "id"; the first match wins.
   */
  def column(name: String): Option[ColumnDescription] =
    self.columns.find(_.name.toLowerCase == name.toLowerCase)
}

object TableMetaData {
  val logger = org.slf4j.LoggerFactory.getLogger(this.getClass)

  implicit val readWriter: upickle.default.ReadWriter[TableMetaData] = upickle.default.macroRW

  def metadataFolder(service: String, environment: String) =
    os.pwd / service / environment

  def metadataFile(service: String, environment: String) =
    metadataFolder(service, environment) / "metadata.json"

  def readMetaData(
      service: String,
      environment: String
  ): Option[Map[String, TableMetaData]] = {
    val file = metadataFile(service, environment)
    // A missing file and bad JSON both land in Failure, giving None with a warning instead of an
    // exception.
    scala.util.Try {
      val content = os.read(file)
      upickle.default.read[Map[String, TableMetaData]](content)
    } match {
      case scala.util.Failure(exception) =>
        logger.warn(s"Could not read metadata from $file ($exception)")
        None
      case scala.util.Success(value) =>
        logger.info(s"metadata read from $file")
        Some(value)
    }
  }

  def writeMetaData(
      service: String,
      environment: String,
      data: Map[String, TableMetaData]
  ): Unit = {
    // Creates any missing folders first; write.over then replaces an earlier file.
    os.makeDir.all(metadataFolder(service, environment))
    val file = metadataFile(service, environment)
    os.write.over(file, upickle.default.write(data, indent = 2))
    logger.info(s"metadata written into $file")
  }

}
