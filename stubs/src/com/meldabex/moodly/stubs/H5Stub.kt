// Stand-in for the backend's H5 part: images uploaded by web pages through the app's bridge.
package com.meldabex.moodly.stubs

object H5Stub : StubModule {
    override fun register(server: StubServer) {
        // Stores the multipart part "file" and answers the URL it is served back from (/files/{id}).
        server.route("POST", "/api/h5/upload-image") { call ->
            call.requireUser()
            val part = call.parts().firstOrNull { it.name == "file" } ?: throw StubError(400, "缺少图片文件")
            if (part.bytes.isEmpty()) throw StubError(400, "图片内容为空")
            server.ok(mapOf("url" to server.storeFile(part.bytes, part.contentType ?: "application/octet-stream")))
        }
    }
}
