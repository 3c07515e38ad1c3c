package com.weldelin.global.helper.network.responses

/**
 * EventBus event telling the resumed GITActivity that the server is under maintenance.
 */
class MaintenanceResponse : StatusResponse()
