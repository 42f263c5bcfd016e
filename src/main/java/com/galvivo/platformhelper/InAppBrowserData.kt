package com.galvivo.platformhelper

/** The page an in-app browser opens. */
class InAppBrowserData(val url: String)
