/*
 * Sends a PhoneNumberEntity through the DataSender base and can later copy that entity's number
 * into the stored login session. send keeps the last entity passed in and savePhoneNumber reads it
 * back, so send has to run before savePhoneNumber.
 */
package com.weldelin.jakpat.network.senders

import com.weldelin.global.helper.app.GITApplication
import com.weldelin.global.helper.network.GITRequestBuilder
import com.weldelin.global.helper.network.ListURLs
import com.weldelin.global.helper.network.senders.DataSender
import com.weldelin.jakpat.entities.UserEntity
import com.weldelin.jakpat.network.entities.PhoneNumberEntity
import com.weldelin.jakpat.network.responses.PhoneNumberResponse
import com.github.kittinunf.fuel.core.ResponseDeserializable

class PhoneNumberSender(app: GITApplication, private val versionCode: Int) :
    DataSender<PhoneNumberEntity, PhoneNumberResponse>(app) {

    /**
     * Holds the entity from the most recent send call; it stays null until send has been called
     * once.
     */
    private var entity: PhoneNumberEntity? = null

    override fun getDeserializer(): ResponseDeserializable<PhoneNumberResponse> {
        return PhoneNumberResponse.Deserializer()
    }

    override fun generateFullUrl(): String {
        return GITRequestBuilder.UrlBuilder()
            .setUrl(ListURLs.PHONE_NUMBER_URL)
            .setToken(app!!.token)
            .appendUrlQuery(VERSION_CODE, ""+versionCode)
            .build()
    }

    /**
     * The entity is stored only after super.send returns, so if that call throws, a later
     * savePhoneNumber still sees the previous entity or null.
     */
    override fun send(reqCode: Int, entity: PhoneNumberEntity) {
        super.send(reqCode, entity)
        this.entity = entity
    }

    /**
     * Reads the login session, sets its phone number from the stored entity and assigns the
     * session back through the setter; throws NullPointerException if send was never called or the
     * application is null.
     */
    fun savePhoneNumber(){
        val userEntity : UserEntity = app!!.loginSession
        userEntity.phoneNumber = entity!!.phoneNumber
        app!!.loginSession = userEntity
    }

    companion object {

        val TAG: String = PhoneNumberSender::class.java.simpleName
        private const val VERSION_CODE = "version_code"
    }
}
