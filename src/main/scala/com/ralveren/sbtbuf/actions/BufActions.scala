/*
 * Runs the buf CLI as a child process to generate code, generate dependencies, lint, and check for
 * breaking changes in a directory that holds buf.yaml or buf.work.yaml. Each operation goes
 * through executeBufCommand, which launches the buf binary found under the base directory, sends
 * its output to the sbt logger and returns its exit code. generate builds a fingerprint from the
 * config files, the proto files and the external inputs, and skips buf when the fingerprint
 * matches the hash file stored under the base directory. The fingerprint is saved only after every
 * run in that pass succeeds.
 */
package com.ralveren.sbtbuf.actions

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.ralveren.sbtbuf.models._
import com.ralveren.sbtbuf.platform.{FileHasher, Windows, DetectedSystem}
import sbt.util.Logger

import scala.sys.process.{Process, ProcessLogger}
import scala.util.{Failure, Success, Try}

/**
 * Every operation returns an exit code: 0 means success, and the implementation's own precondition
 * failures return 1.
 */
trait BufActions {
  def executeBufCommand(args: Seq[String], directory: Option[File]): Int
  def generate(workspaceDir: Path, inputs: List[ExternalGeneration]): Int
  def generateDependencies(workspaceDir: Path, includeImports: Boolean): Int
  def lint(workspaceDir: Path): Int
  def breaking(workspaceDir: Path, command: BreakingCommand): Int
}

object BufActions {
  private val bufFileName          = "buf.yaml"
  private val bufWorkspaceFileName = "buf.work.yaml"
  private val bufGenFileName       = "buf.gen.yaml"
  /**
   * Resolved against the base directory, not the workspace directory, so it holds the fingerprint
   * of the last fully successful generate.
   */
  private val hashFile             = "sbt-buf-hashing.txt"

