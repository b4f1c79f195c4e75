/*
 * Pairs a listing entry with its display name, kind name and size.
 */
package net.ralvimex.scorpioplayer2027.ui

import net.ralvimex.scorpioplayer2027.engine.ListingEntry

internal data class BrowseRow(val name: String, val entry: ListingEntry, val kindName: String, val size: Long)
