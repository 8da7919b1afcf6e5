package co.ab180.airbridge.internal.referrer

internal class DeepLink
