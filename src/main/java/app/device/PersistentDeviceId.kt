/*
 * Builds a per-install device hash: construction loads a random UUID from private shared
 * preferences, creating and saving one on first use, and getHash hashes the given device id
 * together with that UUID.
 */
package app.device

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

class PersistentDeviceId(private val deviceId: String, context: Context) : DeviceId {
  companion object {}

  /**
   * Read once per instance; apply() saves asynchronously, and a stored value that is not a valid
   * UUID makes fromString throw.
   */
  private val identity: UUID = context.getSharedPreferences("com.alsavik.framework.preferences", Context.MODE_PRIVATE)
    .run {
      val value = getString("framework.app.identity", null)
      value?.let { UUID.fromString(value) } ?: run {
        val uuid = UUID.randomUUID()
        edit().putString("framework.app.identity", uuid.toString()).apply()
        uuid
      }
    }

  /**
   * Big-endian 16 bytes: high 64 bits, then low.
   */
  private fun UUID.toBytes(): ByteArray =
    with(ByteArray(16)) {
      ByteBuffer.wrap(this).run {
        putLong(this@toBytes.mostSignificantBits)
        putLong(this@toBytes.leastSignificantBits)
        array()
      }
    }

  override fun getHash(): String {
    ByteArrayOutputStream(16).use { os ->
      DataOutputStream(os).use { dos ->
        dos.write(deviceId.toByteArray())
        dos.write(identity.toBytes())
      }
      return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(os.toByteArray()), Base64.DEFAULT)
    }
  }
}
