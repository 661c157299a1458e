package stubs.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Starts [server] answering every path with [handle], on daemon threads named [name]; returns their executor. */
fun serve(server: HttpServer, name: String, handle: (HttpExchange) -> Unit): ExecutorService {
    val executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    server.createContext("/") { exchange -> handle(exchange) }
    server.executor = executor
    server.start()
    return executor
}
