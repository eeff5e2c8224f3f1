package com.ralveren.sbtbuf.models

import java.nio.file.Path

import com.ralveren.sbtbuf.platform.{DetectedSystem, Windows}

/**
 * The folder where the plugin keeps buf, the protoc plugins and the generation hash.
 */
final case class BaseDirectory(value: Path) extends AnyVal {
  def toBufPath: Path = value.resolve(DetectedSystem.detect().os match {
    case Windows => "buf.exe"
    case _       => "buf"
  })

  def toProtocPluginsPath: Path = value.resolve("plugins")

  def resolve(name: String): Path = value.resolve(name)
}
