/*
 * Runs every job end to end against real binaries. Each test writes modules or workspaces into a
 * fresh temporary folder, calls one action, and checks the exit code and which generated Java
 * files exist. The binaries are copied through file URIs into the tools folder, with protoc
 * registered as a plugin named protoc.
 */
package com.ralveren.sbtbuf

import java.io.File
import java.nio.file.{Files, Path}

import com.ralveren.sbtbuf.actions.BufActions
import com.ralveren.sbtbuf.models.{AgainstBreaking, BaseDirectory, BreakingCommand, ExternalGeneration}
import com.ralveren.sbtbuf.platform.ProtocPlugin
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}
import sbt.util.Logger

/** Each job through SbtBufPlugin.bufActions, with the buf and protoc that BUF_BINARY and PROTOC_BINARY name. */
class SbtBufPluginTest {
  private val folder = new TemporaryFolder
  @Rule def tmp: TemporaryFolder = folder

  /**
   * Lazy, so the copy happens inside a test, after the TemporaryFolder rule has created the root;
   * getRoot fails before that.
   */
  private lazy val actions: BufActions = SbtBufPlugin.bufActions(
    BaseDirectory(folder.getRoot.toPath.resolve("tools")),
    new File(sys.env("BUF_BINARY")).toURI,
    Seq(ProtocPlugin("protoc", new File(sys.env("PROTOC_BINARY")).toURI)),
    Logger.Null
  )

  /**
   * The assertions expect files under gen/ because of "out: gen" here.
   */
  private val template = "version: v1\nplugins:\n  - plugin: java\n    out: gen\n"

  /**
   * proto("units") declares package acme.units.v1 with one message, Item, holding one string field
   * unless other fields are given.
   */
  private def proto(pkg: String, fields: String = "string name = 1;") =
    s"""syntax = "proto3";\n\npackage acme.$pkg.v1;\n\nmessage Item {\n  $fields\n}\n"""

  private val units          = "acme/units/v1/units.proto" -> proto("units")
  private val unitsWithGrams = "acme/units/v1/units.proto" -> proto("units", "string name = 1;\n  int32 grams = 2;")
  private val unitsJava      = "gen/acme/units/v1/Units.java"

  /**
   * Creates parent folders for nested names and replaces any existing file. It returns dir so the
   * call can be chained.
   */
  private def write(dir: Path, files: (String, String)*): Path = {
    for ((name, text) <- files) {
      Files.createDirectories(dir.resolve(name).getParent)
      Files.write(dir.resolve(name), text.getBytes)
    }
    dir
  }

  /**
   * Puts a minimal buf.yaml in front of the files so the folder is a buf module.
   */
  private def module(name: String, files: (String, String)*): Path =
    write(folder.getRoot.toPath.resolve(name), ("buf.yaml" -> "version: v1\n") +: files: _*)

  private def exists(dir: Path, name: String) = Files.exists(dir.resolve(name))

  /**
   * After the output is deleted, the second generate still returns 0 but writes nothing, so
   * unchanged input is skipped. Adding the grams field changes the input, and generation runs
   * again.
   */
  @Test def generateSkipsUnchangedModule(): Unit = {
    val dir = module("m", "buf.gen.yaml" -> template, units)
    assertEquals(0, actions.generate(dir, Nil))
    assertTrue(exists(dir, unitsJava))

    Files.delete(dir.resolve(unitsJava))
    assertEquals(0, actions.generate(dir, Nil))
    assertFalse(exists(dir, unitsJava))

    write(dir, unitsWithGrams)
    assertEquals(0, actions.generate(dir, Nil))
    assertTrue(exists(dir, unitsJava))
  }

  /**
   * Only one of the workspace's two folders has a buf.yaml. The external input is limited to
   * c.proto, so D.java must not appear.
   */
  @Test def generateWorkspaceAndExternalInput(): Unit = {
    val dir = write(
      folder.getRoot.toPath.resolve("w"),
      "buf.work.yaml"         -> "version: v1\ndirectories: [one, two]\n",
      "buf.gen.yaml"          -> template,
      "one/buf.yaml"          -> "version: v1\n",
      "one/acme/a/v1/a.proto" -> proto("a"),
      "two/acme/b/v1/b.proto" -> proto("b"),
      "ext/acme/c/v1/c.proto" -> proto("c"),
      "ext/acme/d/v1/d.proto" -> proto("d")
    )
    val external = List(ExternalGeneration("ext", Some("ext/acme/c/v1/c.proto")))
    assertEquals(0, actions.generate(dir, external))
    for (name <- List("a/v1/A", "b/v1/B", "c/v1/C")) assertTrue(name, exists(dir, s"gen/acme/$name.java"))
    assertFalse(exists(dir, "gen/acme/d/v1/D.java"))

    // Changing only buf.gen.yaml forces a new generation into the edited folder, so the template
    // counts as input too.
    write(dir, "buf.gen.yaml" -> template.replace("out: gen", "out: edited"))
    assertEquals(0, actions.generate(dir, external))
    assertTrue(exists(dir, "edited/acme/a/v1/A.java"))
  }

  /**
   * The units module is built into an image file that the dependent module's buf.yaml lists under
   * deps. Java code is then generated for it.
   */
  @Test def generateDependenciesFromImage(): Unit = {
    val source = module("units", units)
    val dir = write(
      folder.getRoot.toPath.resolve("d"),
      "buf.yaml"     -> "version: v1\ndeps: [deps/acme/units.binpb]\n",
      "buf.gen.yaml" -> template
    )
    // The output folder is made before buf writes the image into it.
    Files.createDirectories(dir.resolve("deps/acme"))
    assertEquals(0, actions.executeBufCommand(List("build", "-o", s"$dir/deps/acme/units.binpb"), Some(source.toFile)))
    assertEquals(0, actions.generateDependencies(dir, includeImports = false))
    assertTrue(exists(dir, unitsJava))
  }

  @Test def lintFailsOnBrokenRule(): Unit = {
    assertEquals(0, actions.lint(module("clean", units)))
    // Renaming message Item to item fails buf's lint, so the exit code is nonzero.
    assertNotEquals(0, actions.lint(module("broken", units._1 -> units._2.replace("Item", "item"))))
  }

  @Test def breakingFailsOnDeletedField(): Unit = {
    val dir       = module("now", units)
    val same      = module("same", units)
    val withField = module("before", unitsWithGrams)
    assertEquals(0, actions.breaking(dir, BreakingCommand(AgainstBreaking(same.toString))))
    // The current module lacks the grams field that the compared module has, so buf reports a
    // deleted field.
    assertNotEquals(0, actions.breaking(dir, BreakingCommand(AgainstBreaking(withField.toString))))
  }

  @Test def bufBuildWritesImage(): Unit = {
    val dir = module("b", units)
    // The relative output path lands in the working folder passed as the second argument.
    assertEquals(0, actions.executeBufCommand(List("build", "-o", "image.binpb"), Some(dir.toFile)))
    assertTrue(exists(dir, "image.binpb"))
  }
}
