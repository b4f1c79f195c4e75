/*
 * Pairs a command name with the numeric id that Remote sends in payloads.
 */
package net.ralvimex.scorpioplayer2027.engine

data class RemoteCommand(val id: Int, val name: String)
