/*
 * Decodes a YAML string such as "x/y/z" into a Dependency by splitting on slashes. name joins the
 * three parts back into that same form.
 */
package com.ralveren.sbtbuf.models

import io.circe.Decoder

import scala.util.{Failure, Success}

case class Dependency(root: Root, org: Organization, project: Project) {
  def name: String = s"${root.value}/${org.value}/${project.value}"
}

object Dependency {

  implicit val decoder: Decoder[Dependency] = (c: io.circe.HCursor) =>
    Decoder.decodeString.emapTry { x =>
      x.split("/") match {
        case Array(root, org, project) => Success(Dependency(Root(root), Organization(org), Project(project)))
        // split drops trailing empty strings, so "a/b/" gives two parts and fails here, while
        // "a//c" keeps an empty middle part and matches the first case.
        case parts if parts.length < 3   => Failure(new IllegalArgumentException("Splitting by / results in fewer than 3 parts"))
        case _ => Failure(new IllegalArgumentException("Splitting by / results in more than 3 parts"))
      }
    }.apply(c)
}
