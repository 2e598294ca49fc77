// Stand-in camera: the Ms family. "GET /cgi-bin/Config.cgi?action=get|set|dir|reardir|del|setcamid
// &property=...[&value=...]" answered as "<code>\n<text>\n" then "key=value" lines (code 0 = OK),
// the album list as XML "<file><name>/path</name><size/><time/></file>", the settings menu XML at
// /menu.xml (R.string.address_xml_menu), thumbnails at /thumb/<path>, files by path, firmware by
// POST /cgi-bin/FWupload.cgi or /UploadFile; events on TCP 8000: "event: sd card plugin|plugout".
// Card layout: folder/{DCIM,Photo,Event} front camera, folder/reardir/{DCIM,Photo,Event} rear.
// settings also holds two device facts: DeviceType (one of the app's "type 1" ids switches the app
// to ms_preferences.json and the recordon/StreamStatus calls) and OsType ("RTK" uploads to
// FWupload.cgi).
package standin.camera

import java.io.File
import java.time.LocalDateTime

internal class MsDevice(private val cam: StandInCamera) : Device {

    /** A menu setting: key (Camera.Menu.<key>), title, ui, options (value to label), default. */
    private class Setting(val key: String, val title: String, val ui: String, val options: List<Pair<String, String>>, val default: String)

    private val menu = listOf(
        Setting("VideoRes", "Video resolution", "UIList", listOf("1080P30" to "1080P 30fps", "720P30" to "720P 30fps"), "1080P30"),
        Setting("ImageRes", "Photo resolution", "UIList", listOf("12M" to "12MP", "8M" to "8MP", "5M" to "5MP"), "12M"),
        Setting("LoopingVideo", "Loop recording", "UIList", listOf("1MIN" to "1 minute", "3MIN" to "3 minutes", "5MIN" to "5 minutes"), "3MIN"),
        Setting("GSensor", "Collision sensor", "UIList", listOf("OFF" to "Off", "LOW" to "Low", "MID" to "Medium", "HIGH" to "High"), "MID"),
        Setting("SoundRecord", "Record audio", "UISwitch", listOf("ON" to "On", "OFF" to "Off"), "ON")
    )

    private val kinds = listOf("DCIM", "Photo", "Event")
    private var uiMode = "VIDEO"
    private var playback = false
    private val logins = ArrayDeque<String>()

    override val eventPort = 8000

    override fun defaults(): Map<String, String> =
        menu.associate { it.key to it.default } + mapOf("DeviceType" to "STANDIN", "OsType" to "Linux")

    override fun cardDirs(): List<File> = kinds.map { File(cam.folder, it) } + kinds.map { File(cam.folder, "reardir/$it") }

    override fun onRecord(on: Boolean) {}

    override fun onCard(inserted: Boolean) = cam.emit("event: sd card ${if (inserted) "plugin" else "plugout"}\n")

    override fun handle(req: HttpRequest): HttpResponse {
        val path = req.path
        return when {
            req.method == "POST" -> {
                // firmware upload (multipart "file")
                if (cam.storeUpload(req) != null) cgi(0) else cgi(-1, "No file")
            }
            path == "/cgi-bin/Config.cgi" -> config(req)
            path == "/$MENU_PATH" -> HttpResponse.text(menuXml(), "text/xml")
            !cam.cardInserted -> HttpResponse.notFound()
            else -> {
                // "/thumb/x", "/reardir/thumb/x" (after the app's front/rear swap) or a file
                val thumb = path.startsWith("/thumb/") || path.startsWith("/reardir/thumb/")
                val rel = path.replaceFirst("/thumb/", "/")
                val f = cam.under(cam.folder, rel) ?: return HttpResponse.notFound()
                if (thumb) cam.thumbnail(f) else HttpResponse.file(f)
            }
        }
    }

    private fun config(req: HttpRequest): HttpResponse {
        val property = req.param("property") ?: ""
        return when (req.param("action")) {
            "get" -> get(property)
            "set" -> {
                // "property=a&value=1&property=b&value=2": each property takes the value after it
                var ok = true
                var prop: String? = null
                req.params.forEach { (k, v) ->
                    if (k == "property") prop = v
                    if (k == "value" && prop != null) {
                        ok = set(prop!!, v) && ok
                        prop = null
                    }
                }
                if (prop != null) ok = false
                if (ok) cgi(0) else cgi(-1, "Fail")
            }
            "dir", "reardir" -> list(req.param("action") == "reardir", property,
                req.param("from")?.toIntOrNull() ?: 0, req.param("count")?.toIntOrNull() ?: 20)
            "del" -> delete(property)
            "setcamid" -> when {
                property.equals("Front", true) -> { cam.cameraId = 0; cgi(0) }
                property.equals("Rear", true) && cam.cameras > 1 -> { cam.cameraId = 1; cgi(0) }
                else -> cgi(-1, "Fail")
            }
            else -> cgi(-1, "Unknown action")
        }
    }

