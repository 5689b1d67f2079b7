/*
 * Per-table import settings, defaulting to no id columns and Create.
 */
package com.elmezo.db.diff.imports

case class TableConfig(tableName: String, idColumns: List[String] = Nil, idBehaviour: ExistingIdBehaviour = Create)
