package com.weldelin.jakpat.network.entities

/**
 * The points of a finished survey: those it gave and the user's total before and after.
 */
class PointDataEntity {
    var surveyPoint: Int = 0
    var pointBefore: Int = 0
    var pointAfter: Int = 0
}
