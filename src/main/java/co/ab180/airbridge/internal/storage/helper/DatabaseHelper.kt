package co.ab180.airbridge.internal.storage.helper

internal interface DatabaseHelper

internal class DatabaseHelperImpl : DatabaseHelper
