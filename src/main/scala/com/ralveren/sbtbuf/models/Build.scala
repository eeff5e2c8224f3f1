package com.ralveren.sbtbuf.models
import io.circe.Decoder

case class Build(excludes: List[Excludes])

object Build {
  // a missing or null "excludes" field decodes to an empty list
  implicit val decoder: Decoder[Build] = c =>
    c.downField("excludes").as[Option[List[Excludes]]] match {
      // A present "excludes" field of the wrong type, such as a string, is an error and not an
      // empty list.
      case Left(value)         => Left(value)
      case Right(None)         => Right(Build(List.empty))
      case Right(Some(value))  => Right(Build(value))

    }

}
