package com.weldelin.jakpat.entities

/**
 * The answer data of a survey, posted as the temporary or the final answer.
 */
class SaveSurveyEntity {
    var data: String? = null
}
