package com.galvivo.social

/**
 * Property keys of the Hive social session, the same ones the Java SocialHive and Auth code read.
 */
object SocialKeys {
    const val UID = "social.uid"
    const val UID_SESSION_TOKEN = "social.session_token"
    const val PEPPERMINT = "peppermint"
    const val PEPPERMINT_GUEST = "peppermint_guest"
    const val PEPPERMINT_GUEST_UID = "peppermint_guest_uid"
    const val PGS_PLAYERID = "social.pgs.playerid"
    const val DID = "auth.did"
}
