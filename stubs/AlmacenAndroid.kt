// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory KeyStore and an
// AES KeyGenerator that reads the alias and size of a KeyGenParameterSpec, so that Llave's
// EncryptedSharedPreferences (MasterKey, Tink) store and read back for real. The JDK does AES/GCM.
// Installed by the tests and the start command, as a device has it; never by the app.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Imitates AndroidKeyStore in memory: Generador writes each key into the shared map claves under
 * the spec's alias, and Almacen reads it from there. Unlike Android, keys do not outlive the
 * process and their raw bytes stay readable.
 */
class AlmacenAndroid : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore en memoria") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", Generador::class.java.name)
    }

    companion object {
        val claves = ConcurrentHashMap<String, SecretKey>()

        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.insertProviderAt(AlmacenAndroid(), 1)
        }
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (claves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            claves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(claves.keys.toList())
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generador : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private val azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize }
        /**
         * Only the alias and size are read here; the spec's purposes, block modes and padding are
         * ignored, while Android enforces them.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
        }

        override fun engineGenerateKey(): SecretKey {
            val clave = SecretKeySpec(ByteArray(bits / 8).also { azar.nextBytes(it) }, "AES")
            alias?.let { claves[it] = clave }
            return clave
        }
    }
}
