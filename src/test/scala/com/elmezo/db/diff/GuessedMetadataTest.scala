/*
 * Checks the links GuessedMetadata derives from the freshly reset pg database: real foreign keys,
 * names ending in _id, and _id/_type pairs, each with its reverse. It also checks how the guessing
 * switch, skipped tables and skipped links remove them.
 */
package com.elmezo.db.diff

import com.elmezo.db.diff.Databases._
import com.elmezo.db.diff.db.DbConnection
import com.elmezo.db.diff.db.metadata.{GuessedMetadata, Link}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

class GuessedMetadataTest {

  @BeforeEach
  def fill(): Unit = reset(pg)

  /** The links as "from[type filter] -> to", reversed ones marked with "<-" */
  private def links(skippedTables: Set[String] = Set.empty, skippedLinks: Set[Link] = Set.empty, guess: Boolean = true) =
    // Renders a link such as notes.notable_id[BlogPost] -> blog_posts.id. The brackets join the
    // type filter values and stay empty for plain links.
    GuessedMetadata(new DbConnection(pg, "dbdiff", "links").metadata, skippedTables, skippedLinks, guess).links.map { link =>
      s"${link.from}${link.from.filters.flatMap(_.values).mkString("[", "", "]")} ${if (link.reversed) "<-" else "->"} ${link.to}"
    }.toSet

  private val real = Set(
    "books.author_id[] -> authors.id",
    "authors.id[] <- books.author_id",
    "editions.book_id[] -> books.id",
    "books.id[] <- editions.book_id"
  )

  @Test
  def namedAndPolymorphicLinksAreGuessedBesideTheRealKeys(): Unit =
    // publisher_id has no key and no publisher_type, so publisher plus s finds publishers.
    // notable_type stops any named link to notables. BlogPost becomes blog_post, then blog_posts.
    // The reverses carry no filter.
    assertEquals(
      real ++ Set(
        "editions.publisher_id[] -> publishers.id",
        "publishers.id[] <- editions.publisher_id",
        // notable_type stands beside notable_id: no named link to notables, and Ghost names no table
        "notes.notable_id[BlogPost] -> blog_posts.id",
        "blog_posts.id[] <- notes.notable_id",
        "notes.notable_id[Publisher] -> publishers.id",
        "publishers.id[] <- notes.notable_id"
      ),
      links()
    )

  @Test
  def theSwitchSkippedTablesAndSkippedLinksLeaveLinksOut(): Unit = {
    assertEquals(real, links(guess = false))
    assertFalse(links(skippedTables = Set("publishers")).exists(_.contains("publishers")))
    // Skipped links are compared after reversing, so the reverse, starting at authors.id, stays.
    val withoutOne = links(skippedLinks = Set(Link("books.author_id", "authors.id")))
    assertFalse(withoutOne("books.author_id[] -> authors.id"))
    assertTrue(withoutOne("authors.id[] <- books.author_id"))
  }
}
