// Stand-in for the slide images' host (cdn.example, which stubs/hosts points at this machine): serves stubs/server/sliders/
// over plain sockets, as the JDK's HttpServer refuses request paths that begin with "//", which the app's image URLs do.
package bookingserver

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class SlideHost {
    private val slides = File("stubs/server/sliders")
    private val socket = ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))

    fun start() = apply {
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().use { answer(it) } }
        }
    }

    fun stop() = socket.close()

    // One GET a connection: the request line names the image, and the headers are read up to the blank line.
    private fun answer(client: Socket) {
        val input = client.getInputStream().bufferedReader()
        val path = input.readLine().orEmpty().split(" ").getOrElse(1) { "" }
        while (!input.readLine().isNullOrEmpty()) continue
        val file = File(slides, File(path).name)
        val body = if (path.startsWith("//admin/app/sliders/") && file.isFile) file.readBytes() else ByteArray(0)
        val status = if (body.isNotEmpty()) "200 OK\r\nContent-Type: image/png" else "404 Not Found"
        client.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
    }
}
