/*
 * Immutable value that ties an id column description and a type column description to one table
 * name.
 */
package com.elmezo.db.diff.db.metadata

case class PolymorphicColumnPair(
    table: String,
    idColumn: ColumnDescription,
    typeColumn: ColumnDescription
)
