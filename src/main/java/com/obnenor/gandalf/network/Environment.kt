package com.obnenor.gandalf.network

/**
 * Backends the SDK can talk to. The URLs are settings: the defaults point at a backend on this
 * machine, and a host app or test assigns `Environment.PROD.url = ...` before the client is built.
 */
enum class Environment(var url: String) {
    PROD("http://127.0.0.1:8080/"),
    STAGING("http://127.0.0.1:8081/")
}
