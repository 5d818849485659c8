/*
 * Builds the JSON-RPC payloads for getToken, reissueToken, getContext and store, each with a
 * method name and an id that defaults to DEFAULT_REQUEST_ID. The token request carries client,
 * application, device and segmentation data read from the config. Reissue has no params. Context
 * gets params only when A/B testing is off, and store wraps a model name and its objects.
 */
package com.obnenor.gandalf.network

import com.obnenor.gandalf.core.GandalfConfig
import com.obnenor.gandalf.network.model.ApplicationParams
import com.obnenor.gandalf.network.model.ContextParams
import com.obnenor.gandalf.network.model.DeviceParams
import com.obnenor.gandalf.network.model.JSONRPCPayload
import com.obnenor.gandalf.network.model.SegmentationParams
import com.obnenor.gandalf.network.model.StoreParams
import com.obnenor.gandalf.network.model.TokenParams

/**
 * The id used by every builder here unless the caller passes another.
 */
internal const val DEFAULT_REQUEST_ID = "1"

/**
 * Reads config at call time; AuthorizationManager calls this again after a failure to put the
 * payload in the error message, so that copy reflects config as it is then. userType is taken from
 * user.isNewUser, and orientation uses the enum's value.
 */
internal fun tokenRequestPayload(config: GandalfConfig, id: String = DEFAULT_REQUEST_ID): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "getToken",
        params = TokenParams(
            clientId = config.user.id,
            application = ApplicationParams(
                name = config.application.name,
                version = config.application.version
            ),
            device = DeviceParams(
                name = config.device.name,
                version = config.device.version
            ),
            segmentation = SegmentationParams(
                language = config.language,
                country = config.country,
                installedAt = config.application.firstLaunchDate,
                installedAtTimestamp = config.application.firstLaunchInSeconds,
                userType = config.user.isNewUser,
                orientation = config.application.supportedOrientation.value
            )
        )
    )
}

/**
 * Carries no params; NetworkClient sends the token to be reissued in the authorization header.
 */
internal fun tokenReissueRequestPayload(id: String = DEFAULT_REQUEST_ID): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "reissueToken"
    )
}

internal fun contextRequestPayload(id: String = DEFAULT_REQUEST_ID, supportABTesting: Boolean): JSONRPCPayload {
    // Example: supportABTesting = false gives params ContextParams(false), while true leaves
    // params null, so no params object is set.
    val params = if (!supportABTesting) {
        ContextParams(false)
    } else {
        null
    }
    return JSONRPCPayload(
        id = id,
        method = "getContext",
        params = params
    )
}

/**
 * Wraps the caller's model name and objects list unchanged; NetworkClient.store sends it without
 * retry.
 */
internal fun storeRequestPayload(model: String, objects: List<Any>, id: String = DEFAULT_REQUEST_ID): JSONRPCPayload {
    return JSONRPCPayload(
        id = id,
        method = "store",
        params = StoreParams(
            model = model,
            objects = objects
        )
    )
}
