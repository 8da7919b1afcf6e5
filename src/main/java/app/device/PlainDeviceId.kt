/*
 * Hashes the device id alone: its UTF-8 bytes go through SHA-256, and DEFAULT Base64 gives 44
 * characters plus a trailing newline.
 */
package app.device

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest

class PlainDeviceId(private val deviceId: String) : DeviceId {
  override fun getHash(): String {
    ByteArrayOutputStream(16).use { os ->
      DataOutputStream(os).use { dos ->
        dos.write(deviceId.toByteArray())
      }
      return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(os.toByteArray()), Base64.DEFAULT)
    }
  }
}
