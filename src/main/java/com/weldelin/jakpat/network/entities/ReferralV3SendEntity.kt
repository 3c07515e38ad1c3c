/*
 * Holds jakpat_id and source, both starting as empty strings rather than null.
 */
package com.weldelin.jakpat.network.entities

class ReferralV3SendEntity(){
    var jakpat_id : String? =""
    var source : String? = ""
}
