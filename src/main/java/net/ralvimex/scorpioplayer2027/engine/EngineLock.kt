package net.ralvimex.scorpioplayer2027.engine

/**
 * Global lock that serializes native engine calls (folder policy and
 * listing), so calls from different threads never run concurrently.
 */
object EngineLock
