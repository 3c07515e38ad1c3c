package com.weldelin.jakpat.entities

/**
 * One entry of WebViewAnswerEntity's options; no field of it is read.
 */
class WebViewOptionsEntity
