/*
 * Holds a location string paired with an optional path string.
 */
package com.ralveren.sbtbuf.models

final case class ExternalGeneration(location: String, path: Option[String])
