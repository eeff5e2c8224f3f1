/*
 * Models a command holding one AgainstBreaking value, with case-class equality and copy.
 */
package com.ralveren.sbtbuf.models

case class BreakingCommand(against: AgainstBreaking)
