// Stand-in camera: the Hisi family. "GET /cgi-bin/hisnet/<name>.cgi[?-key=value&...]" answered
// with 'var key="value";' lines; a failure is 'var SvrFuncResult="<code>";' (the app's -2222 exec
// failed, -4444 type error). getdirfilelist answers "path;path;". Files and their .THM thumbnails
// by path. Events: after client.cgi?-operation=register&-ip=<phone> the camera connects to
// <phone>:9002 and writes one JSON object per event ({"eventid":"STATEMNG_START"|"STATEMNG_STOP",
// "arg2":"NORM_REC",...}, {"eventid":"PDT_PARAM_CHANGE","arg1":<type>,"arg2":<value>}).
// Card layout: folder/{emr,norm,photo} (getdircapability order: emergency, normal, photo); front
// and rear files are named yyyy_MM_dd_HHmmss_F.MP4 / _B.MP4. settings also holds the device facts
// "sp" (the app requires "XYW") and "rtspswitch" ("YES": the live stream stops while the camera
// switches).
package standin.camera

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal class HisiDevice(private val cam: StandInCamera) : Device {

    /** A setting: type name, allowed values, default. */
    private class Setting(val type: String, val options: List<String>, val default: String)

    private val params = listOf(
        Setting("MEDIAMODE", listOf("1080P30", "720P30"), "1080P30"),
        Setting("Rec_Split_Time", listOf("1MIN", "3MIN", "5MIN"), "3MIN"),
        Setting("OSD", listOf("ON", "OFF"), "ON"),
        Setting("AUDIO", listOf("ON", "OFF"), "ON"),
        Setting("GSENSOR", listOf("OFF", "LOW", "MID", "HIGH"), "MID"),
        Setting("VOLUME", (0..100).map { "$it" }, "60")
    )

    private val dirs = listOf("emr", "norm", "photo")
    /** Other names the app may use for the folders before it has read getdircapability. */
    private val aliases = mapOf("event" to "emr", "video" to "norm", "photo" to "photo")
    private var workMode = "NORM_REC"
    /** ENTER_SET / ENTER_PLAYBACK while the app is in settings or the album, else "". */
    private var phase = ""

    override val eventPort = 0

    override fun defaults(): Map<String, String> = params.associate { it.type to it.default } + mapOf("sp" to "XYW", "rtspswitch" to "NO")

    override fun cardDirs(): List<File> = dirs.map { File(cam.folder, it) }

    override fun onRecord(on: Boolean) = event(if (on) "STATEMNG_START" else "STATEMNG_STOP", "", workMode)

    override fun onCard(inserted: Boolean) {}

    private fun event(id: String, arg1: String, arg2: String) =
        cam.emit("{\"eventid\":\"$id\",\"arg1\":\"$arg1\",\"arg2\":\"$arg2\",\"result\":\"0\",\"payload\":\"\"}")

    override fun handle(req: HttpRequest): HttpResponse {
        var path = req.path
        var query = req.params
        // "hisnet/?getdirfilelist.cgi?&-dir=..." when the cgi name came in as the query
        if (path.endsWith("/hisnet/") && req.rawQuery.contains(".cgi")) {
            path += req.rawQuery.substringBefore('?')
            query = parseQuery(req.rawQuery.substringAfter('?', ""))
        }
        if (!path.startsWith(CGI)) {
            if (!cam.cardInserted) return HttpResponse.notFound()
            val f = cam.under(cam.folder, path) ?: return HttpResponse.notFound()
            return if (f.extension.equals("THM", true) && !f.isFile) cam.thumbnail(f) else HttpResponse.file(f)
        }
        val p = query.associate { it.first.removePrefix("-") to it.second }
        return cgi(path.removePrefix(CGI).removeSuffix(".cgi"), p)
    }

    private fun cgi(name: String, p: Map<String, String>): HttpResponse = when (name) {
        "getdirfilelist" -> fileList(p)
        "getdeviceattr" -> vars("model" to "StandIn", "softversion" to cam.version,
            "sp" to (cam.settings["sp"] ?: ""), "rtspswitch" to (cam.settings["rtspswitch"] ?: ""))
        "getpreviewcamid" -> vars("previewcamid" to cam.cameraId)
        "getcamchnl" -> {
            val id = p["camid"]?.toIntOrNull()
            if (id == null || id !in 0 until cam.cameras) fail() else vars("camchnl" to id)
        }
        "getcamnum" -> vars("camnum" to cam.cameras)
        "voswitch" -> if (cam.cameras < 2) fail() else { cam.cameraId = (cam.cameraId + 1) % cam.cameras; done() }
        "setsystime" -> runCatching {
            cam.clock = LocalDateTime.parse(p["time"], DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        }.fold({ done() }, { fail(ERROR_FORMAT) })
        "getworkmode" -> vars("workmode" to workMode)
        "setworkmode" -> when (val m = p["workmode"] ?: "") {
            "NORM_REC", "PHOTO", "EMR" -> {
                if (m != workMode) cam.recording = false
                workMode = m
                done()
            }
            "ENTER_SET", "ENTER_PLAYBACK" -> { phase = m; done() }
            "EXIT_SET", "EXIT_PLAYBACK" -> { phase = ""; done() }
            else -> fail(ERROR_TYPE)
        }
        "getworkstate" -> vars("workmode" to workMode, "running" to cam.recording, "emrrecord" to false)
        "workmodecmd" -> when (p["cmd"]) {
            "start" -> when {
                !cam.cardInserted -> fail()
                workMode == "PHOTO" -> { photo(); done() }
                else -> { cam.recording = true; done() }
            }
            "stop" -> { cam.recording = false; done() }
            "trigger" -> if (cam.cardInserted) { photo(); done() } else fail()
            else -> fail(ERROR_TYPE)
        }
        "getsdstatus" -> {
            val mb = 1024L * 1024
            val free = if (cam.cardInserted) maxOf(0L, cam.cardTotal - cam.used(cardDirs())) / mb else 0
            val total = if (cam.cardInserted) cam.cardTotal / mb else 0
            vars("sdstatus" to if (cam.cardInserted) 1 else 0, "sdfreespace" to free, "sdtotalspace" to total)
        }
        "sdcommand" -> if (!cam.cardInserted || !p.containsKey("format")) fail() else {
            cam.recording = false
            cam.format(cardDirs())
            done()
        }
        "getdircapability" -> vars("capability" to dirs.joinToString(","))
        "getdirfilecount" -> dir(p["dir"])?.let { vars("count" to files(it).size) } ?: fail(ERROR_TYPE)
        "deletefile" -> {
            // the path's parts come joined by '/' or, from a relative path, by '&'
            var n = p.entries.joinToString("/") { if (it.key == "name") it.value else it.key }
            if (n.contains("://")) n = n.substringAfter("://").substringAfter('/')
            val f = cam.under(cam.folder, n)
            if (!cam.cardInserted || f == null || !f.isFile) fail() else {
                f.delete()
                File(f.parentFile, f.nameWithoutExtension + ".THM").delete()
                done()
            }
        }
        "getwifi" -> vars("wifissid" to cam.wifiName, "wifikey" to cam.wifiPassword)
        "setwifi" -> {
            val ssid = p["wifissid"]
            val key = p["wifikey"]
            when {
                !ssid.isNullOrEmpty() -> { cam.wifiName = ssid; done() }
                key != null && key.length >= 8 -> { cam.wifiPassword = key; done() }
                else -> fail()
            }
        }
        "getcamparam", "getcommparam" -> {
            val t = p["type"] ?: ""
            if (params.none { it.type == t }) fail(ERROR_TYPE) else vars("value" to (cam.settings[t] ?: ""))
        }
        "getcamparamcapability", "getcommparamcapability" ->
            params.firstOrNull { it.type == p["type"] }?.let { vars("capability" to it.options.joinToString(",")) } ?: fail(ERROR_TYPE)
        "setcamparam", "setcommparam" -> {
            val s = params.firstOrNull { it.type == p["type"] }
            val v = p["value"] ?: ""
            if (s == null || v !in s.options) fail(ERROR_TYPE) else {
                cam.settings[s.type] = v
                event("PDT_PARAM_CHANGE", s.type, v)
                done()
            }
        }
        "reset" -> {
            cam.resetSettings(keep = setOf("sp", "rtspswitch"))
            workMode = "NORM_REC"
            done()
        }
        "client" -> when (p["operation"]) {
            "register" -> {
                val ip = p["ip"] ?: ""
                if (ip.isEmpty()) fail() else { cam.connectEvents(ip, 9002); done() }
            }
            "unregister" -> { cam.dropEvents(); done() }
            else -> fail(ERROR_TYPE)
        }
        else -> fail(ERROR_TYPE)
    }

    /** "path;path;" of -dir, newest first; -start inclusive, -end exclusive. */
    private fun fileList(p: Map<String, String>): HttpResponse {
        val d = dir(p["dir"]) ?: return fail(ERROR_TYPE)
        val all = files(d)
        val start = (p["start"]?.toIntOrNull() ?: 0).coerceIn(0, all.size)
        val end = (p["end"]?.toIntOrNull() ?: all.size).coerceIn(start, all.size)
        return HttpResponse.text(all.subList(start, end).joinToString("") { "$d/${it.name};" })
    }

    private fun dir(name: String?): String? {
        val n = name?.lowercase() ?: return null
        return dirs.firstOrNull { it == n } ?: aliases[n]
    }

    private fun files(dir: String) = if (cam.cardInserted) cam.files(File(cam.folder, dir)) else emptyList()

    private fun photo() {
        val marks = if (cam.cameras > 1) listOf("F", "B") else listOf("F")
        cam.takePhoto(marks.map { File(cam.folder, "photo") }) { d, n, i ->
            StandInCamera.stamp("yyyy_MM_dd_HHmmss", d) + "_%03d%s.JPG".format(n, marks[i])
        }
    }

    private fun vars(vararg kv: Pair<String, Any>) = HttpResponse.text(kv.joinToString("") { "var ${it.first}=\"${it.second}\";\n" })

    /** A success with nothing to report. */
    private fun done() = vars("Success" to 1)

    private fun fail(code: Int = ERROR_EXEC) = vars("SvrFuncResult" to code)

    private companion object {
        const val CGI = "/cgi-bin/hisnet/"
        const val ERROR_EXEC = -2222
        const val ERROR_TYPE = -4444
        const val ERROR_FORMAT = -5555
    }
}
