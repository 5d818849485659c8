/*
 * Request parameters that group a client id with the application, device and segmentation
 * parameter objects.
 */
package com.obnenor.gandalf.network.model

data class TokenParams(val clientId: String,
                       val application: ApplicationParams,
                       val device: DeviceParams,
                       val segmentation: SegmentationParams) : Params
