/*
 * Models the outcome of a sync or login step as a closed set of serializable results, each fixing
 * a success flag in the base class: Login and SyncComplete pass true, Failure and SyncFailure pass
 * false. Each subclass hand-writes equals, hashCode and toString over all its constructor fields,
 * so results compare by content rather than identity.
 */
package app.device

import java.io.Serializable
import java.util.Date

sealed class SyncResult(private val success: Boolean) : Serializable {

  /**
   * Equality compares cause with Throwable's own equals, which is identity unless a subclass
   * overrides it, so two failures wrapping distinct but alike exceptions differ.
   */
  class Failure(private val code: String, private val message: String, val cause: Throwable?) : SyncResult(false) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Failure) return false

      if (this.code != other.code) return false
      if (this.message != other.message) return false
      if (this.cause != other.cause) return false

      return true
    }

    override fun hashCode(): Int {
      var result = code.hashCode()
      result = 31 * result + message.hashCode()
      // A null cause adds 0, matching equals, where two null causes are equal.
      result = 31 * result + (cause?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String = "Failure(code=$code, message=$message, cause=$cause)"
  }

  /**
   * provider may be null; equals and hashCode treat two nulls as a match.
   */
  class Login(private val type: String, private val egId: String, private val provider: String?) : SyncResult(true) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is Login) return false

      if (this.type != other.type) return false
      if (this.egId != other.egId) return false
      if (this.provider != other.provider) return false

      return true
    }

    override fun hashCode(): Int {
      var result = type.hashCode()
      result = 31 * result + egId.hashCode()
      result = 31 * result + (provider?.hashCode() ?: 0)
      return result
    }

    override fun toString(): String = "Login(type=$type, egId=$egId, provider=$provider)"
  }

  class SyncComplete(val egId: String, private val from: String, val to: String, val data: Map<String, Any?>,
                     private val at: Date) : SyncResult(true) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is SyncComplete) return false

      if (this.egId != other.egId) return false
      if (this.from != other.from) return false
      if (this.to != other.to) return false
      // Map equality is by entries, whatever the map implementation; Java serialization of this
      // result needs every value in data to be Serializable.
      if (this.data != other.data) return false
      // Date compares by its millisecond time.
      if (this.at != other.at) return false

      return true
    }

    override fun hashCode(): Int {
      var result = egId.hashCode()
      result = 31 * result + from.hashCode()
      result = 31 * result + to.hashCode()
      result = 31 * result + data.hashCode()
      result = 31 * result + at.hashCode()
      return result
    }

    override fun toString(): String =
      "SyncComplete(egId=$egId, from=$from, to=$to, data=$data, at=$at)"
  }

  /**
   * Unlike Failure, carries no cause, so its equality rests on egId, principal and message.
   */
  class SyncFailure(val egId: String, val principal: String, private val message: String) : SyncResult(false) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is SyncFailure) return false

      if (this.egId != other.egId) return false
      if (this.principal != other.principal) return false
      if (this.message != other.message) return false

      return true
    }

    override fun hashCode(): Int {
      var result = egId.hashCode()
      result = 31 * result + principal.hashCode()
      result = 31 * result + message.hashCode()
      return result
    }

    override fun toString(): String = "SyncFailure(egId=$egId, principal=$principal, message=$message)"
  }
}
