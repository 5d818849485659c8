package example.engine

import android.app.Activity
import com.obnenor.gandalf.model.CampaignType
import com.obnenor.gandalf.plugin.GandalfManager
import com.obnenor.gandalf.presenter.CampaignPresenterCallback

/**
 * The engine's part: what the game's script calls through the engine's Android bridge, the static
 * GandalfManager methods with JSON strings and campaign type codes. Each answer is printed.
 */
class EngineScript(private val activity: Activity) {
    private val banner = 8 // GDFCampaignType codes, as the script knows them

    fun start() = GandalfManager.init(activity, "example_game", "example_config.json", "player-42")

    fun play() {
        say("campaign(main_screen)", GandalfManager.campaign("main_screen", null))
        say("limits()", GandalfManager.limits())
        say("contentList(backgrounds, forest)", GandalfManager.contentList("backgrounds", "forest", null))
        GandalfManager.trackImpression(banner, """{"network":"example_ads","revenue":0.01,"currency":"USD"}""")
        GandalfManager.trackClick(banner)
        say("trackImpression + trackClick", "code $banner")
        say("campaign(settings)", GandalfManager.campaign("settings", null))
        GandalfManager.showCampaign(activity, object : CampaignPresenterCallback {
            override fun onCampaignImpression(type: CampaignType) = say("callback", "impression $type")
            override fun onCampaignClick(type: CampaignType) = say("callback", "click $type")
            override fun onCampaignClose(type: CampaignType) = say("callback", "close $type")
            override fun onCampaignImpressionFail(type: CampaignType, reason: String) =
                say("callback", "fail $type: $reason")
        })
    }

    private fun say(call: String, answer: Any?) = println("engine | $call -> $answer")
}
