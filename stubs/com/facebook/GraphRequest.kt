// Stands in for the Facebook SDK's com.facebook.GraphRequest, for the one request the project makes:
// /me with the requested fields of the signed-in user, answered by the sign-in stand-in (FacebookActivity).
package com.facebook

import android.os.Bundle

class GraphRequest(val accessToken: AccessToken?, val graphPath: String, private val callback: GraphJSONObjectCallback?) {

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: org.json.JSONObject?, response: GraphResponse?)
    }

    var parameters: Bundle = Bundle()

    fun executeAndWait(): GraphResponse {
        val token = accessToken
        val user = if (token == null || token.isExpired) null else FacebookActivity.userFor(token.token)
        val response = if (user == null) {
            GraphResponse(this, null, "Invalid OAuth access token.")
        } else {
            val fields = parameters.getString("fields")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: listOf("id", "name")
            val json = org.json.JSONObject()
            for (field in fields) {
                if (user.has(field)) json.put(field, user.get(field))
            }
            GraphResponse(this, json, null)
        }
        callback?.onCompleted(response.jsonObject, response)
        return response
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?): GraphRequest =
            GraphRequest(accessToken, "me", callback)
    }
}
