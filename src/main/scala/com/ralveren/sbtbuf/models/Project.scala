/*
 * wraps a project string; decoding fails on any non-string JSON value
 */
package com.ralveren.sbtbuf.models
import io.circe.Decoder

final case class Project(value: String) extends AnyVal

object Project {
  implicit val decoder: Decoder[Project] = _.as[String].map(Project.apply)
}
