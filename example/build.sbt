import com.ralveren.sbtbuf.platform.ProtocPlugin

// buf's download site may be out of reach, so buf and protoc come from files on this machine.
bufLocation := file(sys.env("BUF_BINARY")).toURI

// buf runs protoc for buf.gen.yaml's built-in java generator.
bufProtocPlugins := Seq(ProtocPlugin("protoc", file(sys.env("PROTOC_BINARY")).toURI))
