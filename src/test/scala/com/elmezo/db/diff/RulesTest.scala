/*
 * Unit checks with no database: DataRows transformations, TableFilter matching and products, the
 * file round trip, and how engines and id behaviours are read from arguments and settings. Only
 * the file test writes to disk, under rules/files.
 */
package com.elmezo.db.diff

import java.sql.JDBCType

import com.elmezo.db.diff.archives.ArchiveConfig
import com.elmezo.db.diff.db._
import com.elmezo.db.diff.db.metadata.{ColumnDescription, TableMetaData}
import com.elmezo.db.diff.exports.{ColumnFilter, TableConfig, TableFilter}
import com.elmezo.db.diff.files.ReadWrite
import com.elmezo.db.diff.imports.Skip
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import pureconfig.ConfigSource

class RulesTest {
  private val id   = ColumnDescription("id", JDBCType.INTEGER, "people")
  private val name = ColumnDescription("name", JDBCType.VARCHAR, "people")
  /**
   * Two rows shared by every test: (1, ann) and (2, bob).
   */
  private val rows = DataRows("people", Vector(id, name), Vector(Vector("1", "ann"), Vector("2", "bob")))

  @Test
  def dataRowsTransformations(): Unit = {
    // The rename keeps the column's place. computeColumn appends a column computed from each row
    // by column name, so ann gives ANN.
    val renamed = rows.renameColumn("name", "first_name").computeColumn("upper", JDBCType.VARCHAR, _("first_name").toUpperCase)
    assertEquals(Vector("id", "first_name", "upper"), renamed.columnNames)
    assertEquals(Vector("ANN", "BOB"), renamed.values("upper"))

    // Steps run in order on the table renamed to users: id becomes user_id, then names are
    // capitalised.
    val migrated = rows.migrate("users", Vector(RenameColumn("id", "user_id"), TransformColumn("name", _.capitalize)))
    assertEquals(("users", Vector("user_id", "name")), (migrated.tableName, migrated.columnNames))
    assertEquals(Vector(Vector("1", "Ann"), Vector("2", "Bob")), migrated.data)

    assertEquals(Vector(Vector("ann"), Vector("bob")), rows.filterColumns("name").data)
    assertEquals(Vector(Vector("2", "bob")), rows.filter(_("name") == "bob").data)
    // Asking for an unknown column throws rather than returning a position.
    assertThrows(classOf[RuntimeException], () => rows.columnIndex("missing"))

    // column names that are not all lowercase
    val mixed = rows.copy(columns = Vector(id, name.copy(name = "Name")))
    // Every row gets the same value appended, whatever the case of existing column names.
    assertEquals(rows.data.map(_ :+ "x"), mixed.addColumn("extra", JDBCType.VARCHAR, "x").data)
    // Found by its exact mixed-case name, taking its values with it.
    val deleted = mixed.deleteColumn("Name")
    assertEquals((Vector(id), Vector(Vector("1"), Vector("2"))), (deleted.columns, deleted.data))
  }

  @Test
  def tableFiltersSelectRowsAndCombineValues(): Unit = {
    // PEOPLE matches the people rows regardless of case, and the name filter keeps only row 2.
    val filter = TableFilter("PEOPLE", "id", List(ColumnFilter(name, Seq("bob"))))
    val matched = filter match {
      case rows.relevant(found) => found.data
      case _                    => Vector()
    }
    assertEquals(Vector(Vector("2", "bob")), matched)
    // A filter value that matches no row gives no match at all.
    assertFalse(rows.relevant.unapply(filter.copy(filters = List(ColumnFilter(name, Seq("cid"))))).isDefined)

    // One TableFilter comes out per combination of values: 1 and 2 by x gives two, each listing
    // the name filter before the id filter.
    val product = TableFilter("people", "id", List(ColumnFilter(id, Seq("1", "2")), ColumnFilter(name, Seq("x"))))
    assertEquals(
      Seq(Seq(Seq("x"), Seq("1")), Seq(Seq("x"), Seq("2"))),
      product.cartesianProduct.map(_.filters.map(_.values))
    )

    val metadata = TableMetaData("people", Seq("id"), Nil, Seq(id, name))
    // The configured id column ID is found as id, and its values become the filter. With no id
    // values, no filter is added.
    val withId   = TableFilter("people", "id").withId(TableConfig("people", Some("ID"), Seq("2")), metadata)
    assertEquals(List(ColumnFilter(id, Seq("2"))), withId.filters)
    assertEquals(Nil, TableFilter("people", "id").withId(TableConfig("people", Some("id")), metadata).filters)
  }

  @Test
  def filesReadBackExactlyWhatWasWritten(): Unit = {
    // A newline, a tab and a literal backslash-n, to check that readFiles undoes exactly what
    // toJson adds.
    val tricky = rows.replace("name", "two\nlines\tand a tab, \\n kept")
    ReadWrite.writeFile("rules", "files", tricky)
    assertEquals(Seq(tricky), ReadWrite.readFiles("rules/files/people.json"))
  }

  @Test
  def settingsNameEnginesAndIdBehaviours(): Unit = {
    val reader = DbSchema.dbEngineReader.asInstanceOf[mainargs.TokensReader.Simple[DbEngine]]
    // Command-line reading accepts MY as MySql and refuses oracle with a Left.
    assertEquals(Right(MySql), reader.read(Seq("MY")))
    assertTrue(reader.read(Seq("oracle")).isLeft)
    assertEquals(("`", "\""), (MySql.escapeQuote, H2Sql.escapeQuote))

    // The archive settings for dbdiff set books to Skip.
    assertEquals(Some(Skip), ArchiveConfig("dbdiff").tableConfig("books").map(_.idBehaviour))
    // Settings need the exact object name. An unknown one gives a Left from load rather than an
    // exception.
    assertEquals(SqliteSql, ConfigSource.string("engine = SqliteSql").at("engine").loadOrThrow[DbEngine])
    assertTrue(ConfigSource.string("engine = Oracle").at("engine").load[DbEngine].isLeft)
  }
}
