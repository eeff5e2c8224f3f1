/*
 * Reads a YAML file into a Buf with its version, dependency list, optional build section and
 * source file. A YAML parse error and a decoding error both come back as a failed Try.
 */
package com.ralveren.sbtbuf.models

import java.io.File
import java.nio.file.Files

import io.circe.{Decoder, HCursor}
import io.circe.yaml.parser

import scala.util.Try

final case class Buf(
  version: Version,
  deps: List[Dependency],
  build: Option[Build],
  originalFile: File
)

object Buf {

  def fromFile(originalFile: File): Try[Buf] = {
    parser.parse(new String(Files.readAllBytes(originalFile.toPath))).toTry.flatMap(_.as(decoder(originalFile)).toTry)
  }

  implicit def decoder(originalFile: File): Decoder[Buf] = (c: HCursor) => {
    for {
      version <- c.get[Version]("version")
      // A missing deps key gives an empty list and a missing build key gives None, so only version
      // is required.
      deps <- c.getOrElse[List[Dependency]]("deps")(List.empty)
      build <- c.getOrElse[Option[Build]]("build")(None)
    } yield Buf(version, deps, build, originalFile)
  }
}
