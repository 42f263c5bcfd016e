/*
 * Performs one blocking HTTP or HTTPS exchange described by a Request and returns a Response that
 * is filled in on every path instead of throwing. sync opens an HttpURLConnection and applies the
 * method, timeouts, headers and body. It then copies the status, headers and the possibly gzip- or
 * deflate-compressed body into the Response. Each stage is logged under an id taken from the
 * request's hash code. Exceptions are mapped to Result codes by type, and the connection is
 * disconnected in the finally block.
 */
package com.galvivo.core

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object Network {

    fun sync(request:Request) : Response {
        // The result starts as Failed, and only a 200 status changes it to Success, so a fully
        // read non-200 reply still reports Failed with its status and message set.
        val response = Response(
            request = request,
            result = Result(Result.Code.Failed)
        )
        // 네트워크 접속 성능 측정
        val requestId = request.hashCode()
        val startTimeNs = System.nanoTime()
        Logger.coreLog(message = "Network [${requestId}] Start network sync at [$startTimeNs] $request", type = Logger.LogType.Verbose)

        var con: HttpURLConnection? = null
        try {
            con = (URL(request.url).openConnection()) as HttpURLConnection
            if (con is HttpsURLConnection) {
                // The verifier only adds a log line, then returns the default verifier's answer,
                // so hostname checking behaves as it would without it.
                con.hostnameVerifier = HostnameVerifier { hostname, session ->
                    Logger.coreLog(message = "Network [${requestId}] verify hostname : $hostname")
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                }
            }
            con.requestMethod = request.method.value
            con.useCaches = false
            con.instanceFollowRedirects = true
            // Seconds become milliseconds, e.g. 30 gives 30000; by HttpURLConnection rules, 0
            // means no timeout.
            con.readTimeout = request.readTimeoutSeconds * 1000
            con.connectTimeout = request.connectTimeoutSeconds * 1000

            // set headers
            for(p in request.header){
                con.setRequestProperty(p.key,p.value)
            }
            // addRequestProperty appends rather than replaces, so a Content-Type or Connection
            // already set from request.header ends up with two values.
            con.addRequestProperty("Content-Type", request.contentType.value)
            con.addRequestProperty("Connection", "close")
            con.addRequestProperty("HiveCore-Agent", "HIVE_Core_v15.0.7")

            when(request.method){
                Request.MethodType.GET -> {
                    con.doOutput = false
                }
                else -> {
                    // Must run before outputStream is opened; it sends Content-Length from the
                    // body size without buffering, and an empty body writes zero bytes.
                    con.setFixedLengthStreamingMode(request.body.size)
                    con.doOutput = true
                    con.outputStream.use { os ->
                        os.write(request.body)
                        os.flush()
                    }
                }
            }

            // If writing the body already connected, this call does nothing.
            con.connect()
            // Any status other than 200 leaves the code as Failed, and a 4xx or 5xx reply usually
            // makes con.inputStream below throw an IOException.
            response.httpStatusCode = con.responseCode
            response.result.message = con.responseMessage

            Logger.coreLog(message = "Network [${requestId}] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")

            if(response.httpStatusCode == 200){
                response.result.code = Result.Code.Success
            }

            val fields = StringBuffer()
            con.headerFields.forEach { (k, v) ->
                k?.let { response.header[k] = v[0] }
                fields.append("\n [$k] = [${v[0]}]")
            }
            Logger.coreLog(message = "Network [${requestId}] response [Header Fields] : $fields")
            Logger.coreLog(message = "Network [${requestId}] response [Content Encoding Type] : ${con.contentEncoding}")

            val inputStreamer = when {
                // The nullable-receiver equals returns false when contentEncoding is null, so a
                // reply without an encoding falls through to the raw stream.
                con.contentEncoding.equals("gzip", true) -> {
                    GZIPInputStream(con.inputStream)
                }
                con.contentEncoding.equals("deflate", true) -> {
                    // Inflater(false) expects zlib-wrapped deflate data, not raw deflate.
                    InflaterInputStream(con.inputStream, Inflater(false))
                }
                else -> {
                    con.inputStream
                }
            }.buffered(8 * 1024)  // 8k

            // The whole body is read into memory before it is stored.
            val content = inputStreamer.use { stream -> stream.readBytes() }

            // Only text/plain, text/html or json types are decoded as UTF-8, and only for the log;
            // response.content always holds the raw bytes.
            val contentString = con.contentType?.let {
                if (it.contains("text/plain", true) ||
                    it.contains("text/html", true) ||
                    it.contains("json", true)
                ) {
                    String(content, Charsets.UTF_8)
                } else {
                    "Can't human-readable content type: ${con.contentType}"
                }
            } ?: "No Content Type"
            Logger.coreLog(message ="Network [${requestId}] response [Content] : \n$contentString")
            response.content = content
            val endTimeNs = System.nanoTime()
            // For example, 1,500,000,000 ns divided by 1,000,000 gives 1500 ms.
            val duration = (endTimeNs - startTimeNs) / 1000000  // nanoseconds to milliseconds
            Logger.coreLog(message ="Network [${requestId}] network sync ended at $endTimeNs. It took $duration milliseconds.")
        } catch (e: IllegalArgumentException) {
            if (Logger.coreLogEnable) {
                e.printStackTrace()
            }
            Logger.coreLog(message ="IllegalArgumentException : $e", type = Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "IllegalArgumentException : $e"
        } catch (e: MalformedURLException) {
            if (Logger.coreLogEnable) {
                e.printStackTrace()
            }
            Logger.coreLog(message ="Invalid Url : $e", type = Logger.LogType.Error)
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "Invalid Url : $e"
        } catch (e: SocketTimeoutException) {
            if (Logger.coreLogEnable) {
                e.printStackTrace()
            }
            Logger.coreLog(message ="SocketTimeoutException : $e", type = Logger.LogType.Error)
            response.result.code = Result.Code.Timeout
            response.result.message = "SocketTimeoutException : $e"
        } catch (e: Exception) {
            if (Logger.coreLogEnable) {
                e.printStackTrace()
            }
            Logger.coreLog(message ="Exception : $e", type = Logger.LogType.Error)
            response.result.code = Result.Code.Unknown
            // += keeps a responseMessage already stored, such as the one from an error status
            // whose body stream then failed.
            response.result.message += "\n Exception : $e"
        } catch (e: Throwable) {
            // not rethrown; the request is reported as failed
            response.result.code = Result.Code.Failed
        } finally {
            // Exceptions from disconnect are swallowed so they cannot replace the result being
            // returned.
            con?.run {
                try {
                    disconnect()
                } catch (e: Exception) {
                    // do nothing
                }
            }
        }

        return response
    }
}
