/*
 * wraps a root string; decoding fails on any non-string JSON value
 */
package com.ralveren.sbtbuf.models
import io.circe.Decoder

final case class Root(value: String) extends AnyVal

object Root {
  implicit val decoder: Decoder[Root] = _.as[String].map(Root.apply)
}
