package com.elmezo.db.diff.imports

import pureconfig.ConfigReader
import pureconfig.generic.semiauto.deriveEnumerationReader

/**
 * What the import does with a row whose ids already stand in the table.
 */
sealed trait ExistingIdBehaviour

case object Create          extends ExistingIdBehaviour
case object DeleteAndCreate extends ExistingIdBehaviour
case object Update          extends ExistingIdBehaviour
case object Skip            extends ExistingIdBehaviour
case object Delete          extends ExistingIdBehaviour

object ExistingIdBehaviour {
  // Read from the settings by object name, such as id-behaviour = Update
  implicit val reader: ConfigReader[ExistingIdBehaviour] = deriveEnumerationReader[ExistingIdBehaviour](identity[String](_))
}
