/*
 * Checks that findProtoFiles returns only .proto files under the root, skips the excluded folders,
 * and sorts the result by path.
 */
package com.ralveren.sbtbuf.platform

import java.nio.file.Files

import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

class FileHasherTest {
  private val folder = new TemporaryFolder
  @Rule def tmp: TemporaryFolder = folder

  /**
   * b/z.proto is written before a/y.proto but comes after it. notes.txt and the excluded
   * gen/x.proto are left out.
   */
  @Test def findProtoFilesSkipsExcludedFoldersAndSorts(): Unit = {
    val root = folder.getRoot.toPath
    for (name <- List("b/z.proto", "a/y.proto", "a/notes.txt", "gen/x.proto")) {
      Files.createDirectories(root.resolve(name).getParent)
      Files.write(root.resolve(name), Array.emptyByteArray)
    }
    val found = FileHasher().findProtoFiles(root.toString, List(root.resolve("gen")))
    assertEquals(List("a/y.proto", "b/z.proto").map(root.resolve(_).toFile), found.toList)
  }
}
