package com.weldelin.jakpat.controller.ui

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.app.GsonManager
import com.weldelin.jakpat.entities.QuestionActionEntity
import com.weldelin.jakpat.network.senders.SurveyActionSender
import org.json.JSONObject

/**
 * Reports the question actions of a survey page to the server.
 */
class LocalWebViewController(app: GITApplication) : Controller() {

    private val sender = SurveyActionSender(app, app.versionCode)

    override fun start() {}

    override fun retry() {}

    /**
     * Saves that the link of the question was opened (action type "link"). The entity is read from
     * the same snake_case JSON the survey page sends for an action.
     */
    fun linkOpened(questionId: Int) {
        val action = JSONObject().put("question_id", questionId).put("action_type", ACTION_LINK)
        val entity = GsonManager.fromJson(action.toString(), QuestionActionEntity::class.java)
        sender.send(entity) { _, _ -> }
    }

    companion object {
        private const val ACTION_LINK = "link"
    }
}
