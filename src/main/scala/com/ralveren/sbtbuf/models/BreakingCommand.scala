package com.ralveren.sbtbuf.models

/**
 * The field name is spelled agaisnt, so callers and pattern matches must use that exact name.
 */
case class BreakingCommand(agaisnt: AgainstBreaking)
