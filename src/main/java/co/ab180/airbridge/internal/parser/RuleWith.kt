package co.ab180.airbridge.internal.parser

import kotlin.reflect.KClass

/** Names the parser (a BaseJsonParser of the annotated class) that serializes a wire model. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class RuleWith(val value: KClass<*>)
