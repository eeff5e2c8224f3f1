package com.ralveren.sbtbuf.models

/**
 * The input that `buf breaking --against` compares with, such as `.git#branch=main`.
 */
final case class AgainstBreaking(value: String) extends AnyVal
