/*
 * Declares an empty package object, so the metadata package gains no shared members from it.
 */
package com.elmezo.db.diff.db

package object metadata {}
