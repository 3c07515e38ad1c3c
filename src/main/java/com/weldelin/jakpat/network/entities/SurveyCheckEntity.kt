package com.weldelin.jakpat.network.entities

/**
 * Pairs a survey id, 0 by default, with the oveyToken string.
 */
class SurveyCheckEntity {
    var surveyId: Int = 0
    var oveyToken: String? = null
}
