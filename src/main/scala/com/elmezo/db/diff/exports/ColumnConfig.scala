/*
 * Immutable per-column setting: a name, an optional replacement string, and an export flag that
 * defaults to true when omitted.
 */
package com.elmezo.db.diff.exports

case class ColumnConfig(name: String, replaceWith: Option[String], export: Boolean = true)
