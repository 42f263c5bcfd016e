/*
 * Resolves endpoint URLs for a set of backend services by deployment zone, and separately maps
 * URLs onto mirror hosts. Each nested object implementing Server holds four hex-encoded base
 * strings, one per zone. Its endpoint properties call getServer, which reads Configuration.zone
 * and decodes the matching base with hexToStr, and then each property appends a fixed path. These
 * endpoint values are computed once, when the object is first accessed. Mirror lookup shares
 * nothing with that path except Configuration: setMirrorUrl stores a JSON map there, and
 * getMirrorUrl reparses it on each call to match an input URL's host plus path against the map's
 * keys. Fcm stands apart from both and reads an app resource on every access.
 */
package com.galvivo.protocol

import com.galvivo.base.Resource
import com.galvivo.core.Configuration
import java.net.URL
import org.json.JSONObject

/**
 * Each nested object is its own singleton, whose initializer the JVM runs once, on first access,
 * even if several threads reach it at the same time. Objects first used at different times can
 * therefore capture different zones, so one object could hold sandbox URLs while another holds
 * real ones.
 */
object UrlManager {
    /**
     * Stores the mirror server domain map in the configuration.
     */
    fun setMirrorUrl(mirrorServerDomains: JSONObject) {
        // The map is stored in its serialized form and parsed back by getMirrorUrl. A later call
        // replaces the whole map instead of merging into it.
        Configuration.setMirrorUrl(mirrorServerDomains.toString())
    }

