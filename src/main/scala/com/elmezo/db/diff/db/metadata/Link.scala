/*
 * Holds two strings, a from and a to value, as one immutable case-class pair.
 */
package com.elmezo.db.diff.db.metadata

case class Link(
    from: String,
    to: String
)
