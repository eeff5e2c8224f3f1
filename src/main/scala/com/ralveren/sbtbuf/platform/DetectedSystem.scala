/*
 * Reads the JVM's os.name and os.arch properties and reduces them to the OS and architecture names
 * buf's release files use. Both the plugin's default buf location and BaseDirectory's buf file
 * name depend on this.
 */
package com.ralveren.sbtbuf.platform

sealed trait OperatingSystem
case object Windows extends OperatingSystem
case object Linux   extends OperatingSystem
case object MacOs   extends OperatingSystem

/**
 * arch names the machine as buf's release files do: x86_64, aarch64 on Linux, arm64 elsewhere.
 */
final case class DetectedSystem(os: OperatingSystem, arch: String)

object DetectedSystem {
  def detect(): DetectedSystem = {
    // Any name that starts with neither windows nor mac counts as Linux.
    val os = sys.props("os.name").toLowerCase match {
      case name if name.startsWith("windows") => Windows
      case name if name.startsWith("mac")     => MacOs
      case _                                  => Linux
    }
    val arch = sys.props("os.arch") match {
      case "amd64" | "x86_64"  => "x86_64"
      case "aarch64" | "arm64" => if (os == Linux) "aarch64" else "arm64"
      case other               => other
    }
    DetectedSystem(os, arch)
  }
}
