package co.ab180.airbridge.internal.referrer

internal interface Attribution

internal class AttributionImpl : Attribution
