/*
 * Pairs a protoc plugin name with the URI of its location.
 */
package com.ralveren.sbtbuf.platform

import java.net.URI

final case class ProtocPlugin(name: String, location: URI)
