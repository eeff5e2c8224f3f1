/*
 * a plain string wrapped as a value class, with no decoder of its own
 */
package com.ralveren.sbtbuf.models

final case class Name(value: String) extends AnyVal
