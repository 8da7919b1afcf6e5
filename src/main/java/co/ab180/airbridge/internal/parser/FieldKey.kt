package co.ab180.airbridge.internal.parser

/** JSON key of a wire-model field. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class FieldKey(val value: String)
