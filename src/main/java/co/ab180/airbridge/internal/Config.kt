package co.ab180.airbridge.internal

internal class Config
