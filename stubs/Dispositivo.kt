// The device's parts that Robolectric lacks, installed by the tests and the start command as a phone
// has them: the AndroidKeyStore (AlmacenAndroid) and trust in the stand-in's certificate, as a
// phone whose user installed that certificate would trust it.
package stubs

import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object Dispositivo {

    fun preparar() {
        AlmacenAndroid.instalar()
        val almacen = KeyStore.getInstance("PKCS12")
        Odoo.certificado().inputStream().use { almacen.load(it, Odoo.CLAVE_ALMACEN.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance("PKIX")
        tmf.init(almacen)
        val ssl = SSLContext.getInstance("TLS", "SunJSSE")
        ssl.init(null, tmf.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    }
}
