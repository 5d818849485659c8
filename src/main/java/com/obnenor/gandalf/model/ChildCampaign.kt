package com.obnenor.gandalf.model

/**
 * One nested campaign of an in-app campaign: its product id and name.
 */
data class ChildCampaign(val id: String, val name: String)
