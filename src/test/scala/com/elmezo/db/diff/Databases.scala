/*
 * Test helpers for the databases named in the test configuration. reset rebuilds every table and
 * optionally fills it. execute runs raw SQL. query reads rows back through the toolkit's own
 * repository. exported reads back an export file.
 */
package com.elmezo.db.diff

import java.sql.DriverManager

import scala.util.Using

import com.elmezo.db.diff.db.{ConnectionConfig, DbConnection}
import pureconfig.ConfigSource
import pureconfig.generic.auto._

/** The test databases, as the test application.conf names them, filled with a small library */
object Databases {
  /**
   * loadOrThrow makes a missing or malformed entry fail at once.
   */
  def connectionConfig(path: String): ConnectionConfig =
    ConfigSource.default.at(path).loadOrThrow[ConnectionConfig]

  /**
   * These are read on first use of the object, so a bad entry makes that first use throw.
   */
  val pg: ConnectionConfig    = connectionConfig("dbdiff.pg.connection")
  val copy: ConnectionConfig  = connectionConfig("dbdiff.copy.import.connection")
  val maria: ConnectionConfig = connectionConfig("dbdiff.maria.connection")

  /**
   * notes has notable_id and notable_type but no foreign key, and editions.publisher_id has none
   * either, so links to them can only be guessed. books and editions carry the real keys.
   */
  private val tables =
    """DROP TABLE IF EXISTS notes, notables, editions, books, authors, publishers, blog_posts, logs;
      |CREATE TABLE authors (id int PRIMARY KEY, name varchar(50), email varchar(50), secret varchar(50));
      |CREATE TABLE books (id int PRIMARY KEY, author_id int, title varchar(50), FOREIGN KEY (author_id) REFERENCES authors (id));
      |CREATE TABLE publishers (id int PRIMARY KEY, name varchar(50));
      |CREATE TABLE editions (id int PRIMARY KEY, book_id int, publisher_id int, FOREIGN KEY (book_id) REFERENCES books (id));
      |CREATE TABLE blog_posts (id int PRIMARY KEY, title varchar(50));
      |CREATE TABLE notables (id int PRIMARY KEY);
      |CREATE TABLE notes (id int PRIMARY KEY, notable_id int, notable_type varchar(50), body varchar(50));
      |CREATE TABLE logs (id int PRIMARY KEY, line varchar(50))""".stripMargin

  /**
   * Notes 1 and 2 both point at id 100, which exists in both blog_posts and publishers, so only
   * notable_type tells them apart. Ghost names no table.
   */
  private val rows =
    """INSERT INTO authors VALUES (1, 'Ann', 'ann@example.org', 's1'), (2, 'Bob', 'bob@example.org', 's2');
      |INSERT INTO books VALUES (10, 1, 'A1'), (11, 1, 'A2'), (12, 2, 'B1');
      |INSERT INTO publishers VALUES (100, 'P1'), (101, 'P2');
      |INSERT INTO editions VALUES (1000, 10, 100), (1001, 12, 101);
      |INSERT INTO blog_posts VALUES (100, 'post'), (5, 'other post');
      |INSERT INTO notes VALUES (1, 100, 'BlogPost', 'on a post'), (2, 100, 'Publisher', 'on a publisher'),
      |  (3, 5, 'BlogPost', 'other'), (4, 1, 'Ghost', 'nowhere');
      |INSERT INTO logs VALUES (1, 'skipped')""".stripMargin

  /** Creates the tables anew, with the rows unless empty is set */
  def reset(config: ConnectionConfig, empty: Boolean = false): Unit =
    (if (empty) tables else s"$tables;\n$rows").split(";\n").foreach(execute(config, _))

  /**
   * Each call opens and closes its own connection, so statements share no session or transaction.
   */
  def execute(config: ConnectionConfig, sql: String): Unit =
    Using.resource(DriverManager.getConnection(config.url, config.user, config.password))(_.createStatement().execute(sql))

  def query(config: ConnectionConfig, sql: String): Vector[Vector[String]] =
    // Values come back as strings, and SQL null shows as "null", as the import test expects.
    new DbConnection(config, "dbdiff", "query").repository.sqlSelect(sql).aggregate.data

  /** The rows of an exported file, or None when it wasn't written */
  def exported(environment: String, table: String): Option[Vector[Vector[String]]] = {
    // This is where the tests expect exports of service dbdiff to land, relative to the working
    // directory.
    val file = os.pwd / "dbdiff" / environment / s"$table.json"
    // readFiles returns a single-element list, so head is the whole table.
    Option.when(os.exists(file))(files.ReadWrite.readFiles(file.toString).head.data)
  }
}
