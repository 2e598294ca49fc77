package m.mifan.acase

import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import cn.renvofen.zs.ui.camera.album.Album
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.cameraHost
import m.mifan.acase.core.getWifiRouteAddress
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo
import standin.camera.StandInCamera

/**
 * Starts the stand-in camera of a family on this machine, at its family's address on the loopback
 * (the "camera.network" setting), and gives the phone that family's Wi-Fi gateway.
 */
class CameraRule(private val family: StandInCamera.Family) : ExternalResource() {

    lateinit var camera: StandInCamera
    lateinit var folder: File

    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        Album.forgetMediaFolders()
        System.setProperty("camera.network", NETWORK)
        folder = Files.createTempDirectory("camera").toFile()
        val gateway = when (family) {
            StandInCamera.Family.LY -> "192.168.1.254"
            StandInCamera.Family.MS -> "192.168.1.1"
            StandInCamera.Family.HISI -> "192.168.0.1"
        }
        camera = StandInCamera(family, folder, cameraHost(gateway)).also { it.start() }
        setGateway(gateway)
    }

    override fun after() {
        CaseManager.activeCase.release()
        camera.stop()
        folder.deleteRecursively()
    }

    /** The phone joined the camera's Wi-Fi: its gateway is the camera's address. */
    fun setGateway(ip: String) {
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply {
            gateway = ip.split(".").map { it.toInt() }.reversed().fold(0) { acc, b -> (acc shl 8) or b }
        })
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID(camera.wifiName)
            shadowOf(this).setMacAddress("02:00:00:00:00:0${family.ordinal}")
            shadowOf(this).setBSSID("02:00:00:00:01:0${family.ordinal}")
        })
        // The camera's Wi-Fi is the phone's active network.
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    }

    /** The case the app picks from the gateway. */
    fun connectCase(): Case {
        CaseManager.setCaseInstance(CaseManager.getChip(getWifiRouteAddress(context)!!))
        return CaseManager.activeCase
    }

    companion object {
        const val NETWORK = "127.0"
    }
}

/**
 * Runs block on the main dispatcher, as the app's view models do, letting Robolectric's main
 * looper and its clock run until it completes.
 */
fun <T> onMain(timeoutMillis: Long = 60_000, block: suspend CoroutineScope.() -> T): T {
    val job = CoroutineScope(Dispatchers.Main).async(block = block)
    idleUntil(timeoutMillis) { job.isCompleted }
    return job.getCompleted()
}

/** Lets the main looper run, its clock advancing, until condition holds. */
fun idleUntil(timeoutMillis: Long = 60_000, condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        looper.idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}
