/*
 * Builds one Retrofit client for the multipart upload and mask endpoints and hands it out through
 * a lazily created singleton. The base URL is read from CipherClient.getMyPath() once, when
 * instance is first used. Each Service method returns an unsent Call that the caller must execute
 * or enqueue, and Gson parses the reply into UploadRes or CreateMaskRes.
 */
package com.commonlib.network

import com.fendarel.utils.pojo.CreateMaskRes
import com.fendarel.utils.pojo.UploadRes
import net.idik.lib.cipher.so.CipherClient
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

class WebService private constructor() {

    /**
     * Each call takes the full URL it posts to.
     */
    interface Service {
        @Multipart
        @POST
        fun uploadImage(@Url url: String, @Part userfile: MultipartBody.Part): Call<UploadRes>

        @Multipart
        @POST
        fun createMask(
            @Url url: String,
            @Part("userId") userId: RequestBody,
            @Part("settings") settings: RequestBody,
            @Part("purpose") purpose: RequestBody
        ): Call<CreateMaskRes>

        @Multipart
        @POST
        fun removeMask(@Url url: String, @Part("userId") userId: RequestBody): Call<CreateMaskRes>
    }

    private val service: Service = Retrofit.Builder()
        .baseUrl(CipherClient.getMyPath())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Service::class.java)

    fun getService(): Service = service

    companion object {
        /**
         * Kotlin's lazy is synchronized by default, so every thread gets the same client.
         */
        val instance: WebService by lazy { WebService() }
    }
}
