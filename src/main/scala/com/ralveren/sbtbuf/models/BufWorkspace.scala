/*
 * Loads a workspace description from a YAML file by parsing it to JSON and decoding it, through
 * the companion's implicit decoder, into a version and a list of relative directories.
 */
package com.ralveren.sbtbuf.models

import java.io.File
import java.nio.file.Files

import io.circe.{Decoder, HCursor}
import io.circe.yaml.parser.parse

import scala.util.Try

final case class BufWorkspace(version: Version, directories: List[RelativePath])

object BufWorkspace {
  implicit val decoder: Decoder[BufWorkspace] = (c: HCursor) =>
    for {
      version     <- c.get[Version]("version")
      directories <- c.get[List[RelativePath]]("directories")
    } yield BufWorkspace(version, directories)

  /**
   * Parse and decode errors come back as a Failure; the bytes become text in the platform default
   * charset.
   */
  def fromFile(file: File): Try[BufWorkspace] = parse(new String(Files.readAllBytes(file.toPath))).toTry.flatMap { json =>
    json.as[BufWorkspace].toTry
  }
}
