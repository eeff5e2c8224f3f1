/*
 * Tests the YAML models for buf.yaml, buf.work.yaml and their parts. The decode helper parses YAML
 * with circe-yaml and then decodes it to A, giving an Either, while file writes a temporary file
 * that is deleted when the JVM exits.
 */
package com.ralveren.sbtbuf.models

import java.io.File
import java.nio.file.Files

import io.circe.Decoder
import io.circe.yaml.parser.parse
import org.junit.Assert._
import org.junit.Test

class DecodingTest {
  private def decode[A: Decoder](yaml: String) = parse(yaml).flatMap(_.as[A])

  private def file(yaml: String): File = {
    val path = Files.createTempFile("buf", ".yaml")
    path.toFile.deleteOnExit()
    Files.write(path, yaml.getBytes).toFile
  }

  /**
   * version is the only required key: without deps the list is Nil, and without build the value is
   * None. A file with no version fails.
   */
  @Test def bufNeedsOnlyVersion(): Unit = {
    val plain = Buf.fromFile(file("version: v1")).get
    assertEquals((Nil, None), (plain.deps, plain.build))
    val full = Buf.fromFile(file("version: v1\ndeps: [buf.build/acme/units]\nbuild:\n  excludes: [gen]")).get
    assertEquals(List("buf.build/acme/units"), full.deps.map(_.name))
    assertEquals(Some(Build(List(Excludes("gen")))), full.build)
    assertTrue(Buf.fromFile(file("deps: []")).isFailure)
  }

  /**
   * A name such as buf.build/acme/units passes. Two parts, an empty third part, or four parts all
   * fail.
   */
  @Test def dependencyNeedsExactlyThreeParts(): Unit = {
    assertTrue(decode[Dependency]("a/b").isLeft)
    assertTrue(decode[Dependency]("a/b/").isLeft)
    assertTrue(decode[Dependency]("a/b/c/d").isLeft)
  }

  /**
   * A missing excludes gives an empty list, but a single scalar in place of a list fails.
   */
  @Test def buildExcludesDefaultToEmptyButMustBeAList(): Unit = {
    assertEquals(Right(Build(Nil)), decode[Build]("{}"))
    assertTrue(decode[Build]("excludes: gen").isLeft)
  }

  @Test def relativePathRefusesAbsoluteAndParentPaths(): Unit = {
    assertTrue(RelativePath("proto/a").isSuccess)
    assertTrue(RelativePath("/proto").isFailure)
    assertTrue(RelativePath("../proto").isFailure)
  }

  /**
   * directories is required, and the decoded paths keep the order they were written in.
   */
  @Test def workspaceNeedsDirectories(): Unit = {
    val workspace = BufWorkspace.fromFile(file("version: v1\ndirectories: [a, b/c]")).get
    assertEquals(List("a", "b/c"), workspace.directories.map(_.path.toString))
    assertTrue(BufWorkspace.fromFile(file("version: v1")).isFailure)
  }
}
