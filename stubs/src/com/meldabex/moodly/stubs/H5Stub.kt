// Stand-in for the backend's H5 part: images uploaded by web pages through the app's bridge.
package com.meldabex.moodly.stubs

object H5Stub : StubModule {
    override fun register(server: StubServer) {
        server.route("POST", "/api/h5/upload-image") { call ->
            call.requireUser()
            val part = call.parts().firstOrNull { it.name == "file" && it.bytes.isNotEmpty() }
                ?: throw StubError(400, "缺少图片文件")
            server.ok(mapOf("url" to server.storeFile(part.bytes, part.contentType ?: "image/jpeg")))
        }
    }
}
