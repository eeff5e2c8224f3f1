/*
 * wraps a version string kept as given, with no parsing or ordering
 */
package com.ralveren.sbtbuf.models
import io.circe.Decoder

final case class Version(value: String) extends AnyVal

object Version {
  implicit val decoder: Decoder[Version] = _.as[String].map(Version.apply)
}
