// Stands in for the Facebook SDK's com.facebook.GraphResponse: the answer of a Graph API request.
package com.facebook

import org.json.JSONObject

class GraphResponse(val request: GraphRequest, val jsonObject: JSONObject?, val error: String?)
