/*
 * Singleton zero-argument function that returns a new SignerImpl, typed as Signer, on each call.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.internal.security.Signer
import co.ab180.airbridge.internal.security.SignerImpl

internal object SignatureFactory : Function0<Signer> {
    override fun invoke(): Signer = SignerImpl()
}
