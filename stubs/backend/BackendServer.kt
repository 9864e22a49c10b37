/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server that computes
 * every answer from the catalogue in catalogue.json beside this file.
 */
package backend

import com.sun.net.httpserver.HttpServer

object BackendServer {
    /** Starts the server on 127.0.0.1:[port] (0 picks a free port). */
    fun start(port: Int): HttpServer = TODO()

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 8787)
    }
}
