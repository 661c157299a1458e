package stubs.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Starts [server] answering every path with [handle], on daemon threads named [name]. */
fun <S : HttpServer> serve(server: S, name: String, handle: (HttpExchange) -> Unit): S {
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    server.createContext("/") { exchange -> handle(exchange) }
    server.start()
    return server
}

/** Stops a server that [serve] started, and its threads. */
fun halt(server: HttpServer?) {
    server?.stop(0)
    (server?.executor as ExecutorService?)?.shutdownNow()
}
