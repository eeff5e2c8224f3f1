/*
 * wraps one "excludes" entry; decoding accepts only a JSON string
 */
package com.ralveren.sbtbuf.models
import io.circe.Decoder

final case class Excludes(value: String) extends AnyVal

object Excludes {
  implicit val decoder: Decoder[Excludes] = _.as[String].map(Excludes.apply)
}
