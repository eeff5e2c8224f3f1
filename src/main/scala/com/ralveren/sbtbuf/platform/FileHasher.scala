/*
 * Computes SHA-256 hex digests of single files and of ordered file lists, and collects .proto
 * files under a directory in absolute-path order. A caller can fingerprint a proto source tree by
 * passing the findProtoFiles result to hashSet. apply builds an anonymous instance that holds no
 * state between calls.
 */
package com.ralveren.sbtbuf.platform

import java.io.{File, FileInputStream}
import java.nio.file.Path
import java.security.MessageDigest

import scala.annotation.tailrec

trait FileHasher {
  def calculate(file: File): String
  def hashSet(files: Seq[File]): String
  def findProtoFiles(directory: String, excludeDirs: List[Path]): Seq[File]
}

object FileHasher {
  def apply(): FileHasher = new FileHasher {
    override def calculate(file: File): String = {
      val fis = new FileInputStream(file)
      try {
        val digest = MessageDigest.getInstance("SHA-256")
        val byteBuffer = new Array[Byte](1024)

        @tailrec
        def process(bytes: Int): Unit = bytes match {
          case -1 => ()
          case bytes =>
            digest.update(byteBuffer, 0, bytes)
            process(fis.read(byteBuffer))
        }

        process(fis.read(byteBuffer))

        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        digest.digest.map("%02x".format(_)).mkString
      } finally {
        fis.close()
      }
    }

    override def hashSet(files: Seq[File]): String = {
      val digest = MessageDigest.getInstance("SHA-256")
      for (file <- files) {
        val fileHash = calculate(file)
        // Hashes each file's hex string rather than its raw contents, so a different file order
        // gives a different result; an empty list yields the digest of no input.
        digest.update(fileHash.getBytes("UTF-8"))
      }
      digest.digest.map("%02x".format(_)).mkString
    }

    override def findProtoFiles(directory: String, excludeDirs: List[Path] = List.empty): Seq[File] = {
      val dir = new File(directory)
      if (!dir.exists() || !dir.isDirectory) {
        return Seq.empty
      }

      // Recursively list all files, excluding specified directories
      def listFilesRecursively(dir: File): Seq[File] = {
        // listFiles returns null when the directory cannot be listed, and Option turns that into
        // no entries.
        val these = Option(dir.listFiles).getOrElse(Array.empty[File])
        val includedFiles = these.filter(_.isFile)
        val subDirs = these.filter(_.isDirectory)

        // Filter out excluded directories
        val filteredSubDirs = subDirs.filterNot { d =>
          excludeDirs.exists { excludePath =>
            val dirPath = d.toPath.normalize.toAbsolutePath
            val excludePathNorm = excludePath.normalize.toAbsolutePath
            // Both paths are made absolute, so relative exclusions still match; startsWith
            // compares whole name elements, so excluding a/b drops a/b/c but not a/bc.
            dirPath.startsWith(excludePathNorm)
          }
        }

        includedFiles ++ filteredSubDirs.flatMap(listFilesRecursively)
      }

      val allFiles = listFilesRecursively(dir)
      val protoFiles = allFiles.filter(f => f.isFile && f.getName.endsWith(".proto"))

      // Sorting gives hashSet an order that does not depend on the filesystem's listing order.
      protoFiles.sortBy(_.getAbsolutePath)
    }
  }
}
