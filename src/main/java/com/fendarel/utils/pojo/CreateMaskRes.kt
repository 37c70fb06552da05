/*
 * Gson fills these mutable fields from the JSON keys shown; any absent key keeps its false or
 * empty default.
 */
package com.fendarel.utils.pojo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CreateMaskRes {
    @SerializedName("sourceCached")
    @Expose
    var isSourceCached = false

    @SerializedName("success")
    @Expose
    var success = false

    @SerializedName("errorMessage")
    @Expose
    var errorMessage = ""
}