  def apply(baseDir: BaseDirectory, fileHasher: FileHasher, containsPlugins: Boolean)(
    implicit logger: Logger
  ): BufActions = new BufActions {

    // Sends stdout lines to info and stderr lines to err, and runs buffered blocks directly.
    private val processLogger = new ProcessLogger {
      override def out(s: => String): Unit = logger.info(s)

      override def err(s: => String): Unit = logger.err(s)

      override def buffer[T](f: => T): T = f
    }

    override def executeBufCommand(args: Seq[String], directory: Option[File]): Int = {
      // A None directory passes this check, and the process then runs in the JVM's current working
      // directory.
      if (directory.forall(_.isDirectory)) {
        // Protoc plugins must be reachable through the search path of the spawned process
        val env =
          if (containsPlugins) {
            // Windows names the variable "Path". The plugin directory is appended last, so
            // existing entries take precedence: for example "/usr/bin" becomes "/usr/bin" plus the
            // separator plus the plugin path.
            val envVar = DetectedSystem.detect().os match {
              case Windows => "Path"
              case _       => "PATH"
            }
            sys.env + (envVar -> (sys.env.getOrElse(envVar, "") + File.pathSeparator + baseDir.toProtocPluginsPath.toAbsolutePath.toString))
          } else sys.env
        val execute =
          List(baseDir.toBufPath.toAbsolutePath.toString) ++ args
        // The full environment map is passed, inherited variables included, and exitValue blocks
        // until buf exits.
        val processBuilder = Process(execute, directory, env.toSeq: _*)
        processBuilder
          .run(processLogger)
          .exitValue()
      } else {
        logger.err(s"Submitted directory $directory is not a directory")
        1
      }
    }

    override def generateDependencies(workspaceDir: Path, includeImports: Boolean): Int = {
      val bufPath = workspaceDir.resolve(bufFileName)
      val isBuf   = Files.exists(bufPath)
      if (isBuf) {
        // get throws if buf.yaml cannot be parsed.
        val buf = Buf.fromFile(bufPath.toFile).get
        if (buf.deps.nonEmpty) {
          // Runs one buf generate per declared dependency, one after another, and returns the
          // highest exit code; for example, codes 0, 2 and 0 give 2. The empty flag is filtered
          // out when imports are excluded.
          buf.deps.map { dep =>
            executeBufCommand(
              List(
                "generate",
                if (includeImports) "--include-imports" else "",
                "--template",
                s"${workspaceDir.toAbsolutePath.toString}/$bufGenFileName",
                dep.name
              ).filter(_.nonEmpty),
              Some(workspaceDir.toAbsolutePath.toFile)
            )
          }.max
        } else {
          0
        }
      } else {
        // Also reached when only buf.work.yaml exists.
        logger.err("Cannot generate dependencies for a workspace file")
        1
      }

    }

    override def breaking(workspaceDir: Path, command: BreakingCommand): Int = {
      val bufPath       = workspaceDir.resolve(bufFileName)
      val workspacePath = workspaceDir.resolve(bufWorkspaceFileName)
      val bufFile =
        // buf.yaml wins over buf.work.yaml. Either way, buf runs in the file's parent, which is
        // workspaceDir itself, so "." refers to it.
        if (Files.exists(bufPath)) Some(bufPath.toFile)
        else if (Files.exists(workspacePath)) Some(workspacePath.toFile)
        else None
      bufFile match {
        case None =>
          logger.error("No buf or workspace file found in the directory")
          1
        case Some(value) =>
          executeBufCommand(List("breaking", ".", "--against", command.against.value), Some(value.getParentFile))
      }

    }

    override def lint(workspaceDir: Path): Int = {
      val bufPath       = workspaceDir.resolve(bufFileName)
      val workspacePath = workspaceDir.resolve(bufWorkspaceFileName)
      val bufFile =
        if (Files.exists(bufPath)) Some(bufPath.toFile)
        else if (Files.exists(workspacePath)) Some(workspacePath.toFile)
        else None
      bufFile match {
        case None =>
          logger.error("No buf or workspace file found in the directory")
          1
        case Some(value) =>
          executeBufCommand(List("lint"), Some(value.getParentFile))
      }
    }

    override def generate(workspaceDir: Path, inputs: List[ExternalGeneration]): Int = {
      val bufPath = workspaceDir.resolve(bufFileName)
      val isBuf   = Files.exists(bufPath)

      val bufWorkspacePath = workspaceDir.resolve(bufWorkspaceFileName)
      val isWorkspace      = Files.exists(bufWorkspacePath)

      def generateInternal(workspace: Either[Buf, BufWorkspace]): Int = {
        val path = baseDir.resolve(hashFile)
        // Both values are lazy: the file is read only after the exists and regular-file checks
        // pass, and the hash is computed once and reused when it is written.
        lazy val existing = new String(Files.readAllBytes(path), StandardCharsets.UTF_8)
        lazy val hash = generateHash(workspaceDir, workspace, inputs)
        // Skip generation when the stored hash matches the current inputs
        if (Files.exists(path) && Files.isRegularFile(path) && existing == hash) {
          logger.info("Proto files and generation hashes match, skipping generation")
          0
        } else {
          logger.info(s"Generating at directory ${workspaceDir.toAbsolutePath.toString}")
          // External inputs run before the main generation, and their failures are logged without
          // stopping it.
          val externalInputs: List[(Int, ExternalGeneration)] = inputs.map { input =>
            executeBufCommand(
              List(
                "generate",
                "--template",
                s"${workspaceDir.toAbsolutePath.toString}/$bufGenFileName",
                input.location
              ) ++ input.path.map(p => List("--path", p)).getOrElse(List.empty),
              Some(workspaceDir.toAbsolutePath.toFile)
            ) -> input
          }
          externalInputs.collect { case (code, element) if code != 0 =>
            logger.error(s"Failed to generate for `$element`")
          }
          val exitCode = executeBufCommand(
            List("generate", "--template", s"${workspaceDir.toAbsolutePath.toString}/$bufGenFileName"),
            Some(workspaceDir.toAbsolutePath.toFile)
          )
          // The hash is written only when all runs succeed, so a failed pass does not record a
          // match and is retried next time.
          if (exitCode == 0 && externalInputs.forall(_._1 == 0)) {
            Files.write(path, hash.getBytes)
          }
          // Only the main run's code is returned; external failures affect only logging and the
          // hash write.
          exitCode
        }
      }

      // Both files present, or neither, throws instead of returning a code.
      if (isBuf && isWorkspace) {
        throw new RuntimeException(
          "We are seeing both a buf file and a workspace file in the same directory, cannot proceed"
        )
      } else {
        if (isBuf || isWorkspace) {
          val workspace =
            if (isBuf) Left(Buf.fromFile(bufPath.toFile).get)
            else Right(BufWorkspace.fromFile(bufWorkspacePath.toFile).get)
          generateInternal(workspace)
        } else {
          throw new RuntimeException(
            "We are seeing neither a buf file nor a workspace file in the same directory, cannot proceed"
          )
        }
      }

    }

    // Builds a newline-separated fingerprint; any change in a config file, a proto file or the
    // input list changes the string.
    private def generateHash(
      workspaceDir: Path,
      workspace: Either[Buf, BufWorkspace],
      inputs: List[ExternalGeneration]
    ): String =
      workspace match {
        case Left(buf) =>
          // Exclude entries from the build section are resolved against the searched directory
          // before proto discovery.
          val excludeDir = buf.build
            .map(_.excludes.map(exclude => workspaceDir.resolve(exclude.value)))
            .getOrElse(List.empty)
          val protofiles =
            fileHasher.findProtoFiles(workspaceDir.normalize().toAbsolutePath.toString, excludeDir)
          logger.debug(s"Search Directory: ${workspaceDir.toAbsolutePath.toString}")
          logger.debug("Proto Files Detected")
          protofiles.map(_.getPath).foreach(logger.debug(_))
          // Any exception while locating or hashing buf.gen.yaml leaves an empty line instead of
          // failing.
          val bufGenHash = Try(buf.originalFile.toPath.getParent.resolve(bufGenFileName).toFile)
            .map(fileHasher.calculate)
            .getOrElse("")
          // Lines: hash of buf.yaml, hash of buf.gen.yaml, hash of the proto set, then one line
          // per external input.
          s"${fileHasher.calculate(buf.originalFile)}\n${bufGenHash}\n${fileHasher.hashSet(protofiles)}\n${inputs
            .map(_.toString)
            .mkString("\n")}"
        case Right(bufWorkspace) =>
          // A member with its own buf.yaml is hashed recursively with its excludes and the inputs.
          // Otherwise only its proto files are hashed, with nothing excluded.
          def hashDirectory(wp: Path): String = {
            val file = new File(wp.toFile, bufFileName)
            if (file.exists) {
              Buf.fromFile(file) match {
                case Failure(exception) =>
                  logger.error(
                    s"The Buf file found in path ${wp.toUri.toString} is not valid, bailing out"
                  )
                  // Rethrowing aborts generate, because no reliable fingerprint exists.
                  throw exception
                case Success(value) =>
                  generateHash(wp, Left(value), inputs)
              }
            } else {
              fileHasher.hashSet(
                fileHasher.findProtoFiles(wp.normalize().toAbsolutePath.toString, List.empty)
              )
            }
          }

          // Member order in the workspace file is kept, so reordering members changes the
          // fingerprint.
          val alldir = bufWorkspace.directories
            .map(rp => workspaceDir.resolve(rp.path))
            .map(hashDirectory)
            .mkString("\n")
          val bufGenHash = Try(workspaceDir.resolve(bufGenFileName).toFile).map(fileHasher.calculate).getOrElse("")
          // The workspace part comes from the parsed model's hashCode, not from the file's bytes.
          s"${bufWorkspace.hashCode()}\n${bufGenHash}\n${alldir}\n${inputs.map(_.toString).mkString("\n")}"
      }
  }
}
