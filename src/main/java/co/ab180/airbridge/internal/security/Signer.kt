package co.ab180.airbridge.internal.security

internal interface Signer

internal class SignerImpl : Signer
