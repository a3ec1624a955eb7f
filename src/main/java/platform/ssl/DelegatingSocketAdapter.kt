/*
 * Defers building a real SocketAdapter until the factory accepts a socket, then forwards protocol
 * queries and TLS setup to it. Before that, those calls do nothing or return null.
 */
package platform.ssl

import okhttp3.Protocol as c0_2
import javax.net.ssl.SSLSocket

/** Adapter that creates its delegate from the factory once a supported socket is seen  */
class DelegatingSocketAdapter(
        private val socketAdapterFactory: SocketAdapterFactory
) : SocketAdapter {

    private var delegate: SocketAdapter? = null

    /**
     * Synchronized so that concurrent first calls create only one delegate. Once set, the delegate
     * is returned for every later socket without asking the factory again. Example: an unsupported
     * first socket gets null, and a supported second one creates and caches the delegate.
     */
    @Synchronized
    private fun getDelegate(socket: SSLSocket): SocketAdapter? {
        if (delegate == null && socketAdapterFactory.isSupported(socket)) {
            delegate = socketAdapterFactory.create(socket)
        }
        return delegate
    }

    override fun isSupported(sslSocket: SSLSocket): Boolean {
        return socketAdapterFactory.isSupported(sslSocket)
    }

    /**
     * Returns true whatever the factory says; support is decided per socket through isSupported.
     */
    override val isPlatformAvailable: Boolean
        get() = true

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return getDelegate(sslSocket)?.getSelectedProtocol(sslSocket)
    }

    override fun configureTlsExtensions(
            sslSocket: SSLSocket,
            hostname: String?,
            protocols: List<c0_2>
    ) {
        getDelegate(sslSocket)?.configureTlsExtensions(sslSocket, hostname, protocols)
    }

    interface SocketAdapterFactory {
        fun isSupported(sslSocket: SSLSocket): Boolean

        fun create(sslSocket: SSLSocket): SocketAdapter
    }
}
