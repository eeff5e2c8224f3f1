/*
 * Covers BufActions' checks on folder layout and on the working folder. Each call gets a new empty
 * base folder, with no plugins and a silent logger, and nothing ever downloads buf into it.
 */
package com.ralveren.sbtbuf.actions

import java.nio.file.{Files, Path}

import com.ralveren.sbtbuf.models.{AgainstBreaking, BaseDirectory, BreakingCommand}
import com.ralveren.sbtbuf.platform.FileHasher
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}
import sbt.util.Logger

/** The error paths, which stop before buf is run. */
class BufActionsTest {
  private val folder = new TemporaryFolder
  @Rule def tmp: TemporaryFolder = folder

  private def actions = BufActions(BaseDirectory(folder.newFolder().toPath), FileHasher(), containsPlugins = false)(Logger.Null)

  /**
   * Every named file gets the same workspace-style text, because only which configs are present
   * matters here. With no names, the folder holds neither config.
   */
  private def workspace(files: String*): Path = {
    val dir = folder.newFolder().toPath
    files.foreach(name => Files.write(dir.resolve(name), "version: v1\ndirectories: [a]".getBytes))
    dir
  }

  /**
   * When both configs are present or neither is, generate throws; the other methods report the
   * problem as exit code 1.
   */
  @Test(expected = classOf[RuntimeException]) def generateRefusesBufBesideWorkspace(): Unit =
    actions.generate(workspace("buf.yaml", "buf.work.yaml"), Nil)

  @Test(expected = classOf[RuntimeException]) def generateRefusesFolderWithNeither(): Unit =
    actions.generate(workspace(), Nil)

  @Test def generateDependenciesRefusesWorkspace(): Unit =
    assertEquals(1, actions.generateDependencies(workspace("buf.work.yaml"), includeImports = false))

  @Test def lintAndBreakingNeedAConfig(): Unit = {
    assertEquals(1, actions.lint(workspace()))
    assertEquals(1, actions.breaking(workspace(), BreakingCommand(AgainstBreaking(".git#branch=main"))))
  }

  @Test def executeBufCommandRefusesMissingFolder(): Unit =
    assertEquals(1, actions.executeBufCommand(List("lint"), Some(folder.getRoot.toPath.resolve("absent").toFile)))
}
