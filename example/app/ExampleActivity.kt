package example.app

import android.app.Activity
import android.os.Bundle
import com.obnenor.gandalf.Gandalf
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.model.config.InAppStatus
import com.obnenor.gandalf.model.config.SubscriptionState

/**
 * An app's part: Gandalf is made and started with the app, the rest runs once the app's screens
 * ask for campaigns ([onScreens]). Each call's answer is printed.
 */
class ExampleActivity : Activity() {
    lateinit var gandalf: Gandalf

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // example_config.json is this app's bundled default config (assets/).
        gandalf = Gandalf(application, "example_app", "example_config.json")
        gandalf.initialSetup()
        gandalf.trackSessionStart(mapOf("source" to "example"))
        gandalf.trackAppLaunch()
        say("started, clientId", gandalf.clientId)
    }

    fun onScreens() {
        for ((event, params) in listOf("app_open" to null, "level_complete" to mapOf("level" to 1),
                "settings" to null, "boss_defeated" to null)) {
            val campaign = gandalf.campaign(event, params)
            say("campaign($event)", campaign?.let { "${it.name} (${it.type})" })
        }
        gandalf.trackImpression(CampaignType.BANNER)
        gandalf.trackClick(CampaignType.BANNER)
        say("trackImpression + trackClick", "BANNER")
        gandalf.savePurchasedProduct("coins_100")
        gandalf.inAppStatus = InAppStatus.PURCHASED
        gandalf.subscriptionStatus = SubscriptionState.ACTIVE
        say("purchase coins_100, statuses", "${gandalf.inAppStatus} ${gandalf.subscriptionStatus}")
        gandalf.limits.let { say("limits", "global ${it.globalInterval}s, ${it.impressionsPerSession} per session") }
        val night = gandalf.getContentList("backgrounds", "forest", listOf("night"))
        say("content forest [night]", night.map { it.link })
        say("content forest earliest", gandalf.getEarliestContent("backgrounds", "forest").link)
        say("content forest latest", gandalf.getLatestContent("backgrounds", "forest").link)
        // Offers arrive on the main thread, so this prints when the looper next runs.
        gandalf.observeLimitedOffers().take(1).subscribe { offers ->
            val now = System.currentTimeMillis()
            say("limited offers", offers.map {
                "${it.campaign} at ${it.spot}, ${it.textLabel}, ${(it.endTime - now) / 1000}s left"
            })
        }
    }

    private fun say(call: String, answer: Any?) = println("app    | $call -> $answer")
}
