package ph.com.telvanix.sm.smac.httpclient

class HttpClientResponse {
    //HTTP response code
    var responseCode = 0

    //HTTP response data
    var responseData: Any? = null
}
