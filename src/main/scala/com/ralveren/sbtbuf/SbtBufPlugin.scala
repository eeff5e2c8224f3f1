/*
 * Adds buf to every sbt project: it defines the settings with their defaults, one input task that
 * runs any buf command, and four tasks. Each task first evaluates `actions`. That downloads buf
 * and each protoc plugin into target/buf when they are missing, then builds a BufActions. The task
 * then calls one BufActions method and turns a nonzero exit code into a build failure. A file that
 * already exists is never fetched again, so changing bufLocation or a plugin location has no
 * effect until that file is removed.
 */
package com.ralveren.sbtbuf

import java.net.URI
import java.nio.file.{Files, Path}

import com.ralveren.sbtbuf.actions.BufActions
import com.ralveren.sbtbuf.models.{AgainstBreaking, BaseDirectory, BreakingCommand, ExternalGeneration}
import com.ralveren.sbtbuf.platform.{DetectedSystem, FileHasher, Linux, MacOs, ProtocPlugin, Windows}
import sbt.Keys._
import sbt._
import sbt.complete.DefaultParsers.spaceDelimited
import sbt.util.Logger

object SbtBufPlugin extends AutoPlugin {
  /**
   * allRequirements turns the plugin on for each project whose requirements are met, without an
   * enablePlugins call.
   */
  override def trigger = allRequirements

  object autoImport {
    val bufLocation            = settingKey[URI]("Where buf is fetched from")
    val bufProtocPlugins       = settingKey[Seq[ProtocPlugin]]("Protoc plugins put on buf's search path")
    val bufWorkspaceDirectory  = settingKey[File]("Folder that holds buf.yaml or buf.work.yaml, and buf.gen.yaml")
    val bufExternalGenerations = settingKey[List[ExternalGeneration]]("Other inputs that bufGenerate generates for")
    val bufIncludeImports      = settingKey[Boolean]("Whether bufGenerateDependencies passes --include-imports")
    val bufBreakingAgainst     = settingKey[AgainstBreaking]("What bufBreaking compares with")

    val buf                     = inputKey[Unit]("Runs buf with the given arguments in bufWorkspaceDirectory")
    val bufGenerate             = taskKey[Unit]("Generates code for the module or workspace")
    val bufGenerateDependencies = taskKey[Unit]("Generates code for the dependencies of buf.yaml")
    val bufLint                 = taskKey[Unit]("Lints the module or workspace")
    val bufBreaking             = taskKey[Unit]("Checks for breaking changes against bufBreakingAgainst")
  }
  import autoImport._

  /**
   * Maps the detected OS to the spelling buf's release file names use and adds .exe on Windows.
   * For example, Linux on amd64 gives buf-Linux-x86_64 and a Mac on arm64 gives buf-Darwin-arm64.
   * The match needs no default case because OperatingSystem is sealed.
   */
  private def defaultBufLocation: URI = {
    val system = DetectedSystem.detect()
    val (os, suffix) = system.os match {
      case Windows => ("Windows", ".exe")
      case Linux   => ("Linux", "")
      case MacOs   => ("Darwin", "")
    }
    URI.create(s"https://github.com/bufbuild/buf/releases/download/v1.47.2/buf-$os-${system.arch}$suffix")
  }

  /** Fetches buf and the protoc plugins into baseDir where they are absent, and joins the actions to them. */
  def bufActions(baseDir: BaseDirectory, bufLocation: URI, plugins: Seq[ProtocPlugin], logger: Logger): BufActions = {
    fetch(bufLocation, baseDir.toBufPath)
    // Each plugin is stored under the plugins folder by its name. If two plugins share a name, the
    // second is skipped because its file already exists.
    plugins.foreach(plugin => fetch(plugin.location, baseDir.toProtocPluginsPath.resolve(plugin.name)))
    BufActions(baseDir, FileHasher(), containsPlugins = plugins.nonEmpty)(logger)
  }

  /**
   * The stream is closed in the finally block even when the copy throws. The executable bit is
   * needed because buf and the plugins are launched as programs.
   */
  private def fetch(location: URI, target: Path): Unit =
    if (!Files.exists(target)) {
      Files.createDirectories(target.getParent)
      val in = location.toURL.openStream()
      try Files.copy(in, target)
      finally in.close()
      target.toFile.setExecutable(true)
    }

  /**
   * Runs on every task evaluation, but stays cheap once the files exist because fetch skips them.
   * The tools live under target/buf, so a clean makes the next run download them again.
   */
  private def actions = Def.task {
    bufActions(BaseDirectory((target.value / "buf").toPath), bufLocation.value, bufProtocPlugins.value, streams.value.log)
  }

  /**
   * Only exit code 0 passes. With code 100, bufLint fails with "bufLint failed: buf exited with
   * code 100". MessageOnlyException makes sbt print just that message, with no stack trace.
   */
  private def succeed(task: String, exitCode: Int): Unit =
    if (exitCode != 0) throw new MessageOnlyException(s"$task failed: buf exited with code $exitCode")

  override lazy val projectSettings: Seq[Setting[_]] = Seq(
    bufLocation            := defaultBufLocation,
    bufProtocPlugins       := Seq.empty,
    bufWorkspaceDirectory  := baseDirectory.value,
    bufExternalGenerations := List.empty,
    bufIncludeImports      := false,
    bufBreakingAgainst     := AgainstBreaking(".git#branch=main"),
    buf := {
      // The typed arguments are split on whitespace, so `buf build -o image.binpb` passes
      // List("build", "-o", "image.binpb").
      val args = spaceDelimited("<args>").parsed
      succeed("buf", actions.value.executeBufCommand(args, Some(bufWorkspaceDirectory.value)))
    },
    bufGenerate := succeed(
      "bufGenerate",
      actions.value.generate(bufWorkspaceDirectory.value.toPath, bufExternalGenerations.value)
    ),
    bufGenerateDependencies := succeed(
      "bufGenerateDependencies",
      actions.value.generateDependencies(bufWorkspaceDirectory.value.toPath, bufIncludeImports.value)
    ),
    bufLint := succeed("bufLint", actions.value.lint(bufWorkspaceDirectory.value.toPath)),
    bufBreaking := succeed(
      "bufBreaking",
      actions.value.breaking(bufWorkspaceDirectory.value.toPath, BreakingCommand(bufBreakingAgainst.value))
    )
  )
}
