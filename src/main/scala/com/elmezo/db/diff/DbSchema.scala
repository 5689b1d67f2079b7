/*
 * Two command-line entry points that read a database's schema for a service and environment and
 * write the result to files. DbSchema takes connection details from its arguments, while
 * DbSchemaConfig loads them through SchemaConfig(service, environment). Both build a DbConnection,
 * pass it to SchemaLogic.generateSchema, then hand the generated files to ReadWrite.writeSchema.
 */
package com.elmezo.db.diff

import com.elmezo.db.diff.db._
import com.elmezo.db.diff.files.ReadWrite
import com.elmezo.db.diff.schemas.{SchemaConfig, SchemaLogic}
import mainargs.{arg, main, ParserForMethods, TokensReader}

object DbSchema {

  implicit val dbEngineReader: TokensReader[DbEngine] = new TokensReader.Simple[DbEngine] {

    def shortName = "DB Engine"

    // Matches the engine whose class name starts with the given token, case ignored
    def read(strings: Seq[String]) = {
      val first = strings.head
      supportedDbEngines
        .collectFirst {
          // Simple class names of Scala objects end in "$", so "postgres" matches "PostgreSql$" as
          // a prefix.
          case dbType if dbType.getClass.getSimpleName.toLowerCase.startsWith(first.toLowerCase) => dbType
        }
        .toRight(
          s"Invalid DbEngine $strings, valid values are ${supportedDbEngines.map(_.getClass.getSimpleName).mkString(",")}"
        )
    }
  }

  /**
   * The order matters because collectFirst returns the first engine whose name starts with the
   * token, so a prefix shared by several engines picks the earliest one.
   */
  val supportedDbEngines: Seq[DbEngine] = Seq(SqliteSql, MySql, PostgreSql, H2Sql)

  @main
  def run(
      @arg(short = 's', doc = "Service name") service: String,
      @arg(short = 'u', doc = "jdbc URL such as jdbc:postgresql://localhost:24441/parcel_testing") url: String,
      @arg(short = 'l', doc = "Option DB login, defaults to service_env like parcel_testing") login: Option[String],
      @arg(short = 'p', doc = "DB password") password: String,
      @arg(short = 'g', doc = "DB Engine such as postgres, MySQL (case ignored)") engine: DbEngine,
      @arg(short = 'e', doc = "environment : testing, staging, production") environment: String
  ): Unit = {
    // Without a login, the user is built from service and environment, e.g. service "parcel" and
    // environment "testing" give "parcel_testing".
    val user           = login.getOrElse(s"${service}_$environment")
    val config         = ConnectionConfig(url, user, password, engine)
    val dbConnection   = new DbConnection(config, service, environment)
    val logic          = new SchemaLogic(dbConnection, SchemaConfig(config))
    val generatedFiles = logic.generateSchema
    ReadWrite.writeSchema(service, environment, generatedFiles)
  }

  def main(args: Array[String]): Unit = {
    // mainargs finds the @main run method and parses the engine argument through dbEngineReader.
    ParserForMethods(this).runOrThrow(args)
  }

}

object DbSchemaConfig {
  @main
  def run(
      @arg(short = 's', doc = "Service name, should have its entry in application.conf") service: String,
      @arg(short = 'e', doc = "Environment, should be testing, staging or production") environment: String
  ): Unit = {
    // Here the connection settings come from the configuration entry for the service and
    // environment, not from command-line arguments.
    val schemaConfig   = SchemaConfig(service, environment)
    val dbConnection   = new DbConnection(schemaConfig.connection, service, environment)
    val logic          = new SchemaLogic(dbConnection, schemaConfig)
    val generatedFiles = logic.generateSchema
    ReadWrite.writeSchema(service, environment, generatedFiles)
  }

  def main(args: Array[String]): Unit = {
    ParserForMethods(this).runOrThrow(args)
  }

}