    /** Every property the camera reports, by full name. */
    private fun properties(): Map<String, String> {
        val freeB = maxOf(0L, cam.cardTotal - cam.used(cardDirs()))
        val gb = 1024.0 * 1024 * 1024
        val mb = 1024L * 1024
        val m = linkedMapOf(
            "FWversion" to cam.version,
            "SD0" to if (cam.cardInserted) "READY" else "NO_CARD",
            "CamNum" to "${cam.cameras}",
            "WiFiSSID" to cam.wifiName,
            "WiFiPassd" to cam.wifiPassword,
            "UIMode" to uiMode,
            // free|total as the app's formatSize reads it, and free\total in MB for formatSize1
            "SDInfo" to if (cam.cardInserted) "%.2fGB|%.2fGB".format(java.util.Locale.US, freeB / gb, cam.cardTotal / gb) else "0.00GB|0.00GB",
            "SDInfoMB" to if (cam.cardInserted) "${freeB / mb}MB\\${cam.cardTotal / mb}MB" else "0MB\\0MB",
            "LoginInfo0" to (logins.getOrNull(0) ?: ""),
            "LoginInfo1" to (logins.getOrNull(1) ?: ""),
            "LoginInfo2" to (logins.getOrNull(2) ?: ""),
            "RunningTime" to running()
        )
        synchronized(cam.settings) { m.putAll(cam.settings) }
        val out = linkedMapOf<String, String>()
        m.forEach { (k, v) -> out["Camera.Menu.$k"] = v }
        out["Camera.Preview.Source.Totals"] = "${cam.cameras}"
        out["Camera.Preview.MJPEG.status.mode"] = if (uiMode == "PHOTO") "Photomode" else "Videomode"
        out["Camera.Preview.MJPEG.status.record"] = if (cam.recording) "Recording" else "Standby"
        out["Camera.Preview.RTSP.av"] = "4"
        out["FrontCam"] = "rtsp://${cam.host}/liveRTSP/av4"
        if (cam.cameras > 1) out["RearCam"] = "rtsp://${cam.host}/liveRTSP/av5"
        return out
    }

