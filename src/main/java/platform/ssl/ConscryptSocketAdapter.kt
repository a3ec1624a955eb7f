/*
 * Implements SocketAdapter with Conscrypt's static socket calls. Each method first checks that the
 * socket is a Conscrypt socket, and otherwise does nothing or returns null. The companion factory
 * lets DelegatingSocketAdapter build one lazily, only when the Conscrypt platform is supported and
 * the socket is Conscrypt's.
 */
package platform.ssl

import okhttp3.Protocol as c0_2
import okhttp3.internal.platform.ConscryptPlatform
import okhttp3.internal.platform.Platform
import org.conscrypt.Conscrypt
import javax.net.ssl.SSLSocket

/**
 * Adapter that sets session tickets and ALPN protocols through Conscrypt.
 */
class ConscryptSocketAdapter : SocketAdapter {

    override fun isSupported(sslSocket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(sslSocket)
    }

    override val isPlatformAvailable: Boolean
        get() = ConscryptPlatform.isSupported

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Returns the application protocol that Conscrypt negotiated through ALPN, or null for
        // sockets that are not Conscrypt's.
        return if (isSupported(sslSocket)) {
            Conscrypt.getApplicationProtocol(sslSocket)
        } else null
    }

    override fun configureTlsExtensions(
            sslSocket: SSLSocket,
            hostname: String?,
            protocols: List<c0_2>
    ) {
        if (isSupported(sslSocket)) {
            // Session tickets are turned on, then Platform.alpnProtocolNames turns the Protocol
            // list into the name strings offered in the handshake.
            Conscrypt.setUseSessionTickets(sslSocket, true)
            val names = Platform.alpnProtocolNames(protocols)
            Conscrypt.setApplicationProtocols(sslSocket, names!!.toTypedArray<String?>())
        }
    }

    companion object {
        /**
         * Unlike the adapter's own isSupported, the factory also requires
         * ConscryptPlatform.isSupported, so a delegate is created only when both checks pass.
         */
        val factory: DelegatingSocketAdapter.SocketAdapterFactory = object : DelegatingSocketAdapter.SocketAdapterFactory {
            override fun isSupported(sslSocket: SSLSocket): Boolean {
                return ConscryptPlatform.isSupported && Conscrypt.isConscrypt(sslSocket)
            }

            override fun create(sslSocket: SSLSocket): SocketAdapter {
                return ConscryptSocketAdapter()
            }
        }
    }
}
