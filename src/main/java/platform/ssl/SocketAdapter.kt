/*
 * Per-socket TLS hooks: whether a socket is handled, whether the platform is present, the
 * negotiated protocol, and TLS extension setup.
 */
package platform.ssl

import okhttp3.Protocol as c0_2
import javax.net.ssl.SSLSocket

interface SocketAdapter {
    fun isSupported(sslSocket: SSLSocket): Boolean

    val isPlatformAvailable: Boolean

    fun getSelectedProtocol(sslSocket: SSLSocket): String?

    fun configureTlsExtensions(
            sslSocket: SSLSocket,
            hostname: String?,
            protocols: List<c0_2>
    )
}