    private fun running(): String {
        val s = (System.currentTimeMillis() - cam.startTime) / 1000
        return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    /** "Camera.Menu.*" style wildcards, full names, and short names of Camera.Menu.<name>. */
    private fun get(property: String): HttpResponse {
        val all = properties()
        val hit = when {
            property.endsWith("*") -> all.filterKeys { it.startsWith(property.dropLast(1)) }
            all.containsKey(property) -> mapOf(property to all[property]!!)
            all.containsKey("Camera.Menu.$property") -> mapOf("Camera.Menu.$property" to all["Camera.Menu.$property"]!!)
            else -> emptyMap()
        }
        if (hit.isEmpty()) return cgi(-1, "Unknown property")
        return cgi(0, "OK", hit.entries.joinToString("") { "${it.key}=${it.value}\n" })
    }

    private fun set(property: String, value: String): Boolean {
        val key = property.removePrefix("Camera.Menu.")
        return when (key) {
            "Playback" -> {
                when (value) {
                    "heartbeat" -> cam.heartbeats++
                    "enter" -> playback = true
                    "exit" -> playback = false
                    else -> return false
                }
                true
            }
            "StreamStatus" -> { cam.heartbeats++; true }
            "Setting" -> value == "enter" || value == "exit"
            "Video" -> when (value) {
                "record" -> record(!cam.recording)
                "recordon" -> record(true)
                "recordoff" -> record(false)
                "capture" -> capture()
                else -> false
            }
            "TimeSettings" -> {
                val p = value.split('$').mapNotNull { it.toIntOrNull() }
                if (p.size != 6) return false
                runCatching { cam.clock = LocalDateTime.of(p[0], p[1], p[2], p[3], p[4], p[5]) }.isSuccess
            }
            "StorageInfo" -> {
                logins.addFirst(value)
                while (logins.size > 3) logins.removeLast()
                true
            }
            "Net", "Net.Dev.1.Type", "Camera.System.Power" -> true // AP restart / power: nothing to keep
            "SD0" -> {
                if (!cam.cardInserted || (value != "format" && value != "1")) return false
                cam.recording = false
                cam.format(cardDirs())
                true
            }
            "FactoryReset" -> { cam.resetSettings(keep = setOf("DeviceType", "OsType")); uiMode = "VIDEO"; true }
            "UIMode" -> {
                if (value.isEmpty()) return false
                uiMode = value.uppercase()
                true
            }
            "Net.WIFI_AP.SSID", "WiFiSSID" -> value.isNotEmpty().also { if (it) cam.wifiName = value }
            "Net.WIFI_AP.CryptoKey", "WiFiPassd", "WiFiPassWd" -> (value.length >= 8).also { if (it) cam.wifiPassword = value }
            else -> {
                val s = menu.firstOrNull { it.key.equals(key, true) } ?: return false
                if (s.options.none { it.first == value }) return false
                cam.settings[s.key] = value
                true
            }
        }
    }

    private fun record(on: Boolean): Boolean {
        if (on && !cam.cardInserted) return false
        cam.recording = on
        return true
    }

    private fun capture(): Boolean {
        if (!cam.cardInserted) return false
        val dirs = listOf(File(cam.folder, "Photo")) + if (cam.cameras > 1) listOf(File(cam.folder, "reardir/Photo")) else emptyList()
        cam.takePhoto(dirs) { d, n, _ -> StandInCamera.stamp("yyyyMMdd_HHmmss", d) + "_%03d.JPG".format(n) }
        return true
    }

    /** action=dir|reardir: a window of the DCIM, Photo or Event folder, newest first. */
    private fun list(rear: Boolean, kind: String, from: Int, count: Int): HttpResponse {
        val name = kinds.firstOrNull { it.equals(kind, true) } ?: return cgi(-1, "Unknown folder")
        if (rear && cam.cameras < 2) return cgi(-1, "No rear camera")
        val rel = if (rear) "reardir/$name" else name
        val files = if (cam.cardInserted) cam.files(File(cam.folder, rel)) else emptyList()
        val page = files.drop(maxOf(0, from)).take(maxOf(0, count))
        val body = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<$name>\n")
        page.forEach { f ->
            body.append("<file>\n<name>/$rel/${f.name}</name>\n<format>${f.extension.lowercase()}</format>\n")
                .append("<size>${f.length()}</size>\n<attr>RW</attr>\n")
                .append("<time>${StandInCamera.stamp("yyyy-MM-dd HH:mm:ss", java.util.Date(f.lastModified()))}</time>\n</file>\n")
        }
        body.append("<amount>${page.size}</amount>\n</$name>\n")
        return HttpResponse.text(body.toString(), "text/xml")
    }

    /** action=del&property=$DCIM$x.MP4 ("/" sent as "$"). */
    private fun delete(property: String): HttpResponse {
        var p = property.replace('$', '/')
        if (p.startsWith("http:", true)) p = p.substringAfter("//").substringAfter('/')
        val f = cam.under(cam.folder, p)
        if (!cam.cardInserted || f == null || !f.isFile) return cgi(-1, "Fail")
        f.delete()
        return cgi(0)
    }

    /** The settings menu XML, built from the settings this camera offers. */
    private fun menuXml(): String {
        val b = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<menulist>\n")
        fun menu(id: String, title: String, ui: String, inner: String = "") =
            b.append("<menu id=\"$id\" title=\"$title\" uiType=\"$ui\">\n$inner</menu>\n")
        fun item(id: String, text: String) = "<item id=\"$id\">$text</item>\n"
        val erase = "<description>Formatting erases every file on the card.</description>\n"
        menu("header_video", "Recording", "UIHeader")
        menu.forEach { s -> menu(s.key, s.title, s.ui, s.options.joinToString("") { item(it.first, it.second) }) }
        menu("header_wifi", "Wi-Fi", "UIHeader")
        menu("Net.WIFI_AP.SSID", "Wi-Fi name", "UIAction")
        menu("Net.WIFI_AP.CryptoKey", "Wi-Fi password", "UIAction")
        menu("header_system", "System", "UIHeader")
        menu("SDInfo", "Storage", "UIStorage", "<itemMenu id=\"SD0\" title=\"Format card\">\n$erase</itemMenu>\n")
        menu("SD0", "Format card", "UISDFormat", erase)
        menu("FactoryReset", "Factory reset", "UIReset", "<description>Restore every setting to its default?</description>\n")
        menu("About", "About device", "UIAbout", item("LoginInfo0", "This login") + item("LoginInfo1", "Previous login") +
            item("LoginInfo2", "Earlier login") + item("RunningTime", "Running time") + item("FWversion", "Firmware version"))
        menu("fw_version", "Firmware version", "UIText")
        menu("fw_update", "Firmware update", "UIUpload", "<description>Pick a firmware file (.bin or .zip).</description>\n")
        return b.append("</menulist>\n").toString()
    }

    /** A Config.cgi reply: code, text, then key=value lines. */
    private fun cgi(code: Int, text: String = "OK", lines: String = "") = HttpResponse.text("$code\n$text\n$lines")

    companion object {
        /** Value of R.string.address_xml_menu. */
        const val MENU_PATH = "menu.xml"
    }
}
