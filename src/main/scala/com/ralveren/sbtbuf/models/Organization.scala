/*
 * wraps an organization string; decoding fails on any non-string JSON value
 */
package com.ralveren.sbtbuf.models
import io.circe.Decoder

final case class Organization(value: String) extends AnyVal

object Organization {
  implicit val decoder: Decoder[Organization] = _.as[String].map(Organization.apply)
}
