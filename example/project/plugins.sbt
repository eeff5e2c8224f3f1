resolvers += Resolver.mavenLocal

addSbtPlugin("com.ralveren" % "sbtbuf" % "0.1.0-SNAPSHOT")
