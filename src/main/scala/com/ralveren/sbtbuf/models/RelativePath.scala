/*
 * Wraps a java.nio Path that has been checked to be relative and not to begin with a ".." element,
 * and decodes one from a YAML string.
 */
package com.ralveren.sbtbuf.models

import java.nio.file.{Path, Paths}

import io.circe.Decoder
import io.circe.Decoder.Result

import scala.util.{Failure, Success, Try}

final case class RelativePath private (path: Path) extends AnyVal

object RelativePath {

  def apply(pathString: String): Try[RelativePath] = {
    // Try turns an exception from Paths.get on a malformed string into a Failure.
    Try(Paths.get(pathString)).flatMap { path =>
      // Allowed: Not absolute, doesn't start with ..
      if (!path.isAbsolute && !path.startsWith("..")) {
        Success(new RelativePath(path))
      } else {
        Failure(new IllegalArgumentException(s"Path `${path.toString}` must be relative"))
      }
    }
  }

  implicit val decoder = new Decoder[RelativePath] {
    override def apply(c: io.circe.HCursor): Result[RelativePath] = Decoder.decodeString.emapTry(RelativePath(_)).apply(c)
  }
}
