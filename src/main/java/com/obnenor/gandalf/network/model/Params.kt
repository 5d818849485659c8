package com.obnenor.gandalf.network.model

/**
 * Marks the classes that go into [JSONRPCPayload.params].
 */
interface Params