    /**
     * Returns the mirror URL mapped to the host and path of [inputUrl], or null if there is none.
     */
    fun getMirrorUrl(inputUrl: String): String? {
        // The stored map is reparsed on every call. Setting it to a blank string, or leaving it
        // unset, means no URL is mirrored.
        return Configuration.mirrorUrl?.let { mirrorUrl ->
            if (mirrorUrl.isNotBlank()) {
                // A malformed stored map, a malformed input URL, or a mapped value that is not a
                // string all end here and yield null, the same result as no match.
                try {
                    val obj = JSONObject(mirrorUrl)
                    // URL needs a scheme it recognizes, so an input with no scheme, such as
                    // host/path alone, throws MalformedURLException. The lookup then returns null
                    // even if host/path is a key in the map.
                    val url = URL(inputUrl)
                    // For an input with scheme https, host h, port 8443, path /a/b and query x=1,
                    // hostPath is h/a/b, so port, query and fragment take no part in matching. An
                    // input with no path gives just h.
                    val hostPath = url.host + url.path

                    // Keys are unique within a JSONObject and a match needs full equality, so at
                    // most one key can match, and the unspecified key order cannot change the
                    // result. The scan is linear in the size of the map.
                    val keys: Iterator<*> = obj.keys()
                    while (keys.hasNext()) {
                        // org.json keeps its keys as strings, so for a parsed object this cast
                        // does not fail.
                        val key = keys.next() as String
                        // Keys must match exactly and case-sensitively. A trailing slash on either
                        // side makes the match fail.
                        if (key == hostPath) {
                            // Because let is inline, this return leaves getMirrorUrl itself, not
                            // only the let block. The input's scheme is kept and its query is
                            // dropped. With key h/a/b mapped to m/c, an https input for h/a/b with
                            // query x=1 gives the input's scheme, then ://, then m/c.
                            return url.protocol + "://" + obj.getString(key)
                        }
                    }

                    // No key equalled hostPath. This null becomes the value of the try, and so the
                    // result of the let.
                    null
                } catch (e: Exception) {
                    // The catch covers Exception only, so Errors such as OutOfMemoryError still
                    // propagate to the caller.
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }
        }
    }

    /**
     * An implementing object supplies four hex-encoded bases, one per zone, and inherits both
     * methods with their bodies. It needs only the four overrides, and its endpoint properties
     * then call getServer to turn the base for the current zone into text.
     */
    interface Server {
        /**
         * Each server object calls this while its endpoint properties are being initialized. So
         * the zone in effect when an object is first touched fixes all its URLs, and later zone
         * changes do not update objects that are already loaded. The when has no else branch, so a
         * new ZoneType value will not compile until every object can handle it.
         */
        fun getServer(): String = when (Configuration.zone) {
            // Every call decodes again and nothing is cached, so an object with nine endpoints,
            // such as ActiveUser, decodes its base nine times while it initializes. Each branch
            // reads the implementing object's override, so the same method yields a different base
            // for each object.
            Configuration.ZoneType.REAL -> hexToStr(real)
            Configuration.ZoneType.SANDBOX -> hexToStr(sandbox)
            Configuration.ZoneType.TEST -> hexToStr(test)
            Configuration.ZoneType.DEV -> hexToStr(dev)
        }

        /**
         * Reads two hex digits per character. For example, "4142" gives "AB" and "" gives "". An
         * odd-length input throws StringIndexOutOfBoundsException on the last pair, and a non-hex
         * digit throws NumberFormatException. Only single-byte characters are produced, so
         * multi-byte UTF-8 text is not decoded as UTF-8.
         */
        fun hexToStr(hex: String): String {
            val sb = StringBuilder("")
            var i = 0
            while (i < hex.length) {
                // Each pair is parsed on its own with radix 16, which accepts digits in either
                // case, so "4a" and "4A" give the same character.
                val s = hex.substring(i, i + 2)
                // A pair never exceeds 0xFF, so every character falls in the range 0 to 255.
                val c = s.toInt(16).toChar()
                sb.append(c)
                // The index moves by two, so an input of length 2n produces n characters. A length
                // of 8, for example, yields 4.
                i += 2
            }
            return sb.toString()
        }

        /**
         * Implementors must declare these overrides above any property that calls getServer.
         * Kotlin initializes properties in declaration order, so an endpoint declared first would
         * read an uninitialized zone value.
         */
        val dev: String
        /**
         * Each of the four values must hold hex digits only, in pairs. An empty value is allowed
         * and decodes to an empty base, which several objects below use for DEV.
         */
        val real: String
        val sandbox: String
        val test: String
    }

    /**
     * Many endpoints here share one URL value, so comparing URLs cannot tell them apart.
     */
    object ActiveUser : Server {
        /**
         * An edit to any base must keep it valid hex. A bad string makes hexToStr throw inside
         * this object's initializer, and on the JVM that fails the first access with
         * ExceptionInInitializerError and every later access with NoClassDefFoundError.
         */
        override val dev: String = "687474703a2f2f6465762d616374697665757365722e636f6d3275732e6e6574"
        override val real: String = "68747470733a2f2f616374697665757365722e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616374697665757365722e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742e616374697665757365722e636f6d3275732e6e6574"

        /**
         * With zone REAL, agreement is hexToStr(real) followed by /gateway.php. The eight
         * properties below get an identical string, each from its own decode.
         */
        val agreement: String = getServer() + "/gateway.php"
        val download: String = getServer() + "/gateway.php"
        val getAgreement: String = getServer() + "/gateway.php"
        val getConfig: String = getServer() + "/gateway.php"
        val getDid: String = getServer() + "/gateway.php"
        val getNotice: String = getServer() + "/gateway.php"
        val referrer: String = getServer() + "/gateway.php"
        val sessionLog: String = getServer() + "/gateway.php"
        val updateDid: String = getServer() + "/gateway.php"
    }

    object AdultConfirm : Server {
        override val dev: String = "687474703a2f2f6465762d6164756c742d617574682e636f6d3275732e6e6574"
        override val real: String = "68747470733a2f2f6164756c742d617574682e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6164756c742d617574682e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6164756c742d617574682e636f6d3275732e6e6574"

        /**
         * This is the same path IapV2 uses, but the two objects have different hex bases, so they
         * resolve to different URLs.
         */
        val adultCheck: String = getServer() + "/api/call"
        /**
         * Unlike adultCheck, this endpoint is the decoded base followed only by "/".
         */
        val adultConfirm: String = getServer() + "/"
    }

    object Analytics : Server {
        override val dev: String = "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val real: String = "68747470733a2f2f616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val test: String = "687474703a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"

        val analyticsLog: String = getServer() + "/v1/recv"
    }

    object AuthV4 : Server {
        override val dev: String = "687474703a2f2f6465762d617574682e7170796f752e636e"
        override val real: String = "68747470733a2f2f617574682e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d617574682e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d617574682e7170796f752e636e"

        val blacklist: String = getServer() + "/blacklist"
        /**
         * The paths group by prefix: /auth, /player, /token and /view, plus the bare /blacklist
         * and /idp. With zone TEST, for example, signIn is hexToStr(test) plus /auth/signin.
         */
        val connect: String = getServer() + "/auth/connect"
        val disconnect: String = getServer() + "/auth/disconnect"
        val getIdpUid: String = getServer() + "/player/get-idpuid"
        val getPolicy: String = getServer() + "/player/get-policy"
        val getToken: String = getServer() + "/token/get-token"
        /**
         * LoginCenter also has a getUid, with the path /api/getUid on its own base, so a caller
         * picks the endpoint by object as well as by name.
         */
        val getUid: String = getServer() + "/token/get-uid"
        val idp: String = getServer() + "/idp"
        val isGamerId: String = getServer() + "/player/is-gamerid"
        val selectIdp: String = getServer() + "/auth/selectidp"
        val signIn: String = getServer() + "/auth/signin"
        val signInIdp: String = getServer() + "/auth/signinidp"
        val signInPlayer: String = getServer() + "/auth/signinplayer"
        val viewIdp: String = getServer() + "/view/idp"
        /**
         * viewSelectIdp and selectIdp end the same way but sit under /view and /auth, so they are
         * distinct URLs. The same holds for viewIdp and idp.
         */
        val viewSelectIdp: String = getServer() + "/view/selectidp"
    }

    object ActiveCcu : Server {
        /**
         * With an empty base, the DEV zone decodes to "", and the endpoint below becomes just its
         * path with no host.
         */
        override val dev: String = ""
        override val real: String = "68747470733a2f2f616e616c79746963732d6363752e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616e616c79746963732d6363752e7170796f752e636e"
        override val test: String = "68747470733a2f2f746573742d616e616c79746963732d6363752e7170796f752e636e"

        /**
         * StandByCcu exposes the same property name with the same path, so which of the two
         * objects is read decides the host.
         */
        val ccu: String = getServer() + "/ccu"
    }

    object StandByCcu : Server {
        /**
         * With an empty base, the DEV zone decodes to "", and the endpoint below becomes just its
         * path with no host.
         */
        override val dev: String = ""
        override val real: String = "68747470733a2f2f616e616c79746963732d6c6f672e7170796f752e636e"
        /**
         * This hex string is identical to Analytics' SANDBOX base. In that zone both objects
         * therefore point at one host, under /ccu here and /v1/recv there.
         */
        override val sandbox: String = "68747470733a2f2f73616e64626f782d616e616c79746963732d6c6f672e77697468686976652e636f6d"
        override val test: String = "68747470733a2f2f746573742d616e616c79746963732d6c6f672e77697468686976652e636f6d"

        val ccu: String = getServer() + "/ccu"
    }

    object CustomerCenter : Server {
        override val dev: String = "68747470733a2f2f206465762d637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val real: String = "68747470733a2f2f637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d637573746f6d65722e7170796f752e636e2f696e7175697279"
        override val test: String = "68747470733a2f2f746573742d637573746f6d65722e7170796f752e636e2f696e7175697279"

        /**
         * The endpoint is the decoded base plus "/".
         */
        val inquiry: String = getServer() + "/"
    }

    /**
     * With zone SANDBOX, the first read of any IapV1 property sets check, init, log and verify in
     * that order, each from its own hexToStr(sandbox) call.
     */
    object IapV1 : Server {
        override val dev: String = "687474703a2f2f6465762d732e7170796f752e636e"
        override val real: String = "68747470733a2f2f732e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d732e636f6d3275732e6e6574"
        override val test: String = "687474703a2f2f6d6465762e636f6d3275732e6e6574"

        /**
         * The file here is check2.c2s, while the other three paths use the property name itself as
         * the file name.
         */
        val check: String = getServer() + "/common/billing/check2.c2s"
        val init: String = getServer() + "/common/billing/init.c2s"
        val log: String = getServer() + "/common/billing/log.c2s"
        val verify: String = getServer() + "/common/billing/verify.c2s"
    }

    object IapV2 : Server {
        override val dev: String = "687474703a2f2f6465762d686976656961702e7170796f752e636e"
        override val real: String = "68747470733a2f2f686976656961702e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d686976656961702e636f6d3275732e6e6574"

        /**
         * All five endpoints resolve to the same URL.
         */
        val market: String = getServer() + "/api/call"
        val purchase: String = getServer() + "/api/call"
        val purchaseCheck: String = getServer() + "/api/call"
        val shop: String = getServer() + "/api/call"
        val shopBadge: String = getServer() + "/api/call"
    }

    /**
     * These are the same hosts as IapV2, but under a different path, so changing a host in one
     * object does not change it in the other.
     */
    object IapV4 : Server {
        override val dev: String = "687474703a2f2f6465762d686976656961702e7170796f752e636e"
        override val real: String = "68747470733a2f2f686976656961702e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d686976656961702e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d686976656961702e636f6d3275732e6e6574"

        /**
         * All five endpoints resolve to the same URL.
         */
        val market: String = getServer() + "/api_v4/call"
        val postPurchase: String = getServer() + "/api_v4/call"
        val prePurchase: String = getServer() + "/api_v4/call"
        val product: String = getServer() + "/api_v4/call"
        val purchase: String = getServer() + "/api_v4/call"
    }

    object LebiApiV1 : Server {
        override val dev: String = "687474703a2f2f6465762d6d2d62696c6c6170702e7170796f752e636e"
        override val real: String = "68747470733a2f2f6d2d62696c6c6170702e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d62696c6c6170702e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d2d62696c6c6170702e7170796f752e636e"

        /**
         * Balance, purchase and init share one URL.
         */
        val balance: String = getServer() + "/module/BillRequest2.c2s"
        val buyItem: String = getServer() + "/module/BillRequest2.c2s"
        val init: String = getServer() + "/module/BillRequest2.c2s"
    }

    /**
     * Every zone's hex base differs from LebiApiV1's, so moving an endpoint between the two
     * objects changes its host as well as its path.
     */
    object LebiApiV2 : Server {
        override val dev: String = "687474703a2f2f6465762d6d2d62696c6c6170692e7170796f752e636e"
        override val real: String = "68747470733a2f2f6d2d62696c6c6170692e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d62696c6c6170692e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d2d62696c6c6170692e7170796f752e636e"

        /**
         * All of these share one URL.
         */
        val balance: String = getServer() + "/module/api"
        val initialize: String = getServer() + "/module/api"
        val purchase: String = getServer() + "/module/api"
        val restore: String = getServer() + "/module/api"
        val verifyOrder: String = getServer() + "/module/api"
    }

    object LebiWeb : Server {
        override val dev: String = "687474703a2f2f6465762d6d2d62696c6c2e7170796f752e636e"
        override val real: String = "68747470733a2f2f6d2d62696c6c2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d62696c6c2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d2d62696c6c2e7170796f752e636e"

        /**
         * This path ends in .jsp, unlike the api-style paths of the two LebiApi objects, and it is
         * the only endpoint of this object.
         */
        val charge: String = getServer() + "/cn/login/BillLogin.jsp"
    }

    object LoginCenter : Server {
        override val dev: String = "687474703a2f2f6465762d6c6f67696e63656e7465722e7170796f752e636e"
        override val real: String = "68747470733a2f2f6c6f67696e63656e7465722e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6c6f67696e63656e7465722e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6c6f67696e63656e7465722e636f6d3275732e6e6574"

        /**
         * Every path here sits under /api/ and is named after its property, so getUid resolves to
         * the base plus /api/getUid.
         */
        val getUid: String = getServer() + "/api/getUid"
        val getVid: String = getServer() + "/api/getVid"
        val guestLogin: String = getServer() + "/api/guestLogin"
        val login: String = getServer() + "/api/login"
        val logout: String = getServer() + "/api/logout"
        val preLogin: String = getServer() + "/api/preLogin"
        val update: String = getServer() + "/api/update"
    }

    object Membership : Server {
        override val dev: String = "687474703a2f2f6465762d6d656d6265722e7170796f752e636e"
        override val real: String = "68747470733a2f2f6d656d6265722e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d656d6265722e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6d656d6265722e7170796f752e636e"

        /**
         * The five paths use four different prefixes: /server, /api (twice), /login and /main. So
         * no single prefix covers them all.
         */
        val getGdpr: String = getServer() + "/server/policy/get-gdpr"
        val getId: String = getServer() + "/api/token/get-id"
        val getSession: String = getServer() + "/api/player/get-session"
        val getView: String = getServer() + "/login/gdpr/get-view"
        val login: String = getServer() + "/main/login"
    }

    object Mercury : Server {
        override val dev: String = "687474703a2f2f6465762d6d2d6d6572637572792e7170796f752e636e"
        override val real: String = "68747470733a2f2f6d2d6d6572637572792e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d6d6572637572792e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742e6d6572637572792e636f6d3275732e636f6d"

        /**
         * badge extends init's path, /init, with /badge, so a change to that segment must be made
         * in both.
         */
        val badge: String = getServer() + "/init/badge"
        val checkUid: String = getServer() + "/api/checkUid"
        val customBoard: String = getServer() + "/custom_board"
        val eventBanner: String = getServer() + "/api/eventbanner"
        val fullBanner: String = getServer() + "/mercury_new/fullbanner"
        val init: String = getServer() + "/init"
        /**
         * main is the /mercury_new segment itself and fullBanner extends it, so both change if
         * that segment changes.
         */
        val main: String = getServer() + "/mercury_new"
        val moreGames: String = getServer() + "/api/moregames"
        val moreGamesLogging: String = getServer() + "/logging/moregames"
        val notice: String = getServer() + "/notice"
        val review: String = getServer() + "/api/review"
        val reviewLogging: String = getServer() + "/logging/review"
        /**
         * PromotionV2 has properties with these same two paths, on its own base.
         */
        val videoEnd: String = getServer() + "/video/end"
        val videoClose: String = getServer() + "/video/close"
    }

    object Offerwall : Server {
        override val dev: String = "687474703a2f2f6465762d6d2d77616c6c2e7170796f752e636e"
        override val real: String = "68747470733a2f2f6d2d77616c6c2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6d2d77616c6c2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742e77616c6c2e636f6d3275732e636f6d"


        /**
         * PromotionV2.init has the same /api/init path, so the two differ only in their base.
         */
        val init: String = getServer() + "/api/init"
        val reward: String = getServer() + "/api/reward"
        /**
         * The base followed by "/" serves as the web entry point.
         */
        val web: String = getServer() + "/"
    }

    object ProfileApi : Server {
        override val dev: String = "687474703a2f2f6465762d6170692d70726f66696c652e7170796f752e636e"
        override val real: String = "68747470733a2f2f6170692d70726f66696c652e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6170692d70726f66696c652e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6170692d70726f66696c652e7170796f752e636e"

        val getPlayer: String = getServer() + "/v4/profile/get-player"
        val upload: String = getServer() + "/v4/profile/upload"
        val uploadFile: String = getServer() + "/v4/profile/upload-file"

        /**
         * This path has no "/v4" prefix, unlike the other endpoints in this object.
         */
        val profileGetUser: String = getServer() + "/profile/get-user"
    }

    object ProfileWeb : Server {
        override val dev: String = "687474703a2f2f6465762d70726f66696c652e7170796f752e636e"
        override val real: String = "68747470733a2f2f70726f66696c652e7170796f752e636e"
        override val sandbox: String =
            "68747470733a2f2f73616e64626f782d70726f66696c652e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d70726f66696c652e7170796f752e636e"

        /**
         * This path carries /v4 like most ProfileApi paths, but ProfileWeb has its own set of
         * bases.
         */
        val view: String = getServer() + "/v4/view/profile/information"
    }

    object PromotionV2 : Server {
        override val dev: String = "687474703a2f2f6465762d70726f6d6f74696f6e2e7170796f752e636e"
        override val real: String = "68747470733a2f2f70726f6d6f74696f6e2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d70726f6d6f74696f6e2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d70726f6d6f74696f6e2e7170796f752e636e"

        val init: String = getServer() + "/api/init"
        val review: String = getServer() + "/api/review"
        /**
         * reviewClick and moreGamesClick extend the review and moreGames paths with /click, so a
         * change to either parent path has to be repeated in its child.
         */
        val reviewClick: String = getServer() + "/api/review/click"
        val moreGames: String = getServer() + "/api/moregames"
        val moreGamesClick: String = getServer() + "/api/moregames/click"
        val news: String = getServer() + "/news"
        val newsNotice: String = getServer() + "/news/notice"
        val newsSpot: String = getServer() + "/news/soit"
        val newsBanner: String = getServer() + "/news/banner"
        val customView: String = getServer() + "/custom/view"
        val custemBoard: String = getServer() + "/custom/board"
        val direct: String = getServer() + "/news/direct"
        /**
         * This path is on PromotionV2's base and is separate from every URL of the Offerwall
         * object.
         */
        val offerwall: String = getServer() + "/offerwall"
        val uaUser: String = getServer() + "/ua/user"
        val videoEnd: String = getServer() + "/video/end"
        val videoClose: String = getServer() + "/video/close"
        /**
         * bannerList below extends this path to /api/banner/list.
         */
        val banner: String = getServer() + "/api/banner"
        val companion: String = getServer() + "/api/get/companion"

        //CPI CPA
        val cpi: String = getServer() + "/api/cpi"
        val cpa: String = getServer() + "/api/cpa"
        //Navigation
        val navigation: String = getServer() + "/api/dashboard/nav"
        //BannerList
        val bannerList: String = getServer() + "/api/banner/list"
        //NewsLogOpenBanner
        val newsLogOpenBanner: String = getServer() + "/news/log_open/banner_image"
        //NewsLogClickBanner
        val newsLogClickBanner: String = getServer() + "/news/log_click/banner_image"
    }

    object Provision : Server {
        override val dev: String = "687474703a2f2f6465762d70726f766973696f6e2e7170796f752e636e"
        override val real: String = "68747470733a2f2f70726f766973696f6e2e7170796f752e636e"
        override val sandbox: String =
            "68747470733a2f2f73616e64626f782d70726f766973696f6e2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d70726f766973696f6e2e7170796f752e636e"

        val addDownload: String = getServer() + "/provision/add-download"
        val addSetInfo: String = getServer() + "/provision/addset-info"
        val getAgreement: String = getServer() + "/provision/get-agreement"
        val getBlockedCountry: String = getServer() + "/provision/get-blocked-country"
        val getInfo: String = getServer() + "/provision/get-info"
        val getMaintenance: String = getServer() + "/provision/get-maintenance"
        val integration: String = getServer() + "/provision/integration"
        /**
         * This path sits under /configuration instead of /provision, though it uses the same
         * Provision base.
         */
        val verifyRemoteLogging: String = getServer() + "/configuration/verifyRemoteLogging"
    }

    /**
     * Each zone has its own base string here, and the endpoints below append fixed script paths to
     * it.
     */
    object Push : Server {
        override val dev: String = "687474703a2f2f6465762d707573682e7170796f752e636e"
        override val real: String = "687474703a2f2f746573742d707573682e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d707573682e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d707573682e7170796f752e636e"

        /**
         * These paths end in .php, while PushV4's paths have no extension and sit under /push.
         */
        val agreeV1Get: String = getServer() + "/api/agree/v1/get.php"
        val agreeV1Set: String = getServer() + "/api/agree/v1/set.php"
        val confirm: String = getServer() + "/api/confirm.php"
        val sender: String = getServer() + "/api/sender.php"
        val tokenReg: String = getServer() + "/api/token_reg.php"
        val tokenUnreg: String = getServer() + "/api/token_unreg.php"
    }

    object PushV4 : Server {
        override val dev: String = "687474703a2f2f6465762d6e6f74696669636174696f6e2e7170796f752e636e"
        override val real: String = "68747470733a2f2f6e6f74696669636174696f6e2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6e6f74696669636174696f6e2e7170796f752e636e"
        override val test: String = "68747470733a2f2f746573742d6e6f74696669636174696f6e2e7170796f752e636e"

        val agreement: String = getServer() + "/push/agreement"
        val agreementInfo: String = getServer() + "/push/agreement/info"
        val opens: String = getServer() + "/push/opens"
        /**
         * The path is fixed text and is not built from any id value, so every read returns the
         * same string.
         */
        val senderId: String = getServer() + "/push/apps/google/senderId"
        /**
         * The path contains a literal segment 2 between /push and /tokens.
         */
        val tokens: String = getServer() + "/push/2/tokens"
    }

    object SocialApi : Server {
        override val dev: String = "687474703a2f2f6465762d6170692e7170796f752e636e"
        override val real: String = "68747470733a2f2f6170692e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6170692e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6170692e7170796f752e636e"

        val deviceUsePGS: String = getServer() + "/device/use_pgs"
        val user: String = getServer() + "/user"
        val userMe: String = getServer() + "/user/me"
        val userMeNotifications: String = getServer() + "/user/me/notifications"
        val userModify: String = getServer() + "/user/modify_info"
        val users: String = getServer() + "/users"
        /**
         * The v2 endpoints put /v2 before the resource, so userV2 is the base plus /v2/user while
         * user is the base plus /user.
         */
        val userV2: String = getServer() + "/v2/user"
        val userMeV2: String = getServer() + "/v2/user/me"
        val usersV2: String = getServer() + "/v2/users"

        /**
         * guest points at /guest/create, not at /guest. SocialWeb.guestAcquire is the one that
         * ends in /guest, on a different base.
         */
        val guest: String = getServer() + "/guest/create"
        val guestKey: String = getServer() + "/guest/key"
        val guestGenereate: String = getServer() + "/guest/generate"
        val guestAuth: String = getServer() + "/guest/auth"
        val guestLogin: String = getServer() + "/guest/login"

        val deviceRegistered: String = getServer() + "/device/registered"
        val saveDataUpload: String = getServer() + "/savedata/upload"
        val saveDataDownload: String = getServer() + "/savedata/download"
        val saveDataDelete: String = getServer() + "/savedata/delete"
        val uploadImage: String = getServer() + "/upload/image_with_json"
        val wallWrite: String = getServer() + "/wall/write"

        val guestStatusSaveData: String = getServer() + "/guest/status_savedata"
        val socialConnect: String = getServer() + "/social/connect"
        /**
         * This is the catch-all URL of the base plus "/".
         */
        val undefinedRequest: String = getServer() + "/"
    }

    object SocialWeb : Server {
        override val dev: String = "687474703a2f2f6465762d6875622e7170796f752e636e"
        override val real: String = "68747470733a2f2f6875622e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d6875622e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d6875622e7170796f752e636e"

        /**
         * Without this, the getter of server would compile to getServer(), the same JVM signature
         * as the inherited getServer method, and Kotlin rejects that clash. Kotlin code still
         * reads the property as server, while Java code calls serverUrl(). Its value is the bare
         * base with no path.
         */
        @get:JvmName("serverUrl")
        val server: String = getServer()
        val cafe: String = getServer() + "/cafe"
        val game: String = getServer() + "/game"
        val inquiry: String = getServer() + "/inquiry"
        val home: String = getServer() + "/home"
        /**
         * login maps to /auth and logout to /auth/logout_proc, so both share the /auth prefix.
         */
        val login: String = getServer() + "/auth"
        val logout: String = getServer() + "/auth/logout_proc"
        val guestAcquire: String = getServer() + "/guest"
        val guestBind: String = getServer() + "/guest/bind"
        val profile: String = getServer() + "/profile"
        val editProfilePicture: String = getServer() + "/edit/profile/picture"
        val editFacebook: String = getServer() + "/edit/facebook"
        /**
         * This is the catch-all URL of the base plus "/".
         */
        val undefinedRequest: String = getServer() + "/"
    }

    object SocialFriendApi : Server {
        override val dev: String = "687474703a2f2f6465762d667269656e642d6170692e7170796f752e636e"
        override val real: String = "68747470733a2f2f667269656e642d6170692e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d667269656e642d6170692e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d667269656e642d6170692e7170796f752e636e"

        @Deprecated("GCPSDK-294")
        val addressBookSync: String = getServer() + "/api/addressbook/addressbooksync"

        @Deprecated("GCPSDK-294")
        val addressBookSyncCount: String = getServer() + "/api/addressbook/addressbooksynccount"

        val friendsAll: String = getServer() + "/api/friends"
        val friendsInGame: String = getServer() + "/api/friends/game"
        val friendsOutGame: String = getServer() + "/api/friends/other"

        /**
         * The V2 lists insert /v2 after /api, giving /api/v2/friends for friendsAllV2 and
         * /api/friends for friendsAll.
         */
        val friendsAllV2: String = getServer() + "/api/v2/friends"
        val friendsInGameV2: String = getServer() + "/api/v2/friends/game"
        val friendsOutGameV2: String = getServer() + "/api/v2/friends/other"

        val friendsInvite: String = getServer() + "/api/message/get_invitations"
        val messageNotiCount: String = getServer() + "/api/message/noticount"
        val messageWrite: String = getServer() + "/api/message/write"
        val friendsInfo: String = getServer() + "/api/friends/info"
        val friendsRequest: String = getServer() + "/api/friends/request"
        val friendsRejectRequest: String = getServer() + "/api/friends/reject_request"
        val friendsRequestList: String = getServer() + "/api/friends/request_list"
        val friendsReceiveList: String = getServer() + "/api/friends/receive_list"

        val friendsFacebookRequest: String = getServer() + "/api/friends/facebook"
    }

    object SocialFriendWeb : Server {
        override val dev: String = "687474703a2f2f6465762d667269656e642d6875622e7170796f752e636e"
        override val real: String = "68747470733a2f2f667269656e642d6875622e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d667269656e642d6875622e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d667269656e642d6875622e7170796f752e636e"

        /**
         * This is a bare /message path on this object's base, while SocialFriendApi's message
         * endpoints sit under /api/message on another base.
         */
        val message: String = getServer() + "/message"
    }

    /**
     * Firebase Cloud Messaging: the API key is the app's own, from its google-services resources.
     */
    object Fcm {
        /**
         * The property has a getter and no backing field, so each read calls Resource again. A
         * null lookup becomes "", so callers get a String rather than null. Fcm does not implement
         * Server, so the zone has no effect on it.
         */
        val apiKey: String
            get() = Resource.getString("google_api_key") ?: ""
    }

    object Chatbot : Server {
        /**
         * With an empty base, the DEV zone decodes to "", and the endpoint below becomes just its
         * path with no host.
         */
        override val dev: String = ""
        override val real: String = "68747470733a2f2f636861742d63732e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d636861742d63732e7170796f752e636e"
        override val test: String = "68747470733a2f2f746573742d636861742d63732e7170796f752e636e"

        /**
         * In REAL, SANDBOX and TEST the URL is the decoded base followed by /chat/cs.
         */
        val chat: String = getServer() + "/chat/cs"
    }

    object UserEngagement : Server {
        override val dev: String = "687474703a2f2f6465762d636f75706f6e2e7170796f752e636e"
        override val real: String = "68747470733a2f2f636f75706f6e2e7170796f752e636e"
        override val sandbox: String = "68747470733a2f2f73616e64626f782d636f75706f6e2e7170796f752e636e"
        override val test: String = "687474703a2f2f746573742d636f75706f6e2e7170796f752e636e"

        /**
         * The endpoint is a fixed path under the zone base.
         */
        val consumeCoupon: String = getServer() + "/ci/coupon_page/version2/submit"
    }
}
