/*
 * Runs the command-line programs and ImportLogic end to end against the test databases. It checks
 * the files written under dbdiff and the rows left in the tables. Before each test, pg is
 * refilled, copy gets empty tables, and old output is removed, so no test sees another's files.
 */
package com.elmezo.db.diff

import com.elmezo.db.diff.Databases._
import com.elmezo.db.diff.imports.FailedImport
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

class ProgramsTest {

  @BeforeEach
  def fill(): Unit = {
    reset(pg)
    reset(copy, empty = true)
    os.remove.all(os.pwd / "dbdiff")
  }

  private def schema(environment: String) = os.read(os.pwd / "dbdiff" / environment / "schema.md")

  @Test
  def dbSchemaDrawsTablesColumnsAndLinks(): Unit = {
    // a table whose stored name is not lowercase keeps its keys
    execute(pg, "CREATE TABLE \"Shelves\" (id int PRIMARY KEY, book_id int REFERENCES books (id))")
    // The connection comes from arguments rather than settings. The finally drops Shelves even if
    // the program throws, since its key to books would make the next reset's DROP of books fail.
    try DbSchema.main(Array("-s", "dbdiff", "-u", pg.url, "-l", "dbdiff", "-p", "dbdiff", "-g", "postgres", "-e", "cli"))
    finally execute(pg, "DROP TABLE \"Shelves\"")
    // Real keys are labelled with their constraint name and guessed ones with "guessed". The
    // mixed-case table is drawn as shelves, while its constraint keeps its case.
    val drawn = schema("cli")
    Seq(
      "table(authors)",
      "<u>id</u> int4",
      "title varchar",
      "books::author_id --> authors::id : books_author_id_fkey",
      "shelves::book_id --> books::id : Shelves_book_id_fkey",
      "editions::publisher_id --> publishers::id : guessed",
      "notes::notable_id --> blog_posts::id : guessed",
      "notes::notable_id --> publishers::id : guessed"
    ).foreach(line => assertTrue(drawn.contains(line), line))
  }

  @Test
  def dbSchemaConfigLeavesSkippedTablesOut(): Unit = {
    // The pg settings leave logs out of the drawing.
    DbSchemaConfig.main(Array("-s", "dbdiff", "-e", "pg"))
    val drawn = schema("pg")
    assertTrue(drawn.contains("editions::book_id --> books::id : editions_book_id_fkey"))
    assertFalse(drawn.contains("table(logs)"))
  }

  @Test
  def cachedMetadataIsReadInsteadOfTheDatabase(): Unit = {
    // The schema holds only the file's table, so the metadata came from the file rather than the
    // live tables.
    os.write(os.pwd / "dbdiff" / "cached" / "metadata.json", """{"ghosts": {"tableName": "ghosts",
      |"primaryKeyColumns": [], "foreignKeys": [], "columns": []}}""".stripMargin, createFolders = true)
    DbSchemaConfig.main(Array("-s", "dbdiff", "-e", "cached"))
    assertTrue(schema("cached").contains("table(ghosts)"))
    assertFalse(schema("cached").contains("table(authors)"))
  }

  @Test
  def dbExportFollowsRealAndGuessedLinksBothWays(): Unit = {
    // Trace: author 1 gives books 10 and 11, book 10 gives edition 1000, and that gives publisher
    // 100. Publisher 100 gives note 2, because note 1 also points at 100 but its type filter wants
    // BlogPost.
    DbExport.main(Array("dbdiff", "pg"))
    // the id filter, the anonymised column, the column left out
    assertEquals(Some(Vector(Vector("1", "Ann", "hidden"))), exported("pg", "authors"))
    assertEquals(Some(Vector("10", "11")), exported("pg", "books").map(_.map(_.head)))
    assertEquals(Some(Vector("1000")), exported("pg", "editions").map(_.map(_.head)))
    assertEquals(Some(Vector(Vector("100", "P1"))), exported("pg", "publishers"))
    // through the polymorphic link, only the note on the publisher
    assertEquals(Some(Vector("2")), exported("pg", "notes").map(_.map(_.head)))
    assertEquals(None, exported("pg", "blog_posts"))
  }

