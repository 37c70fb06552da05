/*
 * Gson maps an upload response's JSON onto these fields; only userId is nullable, while the others
 * default to false or empty.
 */
package com.fendarel.utils.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UploadRes {
    @SerializedName("success")
    @Expose
    var success = false

    @SerializedName("userId")
    @Expose
    var userId: String? = null

    @SerializedName("contentType")
    @Expose
    var contentType = ""

    @SerializedName("errorMessage")
    @Expose
    var errorMessage: String = ""

}
