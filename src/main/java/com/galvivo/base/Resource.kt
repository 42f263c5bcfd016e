package com.galvivo.base

import android.content.Context
import android.util.Xml
import com.galvivo.Configuration
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.InputStream

/**
 * The SDK's resources, looked up by name (the SDK ships no R of its own to the game), and its
 * raw, XML and plain files.
 */
object Resource {

    private fun identifier(context: Context?, name: String?, type: String): Int {
        val ctx = context ?: Configuration.getContext() ?: return 0
        if (name.isNullOrEmpty()) return 0
        return ctx.resources.getIdentifier(name, type, ctx.packageName)
    }

    @JvmStatic
    fun getViewId(context: Context?, name: String?): Int = identifier(context, name, "id")

    @JvmStatic
    fun getLayoutId(context: Context?, name: String?): Int = identifier(context, name, "layout")

    @JvmStatic
    fun getDrawableId(context: Context?, name: String?): Int = identifier(context, name, "drawable")

    /**
     * The style "Hive" or, for a child style such as "Promotion", "Hive.Promotion".
     */
    @JvmStatic
    @JvmOverloads
    fun getHiveStyleId(context: Context?, style: String? = null): Int =
        identifier(context, if (style.isNullOrEmpty()) "Hive" else "Hive.$style", "style")

    /**
     * @return the string in the current language, or null if the SDK has no string of that name
     */
    @JvmStatic
    fun getString(context: Context?, name: String?): String? {
        val id = identifier(context, name, "string")
        if (id == 0) return null
        return (context ?: Configuration.getContext()).getString(id)
    }

    @JvmStatic
    fun getString(name: String?): String? = getString(null, name)

    @JvmStatic
    fun getColor(context: Context?, name: String?): Int {
        val id = identifier(context, name, "color")
        return if (id == 0) 0 else (context ?: Configuration.getContext()).getColor(id)
    }

    @JvmStatic
    fun getDimensionPixelSize(context: Context?, name: String?): Int {
        val id = identifier(context, name, "dimen")
        return if (id == 0) 0 else (context ?: Configuration.getContext()).resources.getDimensionPixelSize(id)
    }

    /**
     * @param name the raw resource's name without extension
     * @return its stream, or null if there is none
     */
    @JvmStatic
    fun openRawResource(context: Context?, name: String?): InputStream? {
        val id = identifier(context, name, "raw")
        return if (id == 0) null else (context ?: Configuration.getContext()).resources.openRawResource(id)
    }

    /**
     * Converts an XML document to JSON: the root element becomes the only key, an element with only
     * text becomes its text, other elements become objects whose attributes are keys "@name" and
     * whose child elements are keys by name (an array when a name repeats; the text of a mixed
     * element under "#text").
     * @return null if the stream is no well-formed XML
     */
    @JvmStatic
    fun readXmlToJSON(inputStream: InputStream?): JSONObject? {
        if (inputStream == null) return null
        return try {
            inputStream.use {
                val parser = Xml.newPullParser()
                parser.setInput(it, null)
                while (parser.next() != XmlPullParser.START_TAG) {
                    if (parser.eventType == XmlPullParser.END_DOCUMENT) return null
                }
                JSONObject().put(parser.name, readElement(parser))
            }
        } catch (e: Exception) {
            LoggerImpl.w("[Resource] readXmlToJSON: $e")
            null
        }
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private fun readElement(parser: XmlPullParser): Any {
        val json = JSONObject()
        for (i in 0 until parser.attributeCount) {
            json.put("@" + parser.getAttributeName(i), parser.getAttributeValue(i))
        }
        val text = StringBuilder()
        while (parser.next() != XmlPullParser.END_TAG) {
            when (parser.eventType) {
                XmlPullParser.TEXT -> text.append(parser.text)
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    val child = readElement(parser)
                    when (val present = json.opt(name)) {
                        null -> json.put(name, child)
                        is JSONArray -> present.put(child)
                        else -> json.put(name, JSONArray().put(present).put(child))
                    }
                }
            }
        }
        val value = text.toString().trim()
        if (json.length() == 0) return value
        if (value.isNotEmpty()) json.put("#text", value)
        return json
    }

    @JvmStatic
    fun isExistFile(context: Context?, path: String?): Boolean {
        val ctx = context ?: Configuration.getContext() ?: return false
        return path != null && File(ctx.filesDir, path).exists()
    }

    /**
     * @return the file's text, or null if it cannot be read
     */
    @JvmStatic
    fun readFile(file: File?): String? = try {
        file?.readText()
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun writeFile(file: File?, text: String?): Boolean = try {
        file!!.parentFile?.mkdirs()
        file.writeText(text ?: "")
        true
    } catch (e: Exception) {
        false
    }
}