  @Test
  def dbExportWithoutGuessingFollowsOnlyRealKeys(): Unit = {
    // Without guessing, publishers and notes are reached by no link.
    DbExport.main(Array("dbdiff", "noguess"))
    assertEquals(Some(Vector("1000")), exported("noguess", "editions").map(_.map(_.head)))
    assertEquals(None, exported("noguess", "publishers"))
    assertEquals(None, exported("noguess", "notes"))
  }

  @Test
  def dbExportLimitsRowsAndSkipsColumns(): Unit = {
    // One book row remains with its title left out, and publishers is capped at one row.
    DbExport.main(Array("dbdiff", "limit"))
    assertEquals(Some(Vector(Vector("11", "1"))), exported("limit", "books"))
    assertEquals(Some(1), exported("limit", "publishers").map(_.size))
  }

  @Test
  def dbImportCreatesThenUpdatesAllButKeysThenRefusesExistingIds(): Unit = {
    DbExport.main(Array("dbdiff", "pg"))
    val files = Seq("authors", "books", "editions").map(t => s"dbdiff/pg/$t.json")
    DbImport.main(Array("dbdiff", "copy") ++ files)
    // secret was left out of the export, so it arrives as null.
    assertEquals(Vector(Vector("1", "Ann", "hidden", "null")), query(copy, "SELECT * FROM authors"))
    // editions has no import entry
    assertEquals(Vector(), query(copy, "SELECT * FROM editions"))

    // Bob must exist before author_id = 2 can be stored in books.
    execute(copy, "INSERT INTO authors VALUES (2, 'Bob', null, null)")
    execute(copy, "UPDATE books SET title = 'changed', author_id = 2 WHERE id = 10")
    DbImport.main(Array("dbdiff", "copy", files(1)))
    // The title of book 10 is restored but author_id keeps 2, since key columns are not updated.
    assertEquals(Vector(Vector("10", "2", "A1"), Vector("11", "1", "A2")), query(copy, "SELECT * FROM books ORDER BY id"))

    // Authors already holds id 1, so this import refuses it.
    assertThrows(classOf[FailedImport], () => DbImport.main(Array("dbdiff", "copy", files.head)))
  }

  @Test
  def importSkipsOrDeletesRowsWhoseIdsExist(): Unit = {
    // Copy holds ids 1 and 3, and pg holds 1 Ann and 2 Bob.
    execute(copy, "INSERT INTO authors VALUES (1, 'Old', null, null), (3, 'Cy', null, null)")
    val rows     = new db.DbConnection(pg, "dbdiff", "query").repository.sqlSelect("SELECT * FROM authors").aggregate
    def names    = query(copy, "SELECT name FROM authors ORDER BY id").flatten
    def run(behaviour: imports.ExistingIdBehaviour) = imports
      .ImportLogic(new db.DbConnection(copy, "dbdiff", "copy"), imports.ImportConfig(copy, List(imports.TableConfig("authors", List("id"), behaviour))))
      .writeTable(rows)
    // Skip keeps Old for id 1, inserts Bob for 2 and leaves Cy alone.
    run(imports.Skip)
    assertEquals(Vector("Old", "Bob", "Cy"), names)
    // Delete removes ids 1 and 2 and inserts nothing.
    run(imports.Delete)
    assertEquals(Vector("Cy"), names)
  }

  @Test
  def mariaDbExportAndDeleteAndCreateImport(): Unit = {
    reset(maria)
    DbExport.main(Array("dbdiff", "maria"))
    // Sorted because the export gives no fixed row order.
    assertEquals(Some(Vector("10", "11", "12")), exported("maria", "books").map(_.map(_.head).sorted))
    // Editions are deleted first because they reference books.
    execute(maria, "DELETE FROM editions")
    execute(maria, "DELETE FROM books WHERE id = 12")
    execute(maria, "UPDATE books SET title = 'changed' WHERE id = 10")
    DbImport.main(Array("dbdiff", "maria", "dbdiff/maria/books.json"))
    // Book 12 is recreated and book 10's title restored from the file.
    assertEquals(
      Vector(Vector("10", "1", "A1"), Vector("11", "1", "A2"), Vector("12", "2", "B1")),
      query(maria, "SELECT * FROM books ORDER BY id")
    )
  }
}
