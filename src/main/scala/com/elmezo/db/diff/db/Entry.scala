package com.elmezo.db.diff.db

object Entry {

  /** A row as column name -> value */
  type RowEntry = Map[String, String]
}
